/*
 * Gives every screen the same setup in a fixed order. onCreate lays out the view through the
 * subclass hook and turns the toolbar into the action bar, with an Up button for a detail screen
 * or one with a reachable parent. It then tints the status bar and queues onDelayedAdLoad on the
 * decor view. onPostCreate passes the toolbar's color to the subclass, onStart sends a view event
 * on every start, and Up just finishes the screen. Because the base asks the abstract questions
 * during onCreate, a subclass's answers must already hold then. ParentChecker answers the parent
 * question by looking each candidate up in the manifest.
 */
package com.ixlerel.dev5820.app713352;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the layout through the setContentView() hook, installs the
 * toolbar, hands the toolbar color to onToolbarSwatchReady, posts onDelayedAdLoad once the window
 * is up and reports each start to AnalyticsTracker.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Category of the screen view event, for example "Audio".
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Label of the screen view event.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * True when the layout holds a Toolbar with id toolbar that becomes the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * True when the status bar takes the theme's colorPrimaryDark.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Sets the layout; onCreate calls it before looking up the toolbar.
     */
    protected abstract void setContentView();

    /**
     * Called once after creation with the toolbar's background color, or -1 when it has none. The
     * body text color is -1 when no text color goes with it.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int bodyTextColor);

    /**
     * A detail screen always shows the Up button.
     */
    protected abstract boolean isDetailActivity();

    /**
     * True when one of the parent screens can be opened, which also shows the Up button.
     */
    protected abstract boolean isParentReachable();

    /**
     * Class names of the screens that may lead to this one.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Runs once after the window is up. The base loads nothing.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The inflater and menu are filled by the subclass; the base adds no items. Returns whether
     * the menu should be shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showMenu) {
        // Nothing is inflated here, so the flag passes straight through; an override decides both
        // the items and the answer.
        return showMenu;
    }

    /**
     * Shown in the toolbar when there is one.
     */
    protected void setToolbarTitle(int resId) {
        // Setting the activity title is enough, since the support action bar that onCreate
        // installs displays that title.
        setTitle(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, because the toolbar exists only once the subclass has set
        // its layout.
        setContentView();
        if (isToolbarEnabled()) {
            // A layout without this id leaves the screen with no action bar and no Up button, even
            // when the toolbar is enabled.
            final Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                // Copies the activity's current title, such as its manifest label, onto the
                // toolbar.
                toolbar.setTitle(getTitle());
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // Up appears when either answer is true; a screen that is not a detail and has
                    // no reachable parent gets no Up button.
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                }
            }
        }
        // setStatusBarColor exists only from Lollipop (API 21), so older devices keep the theme's
        // status bar.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        // The decor view runs posted work only once it is attached, that is once the window is up.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The screen may finish between posting and running, for example through finish()
                // in a subclass's onCreate, and then no ad load starts.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * The swatch goes out here rather than in onCreate, so the subclass has built its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The value stays -1 when the toolbar is off or missing, or has a background other than a
        // plain color, such as a gradient or an image.
        int backgroundColor = -1;
        final Toolbar toolbar = isToolbarEnabled() ? findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            final Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                backgroundColor = ((ColorDrawable) background).getColor();
            }
        }
        // The body text color is always -1 here, because no text color is derived from the
        // toolbar.
        onToolbarSwatchReady(backgroundColor, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this screen from another one or from the
        // background sends another View event.
        AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    /**
     * Up closes this screen, which returns to the one below it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing rather than starting the parent leaves the back stack as it is, and the
            // screen below reappears unchanged.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a parent screen of an activity is declared in the manifest. Nothing is cached.
     */
    public static class ParentChecker {

        /**
         * The style is not consulted. The activity's own class never counts as its parent.
         */
        boolean isReachable(AndromoActivity activity, String style) {
            // A null array means no parents and gives false; an empty array also gives false,
            // after a loop that never runs.
            final String[] classNames = activity.getParentClassNamesArray();
            if (classNames == null) {
                return false;
            }
            final PackageManager packageManager = activity.getPackageManager();
            for (final String className : classNames) {
                // Skipped names are never looked up, so an empty entry or one naming this class
                // cannot make the screen its own parent.
                if (className == null || className.length() == 0
                        || className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // The ComponentName uses this app's package, and getActivityInfo throws
                    // NameNotFoundException when no activity of that name is declared; the first
                    // name found ends the search with true.
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared; try the next one
                }
            }
            return false;
        }
    }
}
