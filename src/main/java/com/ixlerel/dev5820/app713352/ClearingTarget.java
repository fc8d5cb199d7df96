/*
 * Glide Target that draws nothing: its load and lifecycle callbacks are empty. The Request that
 * Glide assigns is stored in the RequestHolder passed to the constructor and read back from it, so
 * whoever holds that holder can reach the request.
 */
package com.ixlerel.dev5820.app713352;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;

/**
 * A concrete, do-nothing <code>com.bumptech.glide.request.target.Target</code>.
 */
public final class ClearingTarget<Z> implements com.bumptech.glide.request.target.Target<Z> {

    private RequestHolder holder;

    public ClearingTarget(RequestHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onLoadStarted(Drawable placeholder) {
    }

    @Override
    public final void getSize(com.bumptech.glide.request.target.SizeReadyCallback callback) {
        // Always throws right after calling callback with Integer.MIN_VALUE for both arguments.
        callback.onSizeReady(Integer.MIN_VALUE, Integer.MIN_VALUE);
        throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
    }

    @Override
    public final void setRequest(Request request) {
        // holder must be non-null, because setRequest and getRequest both go through it.
        this.holder.setRequest(request);
    }

    @Override
    public final void onLoadFailed(Exception e, Drawable errorDrawable) {
    }

    @Override
    public final void onResourceReady(Z resource, com.bumptech.glide.request.animation.GlideAnimation<? super Z> transition) {
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onLoadCleared(Drawable placeholder) {
    }

    @Override
    public final void onStop() {
    }

    @Override
    public final void onDestroy() {
    }

    @Override
    public final Request getRequest() {
        return this.holder.getRequest();
    }
}
