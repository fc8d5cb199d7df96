/*
 * Exercises the app's smaller parts one at a time through their public calls on Robolectric, with
 * no AppHost. Where an effect is not directly visible, a helper reads it back. openedUri takes the
 * next activity start Robolectric recorded, spanCount lays out a grid in a fresh activity under
 * given qualifiers, and matrixOf reads a filter's matrix. The Banner and Image subclasses at the
 * end record the view or filter they are handed. Tests that change static MarketUtils settings
 * restore them in finally, so later tests see the defaults.
 */
package com.ixlerel.dev5820.app713352;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.databinding.ViewDataBinding;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import com.bumptech.glide.request.Request;
import com.ixlerel.dev5820.app713352.databinding.ContentBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

/**
 * The remaining parts, each through its public call.
 */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    /**
     * The package name the store links must carry as their id.
     */
    private static final String APP_ID = "com.ixlerel.dev5820.app713352";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storeLinkOpensTheStoreOrItsWebAddress() {
        final Googleplay_1588357617_372d5afbac link = new Googleplay_1588357617_372d5afbac();
        // With nothing registered for the market scheme, the link falls back to its web address.
        link.runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=" + APP_ID, openedUri());
        final ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_ID)), store);
        link.runIntent(app);
        assertEquals("market://details?id=" + APP_ID, openedUri());
        try {
            // Each other market setting yields its own address; the custom one fills the app id
            // into its %s.
            MarketUtils.market = MarketUtils.AMAZON;
            link.runIntent(app);
            assertEquals("http://www.amazon.com/gp/mas/dl/" + APP_ID, openedUri());
            MarketUtils.market = MarketUtils.CUSTOM;
            MarketUtils.customMarketLink = "https://store.example/apps/%s";
            link.runIntent(app);
            assertEquals("https://store.example/apps/" + APP_ID, openedUri());
            // Nothing at all can open the link
            shadowOf(app).checkActivities(true);
            link.runIntent(app);
            // When no activity can open any address, the unable_to_open_market_link text is shown
            // as a toast.
            assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        } finally {
            MarketUtils.market = MarketUtils.GOOGLE_PLAY;
            MarketUtils.customMarketLink = "";
        }
    }

    @Test
    public void bannerSlidesAwayAfterTwentySeconds() {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        final FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // show refuses with a null activity, a null container, or when shouldShow is false, and
        // then adds nothing to the container.
        assertFalse(new Banner(true).show(null, container, BannerSettings.AnimationStyle.SLIDE_DOWN));
        assertFalse(new Banner(true).show(activity, null, BannerSettings.AnimationStyle.SLIDE_DOWN));
        assertFalse(new Banner(false).show(activity, container, BannerSettings.AnimationStyle.SLIDE_DOWN));
        assertEquals(0, container.getChildCount());
        final Banner banner = new Banner(true);
        // A true result means the layout was inflated into the container and handed to bindView.
        assertTrue(banner.show(activity, container, BannerSettings.AnimationStyle.SLIDE_UP));
        final View view = container.getChildAt(0);
        assertSame(view, banner.bound);
        // Still visible at 19 seconds and gone by 21, which brackets a hide at 20 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(View.VISIBLE, view.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void gridAddsColumnsOnlyOnATablet() {
        // A phone-sized landscape screen keeps the 3 columns given to the constructor.
        assertEquals(3, spanCount("w640dp-h360dp-land"));
        // Columns keep the upright width 600 / 3; 1024 px wide fits five of about that width.
        assertEquals(5, spanCount("sw600dp-w1024dp-h600dp-land"));
    }

    @Test
    public void repeatingTaskStoppedByItsOwnCallbackRunsNoMore() {
        final int[] runs = new int[1];
        final RepeatingTask[] task = new RepeatingTask[1];
        // The callback stops its own task on the first run; three seconds of idling must bring no
        // second run.
        task[0] = new RepeatingTask(() -> {
            runs[0]++;
            task[0].stop();
        });
        task[0].start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, runs[0]);
    }

    @Test
    public void pooledArraysAreResetAndReused() {
        final SparseItemPool pool = new SparseItemPool();
        final SparseItemArray array = (SparseItemArray) pool.acquire();
        final SparseItem item = new SparseItem();
        array.put(4, item);
        assertSame(item, array.get(4));
        final SparseItemArray other = new SparseItemArray();
        other.put(4, item);
        // Equality and hashCode go by contents: the same item at the same key makes the arrays
        // equal, and a different item at key 4 does not.
        assertEquals(other, array);
        assertEquals(other.hashCode(), array.hashCode());
        other.put(4, new SparseItem());
        assertNotEquals(other, array);
        // Release clears the array and pools it. The next acquire returns that same array, and the
        // one after, with the pool empty, returns a new one.
        pool.release(array);
        assertNull(array.get(4));
        assertSame(array, pool.acquire());
        assertNotSame(array, pool.acquire());
    }

    @Test
    public void colorFilterTargetShowsTheImageTinted() {
        final ImageView view = new ImageView(app);
        final ColorMatrix grey = new ColorMatrix();
        // Saturation 0 gives a grey matrix; the target must hand the image a
        // ColorMatrixColorFilter holding exactly this matrix.
        grey.setSaturation(0);
        final ColorFilterTarget target = new ColorFilterTarget(view, grey);
        final Image image = new Image();
        target.onResourceReady(image, null);
        assertSame(image, view.getDrawable());
        assertArrayEquals(grey.getArray(), matrixOf(image.filter), 0f);
        final ColorMatrix red = new ColorMatrix();
        red.setScale(1, 0, 0, 1);
        // A matrix set after the image is shown is applied again to the current drawable.
        target.setColorMatrix(red);
        assertArrayEquals(red.getArray(), matrixOf(image.filter), 0f);
    }

    @Test
    public void glideClearsTheHeldRequestAndFindsTheModule() {
        final boolean[] cleared = {false};
        final RequestHolder holder = new RequestHolder();
        // A dynamic Request proxy notes whether clear is called and answers false for boolean
        // methods and null otherwise.
        holder.setRequest((Request) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Request.class}, (proxy, method, args) -> {
                    cleared[0] |= method.getName().equals("clear");
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        // Clearing the target must clear the held request and null it in the holder.
        Glide.clear(new ClearingTarget<Object>(holder));
        assertTrue(cleared[0]);
        assertNull(holder.getRequest());
        // ManifestParser reads GlideModule entries from the manifest metadata, and exactly one,
        // GlideConfiguration, must be declared.
        final List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }

    @Test
    public void bindingViewsComeFromContentBindingOnly() {
        final View root = LayoutInflater.from(app).inflate(R.layout.content, null);
        final BindingViewProvider provider = new BindingViewProvider();
        // A ContentBinding over the inflated content layout; the provider must return its primary
        // and secondary views.
        final ContentBinding binding = new ContentBinding(root);
        assertNotNull(root.findViewById(R.id.primary_view));
        assertSame(root.findViewById(R.id.primary_view), provider.getPrimaryView(binding));
        assertSame(root.findViewById(R.id.secondary_view), provider.getSecondaryView(binding));
        final ViewDataBinding other = new ViewDataBinding() {
        };
        // Any other binding type gets null from both getters.
        assertNull(provider.getPrimaryView(other));
        assertNull(provider.getSecondaryView(other));
    }

    @Test
    public void ringBufferWrapsOverwritesAndMatchesItsEnd() {
        final CharRingBuffer buffer = new CharRingBuffer(3);
        for (char c : "abcde".toCharArray()) {
            buffer.addLast(c);
        }
        // Four slots: 'a' was overwritten.
        assertEquals("bcde", buffer.toString());
        assertTrue(buffer.endsWith("de"));
        assertFalse(buffer.endsWith("cd"));
        // endsWithChars compares against the newest characters, here the last three.
        assertTrue(buffer.endsWithChars(new char[]{'c', 'd', 'e'}));
        // addFirst on a full buffer puts x in front and drops the newest, e, so "bcde" becomes
        // "xbcd".
        buffer.addFirst('x');
        assertEquals("xbcd", buffer.toString());
        assertEquals('x', buffer.removeFirst());
        assertEquals('d', buffer.peekLast());
        // After removeFirst three of the four slots are used, so one is free.
        assertEquals(1, buffer.available());
    }

    private String openedUri() {
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    private static int spanCount(String qualifiers) {
        // Qualifiers are set before the activity is built so that its resources see that screen;
        // the idle afterwards lets layout run so the manager has set its span count.
        RuntimeEnvironment.setQualifiers(qualifiers);
        final Activity activity = Robolectric.setupActivity(Activity.class);
        final RecyclerView list = new RecyclerView(activity);
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(manager);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    private static float[] matrixOf(ColorFilter filter) {
        final ColorMatrix matrix = new ColorMatrix();
        ((ColorMatrixColorFilter) filter).getColorMatrix(matrix);
        return matrix.getArray();
    }

    /**
     * Shows or refuses according to the flag it is given and records the view passed to bindView,
     * so the test can find it in the container.
     */
    private static final class Banner extends AnimatedBanner {
        private final boolean shown;
        View bound;

        Banner(boolean shown) {
            this.shown = shown;
        }

        @Override protected boolean shouldShow() { return shown; }

        @Override protected int getLayoutId() { return R.layout.content; }

        @Override protected boolean bindView(Activity activity, View rootView) {
            bound = rootView;
            return true;
        }
    }

    /**
     * A still image that keeps the filter it is given.
     */
    private static final class Image extends GlideDrawable {
        ColorFilter filter;

        @Override public boolean isAnimated() { return false; }
        @Override public void setLoopCount(int loopCount) { }
        @Override public void start() { }
        @Override public void stop() { }
        @Override public boolean isRunning() { return false; }
        @Override public void draw(Canvas canvas) { }
        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter colorFilter) { filter = colorFilter; }
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }
}
