/*
 * Adds no members to Cancelable; it only gives the type another name.
 */
package com.ixlerel.dev5820.app713352;

public interface CancelableTask extends Cancelable {

}
