/*
 * Drives the whole app on one Robolectric test thread. The constructor clears static state left by
 * earlier tests, starts the shared StubServer and registers the services' binders for bindService,
 * all before start builds the launcher activity. run then pulls each intent the app passed to
 * startService, hands it to an instance kept in services, and idles the main looper between
 * deliveries. Helpers read the screen (screen, rows, textOf) or act on it (tap, tapRow, choose,
 * relaunch, idleFor), and the acting ones finish through run, so each step ends with the app idle.
 */
package com.ixlerel.dev5820.app713352;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.ixlerel.dev5820.app713352.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of running the app under Robolectric, for the start command and the tests:
 * it starts the stand-in server, tells the media player shadow about the sources, creates the
 * launcher activity, creates each service the app starts or binds, hands it the intents (an
 * IntentService does its work on its own worker thread, which is waited for), connects bindings
 * to the service's own binder, and idles the main looper until nothing is left to do.
 */
final class AppHost {

    /** Every track the media player shadow is told about plays for 30 seconds. */
    static final int TRACK_MS = 30000;

    /**
     * Static, so later hosts in the same JVM reuse the server the first host started.
     */
    static StubServer server;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One live instance per service class: service() creates it on first use, and deliver removes
     * an IntentService once it has finished.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Replaced by relaunch, so activity() always returns the current screen.
     */
    ActivityController<Audioplayer_1588357518_9458f2da22> controller;
    /**
     * Incremented on each delivery so onStartCommand sees a distinct start id each time.
     */
    private int startId;
    /**
     * Robolectric records each bindService intent as a started service too; these are the app's
     * bind intents, which start nothing.
     */
    private final Intent[] bindIntents;

    /**
     * Starts the app and runs it until it is idle.
     */
    static AppHost start() {
        final AppHost host = new AppHost();
        // setup takes the activity through create, start, resume and visible; run then handles any
        // services it started along the way.
        host.controller = Robolectric.buildActivity(Audioplayer_1588357518_9458f2da22.class).setup();
        host.run();
        return host;
    }

    AppHost() {
        // Each host is a new process: the support library's broadcast manager (which would keep
        // the receivers of earlier tests), the service's cache maps and the last loaded playlist
        // start afresh.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(AudioService.class, "loadedPlaylist", null);
        // Started before any activity exists, so the app's first network request finds the server
        // up.
        startServer();
        // Every data source reports a 30 s duration with no preparation delay, so any track can be
        // prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        final ShadowApplication shadowApp = shadowOf(app);
        // A bind to AudioService by component name returns the binder of the same instance that
        // service() hands to deliver, so bound calls and start commands reach one object.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
        final Intent cacheIntent = new Intent(app, AudioCacheService.class);
        // AudioCacheService is matched by this exact intent as well as its component.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(cacheIntent));
        // These must match, by filterEquals, the intents the app passes to bindService; otherwise
        // run would deliver them as start commands.
        bindIntents = new Intent[]{cacheIntent,
                new Intent("com.ixlerel.dev5820.app713352.audio.action.START", null, app, AudioService.class)};
    }

    /**
     * One server for the whole run; a port already taken is taken by it.
     */
    private static void startServer() {
        if (server == null) {
            server = new StubServer();
            try {
                server.start();
            } catch (BindException e) {
                // already serving
            } catch (IOException e) {
                // Other IO failures are rethrown unchecked, so the constructor fails at once.
                throw new IllegalStateException(e);
            }
        }
    }

    Audioplayer_1588357518_9458f2da22 activity() {
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // create() calls onCreate once; the same object is then returned until it is removed
            // from services.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Hands each started service its intents and idles the main looper, until both are quiet.
     */
    void run() {
        // Idling first lets posted work start its services before the queue is read.
        idle();
        Intent intent;
        // Each delivery may start more services, so the queue is read again until it is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Bind intents are skipped because their services already got them through onBind in
            // the constructor.
            if (!isBind(intent)) {
                deliver(intent);
                idle();
            }
        }
    }

