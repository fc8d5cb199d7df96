/*
 * Holds a view and an animation and starts the animation on that view when run, so the start can
 * be posted or delayed as a Runnable.
 */
package com.ixlerel.dev5820.app713352;

import android.view.View;
import android.view.animation.Animation;

/**
 * Starts the animation on the view when run, for example from a delayed post.
 */
public final class AnimationStarter implements Runnable {

    private final View view;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        view.startAnimation(animation);
    }
}
