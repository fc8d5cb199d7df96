/*
 * Sets the given view to GONE once an animation ends, so it stops drawing and takes no layout
 * space; the start and repeat events are ignored.
 */
package com.ixlerel.dev5820.app713352;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the view (GONE) when the animation ends.
 */
public final class HideViewListener implements Animation.AnimationListener {

    private final View view;

    public HideViewListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