    private boolean isBind(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            // filterEquals compares action, data, type, component and categories but not extras,
            // so any bind with these fields matches.
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the service the intent names. An IntentService's worker is waited for, and the
     * service then ends, as it stops itself once its queue is empty.
     */
    @SuppressWarnings("unchecked")
    void deliver(Intent intent) {
        final Class<? extends Service> serviceClass;
        try {
            // Only explicit intents can be delivered; an intent without a component throws
            // NullPointerException here.
            serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        final Service service = service(serviceClass);
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            // mServiceLooper is IntentService's worker looper; idling it lets onHandleIntent run
            // for every queued intent before the test goes on.
            final Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
            // onDestroy is called directly and the instance dropped, so the next intent for this
            // class gets a fresh service.
            service.onDestroy();
            services.remove(serviceClass);
        }
    }

    /**
     * What the screen shows: the toolbar title, each track row and the player bar.
     */
    String screen() {
        final Audioplayer_1588357518_9458f2da22 activity = activity();
        final StringBuilder text = new StringBuilder();
        text.append("Toolbar: ").append(activity.getSupportActionBar().getTitle()).append('\n');
        for (View row : rows()) {
            final View marker = row.findViewById(R.id.play_marker);
            // A visible play marker prints as " > " and a hidden one as three spaces, so the
            // titles line up.
            text.append(marker.getVisibility() == View.VISIBLE ? " > " : "   ")
                    .append(((TextView) row.findViewById(R.id.title)).getText());
            final TextView description = row.findViewById(R.id.description);
            if (description.getVisibility() == View.VISIBLE) {
                text.append(" - ").append(description.getText());
            }
            text.append('\n');
        }
        text.append("Player: ").append(textOf(R.id.track_title)).append("  ")
                .append(textOf(R.id.time_current)).append(" / ").append(textOf(R.id.time_total)).append('\n');
        return text.toString();
    }

    /**
     * Every row of the list, as its adapter binds it (the list lays out only the rows that fit).
     */
    List<View> rows() {
        final RecyclerView list = activity().findViewById(R.id.recycler);
        final RecyclerView.Adapter adapter = list.getAdapter();
        final List<View> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // A fresh holder per item, bound directly, reaches rows the RecyclerView has not laid
            // out; every row is built with view type 0.
            final RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /**
     * A long-press of a row: the entry of the group in the context menu the screen builds, or null.
     */
    MenuItem contextItem(int position, int group) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        // The activity fills the menu for the row at position; the first item whose group id
        // matches is returned.
        activity().onCreateMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    String textOf(int id) {
        return ((TextView) activity().findViewById(id)).getText().toString();
    }

    /**
     * Taps the list's row at position as a user does (scrolled into view first), then runs.
     */
    void tapRow(int position) {
        final RecyclerView list = activity().findViewById(R.id.recycler);
        // Scrolling and idling lay the row out, because findViewHolderForAdapterPosition finds
        // only attached rows and gives null for a row off screen.
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        run();
    }

    /**
     * Taps the view with this id, then runs.
     */
    void tap(int id) {
        activity().findViewById(id).performClick();
        run();
    }

    /**
     * The toolbar's options menu, prepared again as opening it does.
     */
    Menu menu() {
        final Menu menu = ((Toolbar) activity().findViewById(R.id.toolbar)).getMenu();
        // Without this call, items the activity shows or hides while preparing would keep their
        // state from the last preparation.
        activity().onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Chooses the options menu item (or submenu item) with this id; runs only when asked, so a
     * test can look at the screen before the services answer.
     */
    void choose(int itemId, boolean run) {
        menu().performIdentifierAction(itemId, 0);
        // With run false, the services the choice started stay queued until a later run() delivers
        // them.
        if (run) {
            run();
        }
    }

    /**
     * Closes the screen and opens a fresh one (the services and the app's files stay), then runs.
     */
    void relaunch() {
        // The old activity is torn down and its pending work run first, so the services see it go
        // before the new screen binds.
        controller.pause().stop().destroy();
        run();
        // The services map and the static server are kept, so the new screen meets the same
        // service instances.
        controller = Robolectric.buildActivity(Audioplayer_1588357518_9458f2da22.class).setup();
        run();
    }

    /**
     * Lets this much time pass on the main looper (the media player's clock too), then runs.
     */
    void idleFor(long milliseconds) {
        // Delayed messages due within the span fire in time order; services started by them are
        // delivered by the run that follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
        run();
    }
}
