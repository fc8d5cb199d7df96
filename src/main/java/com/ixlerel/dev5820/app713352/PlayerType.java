/*
 * Holds a single constant, STREAM, so any switch over it has one case.
 */
package com.ixlerel.dev5820.app713352;

/**
 * How the player screen plays its tracks.
 */
public enum PlayerType {
    STREAM
}
