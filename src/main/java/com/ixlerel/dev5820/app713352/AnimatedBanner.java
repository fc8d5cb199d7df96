/*
 * Inflates a subclass-supplied banner layout into a caller's container and can slide it away
 * later. show asks shouldShow and getLayoutId, inflates the layout, hands the view to bindView and
 * adds it to the container. For the two slide styles, and only when auto-dismiss is enabled for
 * the activity, it also posts a 500 ms translate animation to start 20000 ms later. A banner that
 * is not animated stays in the container, and show returns true exactly when a view was inflated
 * and added.
 */
package com.ixlerel.dev5820.app713352;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class AnimatedBanner {

    /**
     * Empty by default; subclasses may override it.
     */
    protected void onAttach(Activity activity){
    }

    protected abstract boolean shouldShow();

    protected abstract int getLayoutId();

    /**
     * Receives the freshly inflated root view before it is added to the container.
     */
    protected abstract boolean bindView(Activity activity, View rootView);

    BannerListener listener;
    boolean animating = false;
    boolean dismissed = false;

    public boolean show(Activity activity, ViewGroup adContainer, int animStyle) {
        // Either null argument returns false before anything is inflated.
        if (activity == null || adContainer == null) return false;

        LayoutInflater inflater = activity.getLayoutInflater();
        int layoutId = this.getLayoutId();
        View layoutView = null;

        // inflate and bind the banner view only when it should be shown
        if (this.shouldShow() && inflater != null) {
            // With a null root, the layout's own root layout_ attributes are not applied, and
            // addView below gives the view the container's default layout parameters.
            layoutView = inflater.inflate(layoutId, null);
            if (layoutView != null) {
                this.bindView(activity, layoutView);
            }
        }

        Handler handler;
        AnimationStarter onDismissRunnable;

        if (layoutView != null) {
            adContainer.addView(layoutView);
            switch (animStyle) {
                case BannerSettings.AnimationStyle.SLIDE_DOWN: // slide out downwards after a delay
                    // With auto-dismiss off, the banner is added but never animated, and show
                    // still returns true.
                    if (!BannerSettings.AutoDismiss.isEnabled(activity)) {
                        break;
                    }
                    // new Handler() binds to the calling thread's Looper, so show must run on a
                    // thread that has one, normally the UI thread; the delayed start is posted
                    // there.
                    handler = new Handler();
                    // Y moves from 0 to 1.0 of the view's own height while X stays at 0, so a 120
                    // px banner ends 120 px below where it started.
                    TranslateAnimation anim =
                            new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 1.0f);
                    anim.setDuration(500);
                    anim.setInterpolator(new AccelerateInterpolator(1.0f));
                    anim.setAnimationListener(new HideViewListener(layoutView));
                    onDismissRunnable = new AnimationStarter(layoutView, anim);
                    // The view and the animation go to AnimationStarter, which is posted to run
                    // 20000 ms after show returns.
                    handler.postDelayed(onDismissRunnable, 20000);
                    break;
                case BannerSettings.AnimationStyle.SLIDE_UP: // slide out upwards after a delay
                    if (!BannerSettings.AutoDismiss.isEnabled(activity)) {
                        break;
                    }
                    handler = new Handler();
                    // Same as SLIDE_DOWN except that the end Y is -1.0, so a 120 px banner moves
                    // 120 px up.
                    anim =
                            new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, -1.0f);
                    anim.setDuration(500);
                    anim.setInterpolator(new AccelerateInterpolator(1.0f));
                    anim.setAnimationListener(new HideViewListener(layoutView));
                    onDismissRunnable = new AnimationStarter(layoutView, anim);
                    handler.postDelayed(onDismissRunnable, 20000);
                    break;
                // Any other style adds the banner with no animation.
                default:
            }
            return true;
        }
        return false;
    }
}
