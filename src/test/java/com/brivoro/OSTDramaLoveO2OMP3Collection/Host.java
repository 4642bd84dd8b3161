/*
 * Stands in for the Android system in Robolectric tests: it creates and keeps services, delivers
 * service intents along with the ones those services start in turn, waits for IntentService
 * workers, and records local broadcasts. Tests build intents with intent, call start or settle,
 * then read results with last or the broadcasts list.
 */
package com.brivoro.OSTDramaLoveO2OMP3Collection;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part, which Android does and Robolectric does not: starts the
 * services that intents name, runs IntentService workers to their end, and
 * records the app's local broadcasts.
 */
final class Host {
    /**
     * Prefix for every action and extra name; without its trailing dot it is the package name.
     */
    static final String APP = "com.brivoro.OSTDramaLoveO2OMP3Collection.";

    /** Every local broadcast the app sends, by the prefix and names its code spells. */
    private static final String[][] ACTIONS = {
        {"AudioCache.broadcast.", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "ERROR",
            "LOADED", "CANCELLED", "DELETED", "STATUS_CHANGE", "SAVED"},
        {"FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"},
        {"AudioCacheSaver.broadcast.", "SAVED", "CANCELLED", "ERROR"},
        {"AudioCacheLoader.broadcast.", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"},
        {"AudioCacheUpdater.broadcast.", "SAVED", "CANCELLED", "ERROR"},
        {"Audioplayer_1598143698_dcfc728cbc.PlaylistManager.broadcast.", "PLAYLIST_LOADED",
            "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"},
    };

    /** Services that stay alive across starts, as Android keeps a started service running. */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * Filled on the main thread as local broadcasts arrive, so it grows only when the main looper
     * is idled.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    final Context context = RuntimeEnvironment.getApplication();

    Host() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each ACTIONS row starts with a prefix followed by names, and each prefix-and-name pair,
        // joined after APP, becomes one action the receiver listens for.
        for (String[] group : ACTIONS) {
            for (int i = 1; i < group.length; i++) {
                filter.addAction(APP + group[0] + group[i]);
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Gets the running instance of a service, creating it as Android would. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service s = running.get(type);
        if (s == null) {
            s = Robolectric.buildService(type).create().get();
            // IntentServices are not kept, because deliver destroys each one after its worker
            // ends, so the next delivery creates a fresh one.
            if (!(s instanceof IntentService)) {
                running.put(type, s);
            }
        }
        return (T) s;
    }

    /**
     * Delivers an intent to the service it names, then each service intent
     * that the app starts on the way, until all are done.
     */
    void start(Intent intent) throws Exception {
        deliver(intent);
        run();
    }

    /** Delivers each service intent that the app has started and that is not yet delivered. */
    void run() throws Exception {
        idle();
        Intent next;
        // Each call takes the next intent the app started; delivering it may start more, and this
        // loop picks those up too.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            deliver(next);
        }
        idle();
    }

    /** Delivers one intent: onStartCommand, then an IntentService's worker to its end. */
    void deliver(Intent intent) throws Exception {
        // The intent must name its service's class in its component.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Service.class);
        Service s = service(type);
        // Flags 0 and start id 1 are passed for every delivery.
        s.onStartCommand(intent, 0, 1);
        if (s instanceof IntentService) {
            // The worker runs on its own thread; this polls every 5 ms, for up to 30 s, until the
            // service stops itself, and goes on even if it has not.
            long end = System.currentTimeMillis() + 30000;
            while (!shadowOf(s).isStoppedBySelf() && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            idle();
            // Destroying the service ends its worker thread, and it matches deliver's rule of not
            // keeping IntentServices.
            s.onDestroy();
        }
        idle();
    }

    /**
     * Runs what the app posts to the main thread or starts, its background
     * threads' results included, until it has broadcast nothing new for 300 ms.
     */
    void settle() throws Exception {
        // seen starts at -1 so the first pass counts as a change; any change in the broadcast
        // count resets quiet, so the loop ends only after about 60 quiet passes of 5 ms each.
        int seen = -1;
        for (int quiet = 0; quiet < 60; quiet++, Thread.sleep(5)) {
            run();
            if (broadcasts.size() != seen) {
                seen = broadcasts.size();
                quiet = 0;
            }
        }
    }

    /** Runs what is posted to the main thread, where local broadcasts arrive. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gets the last recorded broadcast of an action, or null. */
    Intent last(String action) {
        // Searches from the end so the most recent match wins.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(APP + action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /** Makes an intent for a service; the action and extra names are given without the app's prefix. */
    static Intent intent(Class<?> service, String action, Object... extras) {
        // A null action stays null instead of becoming the bare prefix.
        Intent i = new Intent(action == null ? null : APP + action);
        i.setClassName(APP.substring(0, APP.length() - 1), service.getName());
        // Extras come as name and value pairs; Boolean, Long and Integer values keep their type,
        // and any other value must be a String or null.
        for (int k = 0; k < extras.length; k += 2) {
            String name = APP + extras[k];
            Object v = extras[k + 1];
            if (v instanceof Boolean) {
                i.putExtra(name, (Boolean) v);
            } else if (v instanceof Long) {
                i.putExtra(name, (Long) v);
            } else if (v instanceof Integer) {
                i.putExtra(name, (Integer) v);
            } else {
                i.putExtra(name, (String) v);
            }
        }
        return i;
    }
}
