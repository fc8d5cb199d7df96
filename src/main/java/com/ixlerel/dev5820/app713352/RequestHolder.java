/*
 * A mutable single-slot box for a Glide Request with no synchronization; getRequest returns null
 * until setRequest is first called.
 */
package com.ixlerel.dev5820.app713352;

import com.bumptech.glide.request.Request;

/**
 * Holds a Glide request so a target can store it and read it back.
 */
public final class RequestHolder {

    private Request request;

    public void setRequest(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }
}
