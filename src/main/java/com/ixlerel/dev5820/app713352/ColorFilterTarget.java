/*
 * Shows Glide drawables in an ImageView with a ColorMatrix filter applied. When a load finishes, a
 * static, near-square image in a near-square view is wrapped in a SquaringDrawable. The filter is
 * then set on the mutated drawable, the superclass displays it, and the drawable is kept. Keeping
 * it lets setColorMatrix filter it again and lets onStart and onStop start and stop its animation.
 * Drawables passed to setDrawable get the same filter.
 */
package com.ixlerel.dev5820.app713352;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * A concrete <code>com.bumptech.glide.request.target.GlideDrawableImageViewTarget</code> that applies
 * a <code>ColorMatrixColorFilter</code> to the drawables it shows.
 */
public class ColorFilterTarget extends com.bumptech.glide.request.target.GlideDrawableImageViewTarget {

    private ColorMatrix colorMatrix;
    /**
     * Loops forever by default; this count is applied again whenever the kept drawable is shown or
     * re-filtered.
     */
    private int loopCount = com.bumptech.glide.load.resource.drawable.GlideDrawable.LOOP_FOREVER;
    private com.bumptech.glide.load.resource.drawable.GlideDrawable resource;

    /**
     * Delegates to the private constructor.
     */
    public ColorFilterTarget(ImageView view, ColorMatrix colorMatrix) {
        this(view, colorMatrix, (byte)0);
    }

    private ColorFilterTarget(ImageView view, ColorMatrix colorMatrix, byte square) {
        super(view);
        this.colorMatrix = colorMatrix;
    }

    private void showDrawable(com.bumptech.glide.load.resource.drawable.GlideDrawable resource) {
        this.view.setImageDrawable(resource);
    }

    /**
     * The matrix is always stored for later loads, but it is applied now only if a drawable is
     * already kept; a null matrix leaves the current filter in place.
     */
    public final void setColorMatrix(ColorMatrix matrix) {
        this.colorMatrix = matrix;
        if (this.resource != null && matrix != null) {
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            // mutate gives this drawable its own state, so the filter does not reach other
            // drawables that share the same cached constant state.
            this.resource.mutate();
            this.resource.setColorFilter(filter);
            this.resource.setLoopCount(this.loopCount);
            showDrawable(this.resource);
        }
    }

    @Override
    public final void onLoadStarted(Drawable placeholder) {
        super.onLoadStarted(placeholder);
    }

    //this is called back only when the resource is ready.
    public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource,
            com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> transition) {
        if (!resource.isAnimated()) {
            // Example: a 200x210 view gives a ratio of 0.952, off by 0.048 and within 0.05, and a
            // 100x100 image gives 1.0, so both pass and the image is wrapped at width 200. A view
            // with zero height gives an infinite or NaN ratio, which fails the test.
            final float deviation = 0.05f;
            float viewRatio = (float) view.getWidth() / view.getHeight();
            float imageRatio = (float) resource.getIntrinsicWidth() / resource.getIntrinsicHeight();
            if ((Math.abs(viewRatio - 1f)) <= deviation && (Math.abs(imageRatio - 1f) <= deviation)) {
                resource = new com.bumptech.glide.request.target.SquaringDrawable(resource, view.getWidth());
            }
        }

        // The filter is set before super.onResourceReady shows the drawable.
        if (resource != null && this.colorMatrix != null) {
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(this.colorMatrix);
            resource.mutate();
            resource.setColorFilter(filter);
        }

        super.onResourceReady(resource, transition);
        // Kept for setColorMatrix and for start and stop in onStart() and onStop().
        this.resource = resource;
        // Setting the loop count and calling start() after display begins playback for animated
        // drawables.
        resource.setLoopCount(this.loopCount);
        resource.start();
    }

    @Override
    public void onLoadFailed(Exception e, Drawable placeholder) {
        super.onLoadFailed(e, placeholder);
    }

    @Override
    public final void setResource(com.bumptech.glide.load.resource.drawable.GlideDrawable resource) {
        // Shows the drawable as given; no color filter is applied on this path.
        this.showDrawable(resource);
    }

    @Override
    public final void onStart() {
        if (this.resource != null) {
            this.resource.start();
        }
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        super.onLoadCleared(placeholder);
    }

    @Override
    public final void onStop() {
        if (this.resource != null) {
            this.resource.stop();
        }
    }

    @Override
    public final void setDrawable(Drawable errorDrawable) {
        // A null drawable skips the filter and clears the image.
        if (errorDrawable != null && this.colorMatrix != null) {
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(this.colorMatrix);
            errorDrawable.mutate();
            errorDrawable.setColorFilter(filter);
        }

        view.setImageDrawable(errorDrawable);
    }
}
