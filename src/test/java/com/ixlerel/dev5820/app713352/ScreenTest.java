/*
 * Starts the app through AppHost and checks the player screen as a user meets it: the toolbar
 * title and missing up button, the tint of the control icons, the toolbar and row menus, and the
 * list position across recreation and a fresh start. Each test starts its own host, and after each
 * click or lifecycle step it calls host.run() or host.idle() before asserting. row reads a
 * laid-out row, and share and sharedText read the ACTION_SEND intent that a share starts.
 */
package com.ixlerel.dev5820.app713352;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screen around the player, through the started app.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The address of /tracks/remote.mp3 on StubServer's default port 8765; the row menu test
     * expects it after the track title in the shared text.
     */
    private static final String REMOTE_URI = "http://127.0.0.1:8765/tracks/remote.mp3";

    @Test
    public void toolbarShowsTitleWithoutUp() {
        final Audioplayer_1588357518_9458f2da22 activity = AppHost.start().activity();
        final Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Audioplayer_1588357518_9458f2da22_activity_title),
                toolbar.getTitle());
        // The only class in activity_000_classes is the screen itself, which is not its parent.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void controlsCarryToolbarThemeColours() {
        final Audioplayer_1588357518_9458f2da22 activity = AppHost.start().activity();
        // toolbar_theme is ThemeOverlay.AppCompat.Dark.ActionBar: white text, secondary text at 0xB3.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            // assertEquals compares against a newly built filter, so this holds only when the
            // view's filter is equal in colour and mode, not when it is the same object.
            assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
                    ((ImageView) activity.findViewById(id)).getColorFilter());
        }
        for (int id : new int[]{R.id.indicator_shuffle, R.id.indicator_repeat}) {
            // 0xB3 is alpha 179 of 255, about 70 percent white, the secondary text colour named in
            // the comment above.
            assertEquals(new PorterDuffColorFilter(0xB3FFFFFF, PorterDuff.Mode.SRC_IN),
                    ((ImageView) activity.findViewById(id)).getColorFilter());
        }
    }

    @Test
    public void menuSharesThePlayingThenTheStoppedTrack() {
        final AppHost host = AppHost.start();
        final Audioplayer_1588357518_9458f2da22 activity = host.activity();
        final Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // requiresActionButton is true only for showAsAction "always", so share sits on the
        // toolbar and not in the overflow menu.
        assertTrue(((MenuItemImpl) menu.findItem(R.id.share)).requiresActionButton());
        assertNotNull(menu.findItem(R.id.share).getIcon());
        // Position 1 is the untitled entry that StartupTest lists as "Track 2"; the playing check
        // comes only after host.run().
        row(activity, 1).performClick();
        host.run();
        assertTrue(host.service(AudioService.class).isPlaying());
        // The untitled track: the service's text while it plays, the item's uri once stopped.
        assertEquals("Listening to Track 2", share(activity));
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.State.Stopped, host.service(AudioService.class).getState());
        assertEquals("Listening to evening.mp3", share(activity));
    }

    @Test
    public void menuSharesTheAppLabelWithoutCurrentTrack() {
        final Audioplayer_1588357518_9458f2da22 activity = AppHost.start().activity();
        // With no track playing or stopped, the share text falls back to the app label, and going
        // to the current track gives a toast instead.
        assertEquals("Listening to Audio Player", share(activity));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuSharesItsTrack() {
        final Audioplayer_1588357518_9458f2da22 activity = AppHost.start().activity();
        // Filling a ContextMenuBuilder by hand lets the test read the header and items without a
        // long press.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, 2).createContextMenu(menu);
        assertEquals("Remote Track", menu.getHeaderTitle());
        final List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        // Group ids in the order the items were added; group 6 is the track info entry that
        // TrackInfoTest uses. Here groups.indexOf(4) is 4, the last item.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4), groups);
        activity.onContextItemSelected(menu.getItem(groups.indexOf(4)));
        assertEquals("Listening to Remote Track " + REMOTE_URI, sharedText(activity));
        // A share entry whose track is gone
        activity.onContextItemSelected(menu.add(4, 99, 0, "Share"));
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreationKeepsScrollPositionAndState() {
        final AppHost host = AppHost.start();
        row(host.activity(), 1).performClick();
        host.run();
        ((RecyclerView) host.activity().findViewById(R.id.recycler)).scrollToPosition(5);
        host.idle();
        final int first = host.activity().layoutManager.findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        // recreate() hands the old activity's saved state to the new one, so position, title and
        // menu must all come back from that state.
        host.controller.recreate();
        host.run();
        final Audioplayer_1588357518_9458f2da22 activity = host.activity();
        assertEquals(first, activity.layoutManager.findFirstCompletelyVisibleItemPosition());
        assertEquals("Track 2", host.textOf(R.id.track_title));
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        // A fresh start has no saved view state: the position comes from listIndex alone.
        host.controller.pause().stop().destroy();
        assertEquals(first, activity.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
        // buildActivity(...).setup() makes a new activity with no saved bundle, unlike recreate().
        host.controller = Robolectric.buildActivity(Audioplayer_1588357518_9458f2da22.class).setup();
        host.run();
        assertEquals(first, host.activity().layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    private static View row(Audioplayer_1588357518_9458f2da22 activity, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so only rows
        // visible on the started screen can be used here.
        return activity.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String share(Audioplayer_1588357518_9458f2da22 activity) {
        // Goes through the activity's own menu item handling, the same path a tap on the toolbar
        // item takes.
        shadowOf(activity).clickMenuItem(R.id.share);
        return sharedText(activity);
    }

    private static String sharedText(Audioplayer_1588357518_9458f2da22 activity) {
        // getNextStartedActivity removes the intent from Robolectric's queue, so each call sees
        // only the next activity started; with none started it is null and getAction throws.
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
