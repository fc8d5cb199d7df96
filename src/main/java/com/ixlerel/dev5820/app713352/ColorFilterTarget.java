package com.ixlerel.dev5820.app713352;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * A concrete <code>com.bumptech.glide.f.b.c</code> that applies
 * a <code>ColorMatrixColorFilter</code> to the drawables it shows.
 */
public class ColorFilterTarget extends com.bumptech.glide.f.b.c {

    /**
     * When null, drawables are shown without a filter.
     */
    private ColorMatrix colorMatrix;
    /**
     * Passed to the resource each time it is shown; never changed in this class.
     */
    private int loopCount = -1;
    private com.bumptech.glide.load.resource.a.b resource;

    /**
     * Delegates to the private constructor.
     */
    public ColorFilterTarget(ImageView view, ColorMatrix colorMatrix) {
        // The byte argument is ignored.
        this(view, colorMatrix, (byte)0);
    }

    private ColorFilterTarget(ImageView view, ColorMatrix colorMatrix, byte square) {
        super(view);
        this.colorMatrix = colorMatrix;
    }

    private void showDrawable(com.bumptech.glide.load.resource.a.b resource) {
        ImageView view = (ImageView) this.a;
        view.setImageDrawable(resource);
    }

    public final void setColorMatrix(ColorMatrix matrix) {
        this.colorMatrix = matrix;
        // A new matrix is applied to the current resource at once. A null matrix is only stored,
        // leaving any old filter in place.
        if (this.resource != null && matrix != null) {
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            // mutate() before setColorFilter keeps the filter off drawables that share the same
            // state.
            this.resource.mutate();
            this.resource.setColorFilter(filter);
            this.resource.a(this.loopCount);
            showDrawable(this.resource);
        }
    }

    @Override
    public final void a(Drawable resource) {
        super.a(resource);
    }

    //this is called back only when the resource is ready.
    public void a(com.bumptech.glide.load.resource.a.b resource,
            com.bumptech.glide.f.a.c<? super com.bumptech.glide.load.resource.a.b> transition) {
        if (!resource.a()) {
            final float deviation = 0.05f;
            // A height of 0 yields Infinity or NaN, which fails the check below, so an unlaid view
            // skips wrapping.
            float viewRatio = (float) ((ImageView) a).getWidth() / ((ImageView) a).getHeight();
            float imageRatio = (float) resource.getIntrinsicWidth() / resource.getIntrinsicHeight();
            // Both ratios must be within 0.05 of square. For example, a 100x104 view gives about
            // 0.96 and passes.
            if ((Math.abs(viewRatio - 1f)) <= deviation && (Math.abs(imageRatio - 1f) <= deviation)) {
                resource = new com.bumptech.glide.f.b.h(resource, ((ImageView) a).getWidth());
            }
        }

        // The filter is set before super.a shows the drawable.
        if (resource != null && this.colorMatrix != null) {
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(this.colorMatrix);
            resource.mutate();
            resource.setColorFilter(filter);
        }

        super.a(resource, transition);
        // Kept for setColorMatrix and for start and stop in b() and c().
        this.resource = resource;
        resource.a(this.loopCount);
        resource.start();
    }

    @Override
    public void a(Exception e, Drawable placeholder) {
        super.a(e, placeholder);
    }

    @Override
    public final void a(Object resource) {
        // Shown without the filter and without being stored.
        this.showDrawable((com.bumptech.glide.load.resource.a.b) resource);
    }

    @Override
    public void a(Object resource, com.bumptech.glide.f.a.c transition)
    {
        this.a((com.bumptech.glide.load.resource.a.b) resource, transition);
    }

    @Override
    public final void b() {
        if (this.resource != null) {
            this.resource.start();
        }
    }

    @Override
    public void b(Drawable placeholder) {
        super.b(placeholder);
    }

    @Override
    public final void c() {
        if (this.resource != null) {
            this.resource.stop();
        }
    }

    @Override
    public final void c(Drawable errorDrawable) {
        Drawable toSet = errorDrawable;
        // Error drawables get the same filter. A null one clears the image.
        if (toSet != null && this.colorMatrix != null) {
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(this.colorMatrix);
            toSet.mutate();
            toSet.setColorFilter(filter);
        }

        ImageView view = ((ImageView) this.a);
        view.setImageDrawable(toSet);
    }
}
