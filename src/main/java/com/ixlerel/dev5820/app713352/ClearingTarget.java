package com.ixlerel.dev5820.app713352;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.b_2;

/**
 * A concrete, do-nothing <code>com.bumptech.glide.f.b.i</code>.
 */
public final class ClearingTarget<Z> implements com.bumptech.glide.f.b.i<Z> {

    /**
     * Only the request is kept; every other callback here does nothing.
     */
    private RequestHolder request;

    public ClearingTarget(RequestHolder request) {
        this.request = request;
    }

    @Override
    public final void a(Drawable placeholder) {
    }

    @Override
    public final void a(com.bumptech.glide.f.b.g ref) {
        // Always throws right after calling ref with Integer.MIN_VALUE for both arguments.
        ref.a(Integer.MIN_VALUE, Integer.MIN_VALUE);
        throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
    }

    @Override
    public final void a(b_2 bRequest) {
        // The request is stored in and read back from the shared RequestHolder.
        this.request.setRequest(bRequest);
    }

    @Override
    public final void a(Exception e, Drawable errorDrawable) {
    }

    @Override
    public final void a(Z resource, com.bumptech.glide.f.a.c<? super Z> transition) {
    }

    @Override
    public final void b() {
    }

    @Override
    public final void b(Drawable placeholder) {
    }

    @Override
    public final void c() {
    }

    @Override
    public final void d_() {
    }

    @Override
    public final b_2 e() {
        return this.request.getRequest();
    }
}
