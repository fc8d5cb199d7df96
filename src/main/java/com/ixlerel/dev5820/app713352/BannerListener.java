package com.ixlerel.dev5820.app713352;

/**
 * Listener slot of AnimatedBanner; it declares no callbacks.
 */
public interface BannerListener {
}
