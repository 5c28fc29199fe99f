/*
 * Drives services under Robolectric. deliver starts a service through its ServiceController,
 * creating the instance once per class through service. settle loops over newly started intents,
 * IntentService worker loopers, the AsyncTask serial executor and the main looper until none of
 * them has work left. The receiver registered in the constructor records every matching broadcast
 * in arrival order, and broadcasts(action) filters that record by suffix. Tests call start or stop
 * for a whole step, or call deliver and then settle when they need to check state between delivery
 * and completion.
 */
package com.obritra.roro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the tests and RunIntents: it delivers the intents that the app starts
 * services with, one instance per service class, runs their work and the broadcasts that follow to
 * the end, and records what the services broadcast to their clients.
 */
class AndroidHost {

    /**
     * Tail names of the AudioCache broadcast actions the constructor listens for; an action
     * missing from this list is never recorded.
     */
    static final String[] CLIENT_BROADCASTS = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
            "DELETED", "ERROR", "CANCELLED", "LOADED", "SAVED"};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so repeated intents reach the same instance, as they would
     * a running service; stop removes the entry so that the next start creates a fresh one.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Pre-incremented on each delivery, so every startCommand gets a distinct start id counting up
     * from 1.
     */
    private int startId;

    AndroidHost() {
        // LocalBroadcastManager is a singleton that would keep the last test's context and receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String name : CLIENT_BROADCASTS)
            filter.addAction("com.obritra.roro.AudioCache.broadcast." + name);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + name);
        // IntentFilter matching requires every category of an intent to be in the filter, so
        // adding DEFAULT keeps broadcasts sent with that category recordable.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                // The hook runs after the intent is added, so an override already finds it in
                // broadcasts.
                onBroadcast(intent);
            }
        }, filter);
    }

    /** Called for each recorded broadcast. */
    void onBroadcast(Intent intent) {
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // computeIfAbsent builds the service and calls onCreate only on first use; later calls
        // return that same instance.
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService((Class<T>) c).create()).get();
    }

    /** Starts the service as Android does, then runs everything that follows to the end. */
    void start(Intent intent) {
        deliver(intent);
        settle();
    }

    void stop(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = services.remove(cls);
        if (controller != null)
            controller.destroy();
        // Settling after destroy lets any work the destroy posted finish before the test
        // continues.
        settle();
    }

    /** Runs started services, their worker threads, AsyncTasks and main-looper work until all is quiet. */
    void settle() {
        boolean busy = true;
        while (busy) {
            Intent next;
            // Intents that services start while working, such as a saver or downloader, are
            // delivered here as well, so chains of services run to the end.
            while ((next = shadowOf(app).getNextStartedService()) != null)
                deliver(next);
            // An IntentService handles its intents on its own worker looper, read here by
            // reflection, which idling the main looper would not drain.
            for (ServiceController<? extends Service> controller : services.values())
                if (controller.get() instanceof IntentService)
                    shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
            // AsyncTask.execute runs tasks one after another, so this one ends after all earlier ones.
            FutureTask<Void> marker = new FutureTask<>(() -> { }, null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            try {
                // Blocks the test thread until the marker has run; a failure while waiting is
                // rethrown unchecked so that the test fails.
                marker.get();
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
            // Runs posted callbacks, including local broadcasts that the work above queued.
            mainLooper.idle();
            // Another round is needed if any step queued more work, e.g. a main-looper callback
            // that starts a service or posts to a worker looper.
            busy = shadowOf(app).peekNextStartedService() != null || !mainLooper.isIdle();
            for (ServiceController<? extends Service> controller : services.values())
                if (controller.get() instanceof IntentService)
                    busy |= !shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).isIdle();
        }
    }

    /** Starts the service as Android does, and nothing more. */
    void deliver(Intent intent) {
        try {
            // The service class is resolved from the intent's component name; an unknown class
            // becomes an IllegalArgumentException.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(cls);
            // Unlike start, nothing is settled here, so any work the service queues stays pending
            // until the caller settles.
            services.get(cls).withIntent(intent).startCommand(0, ++startId);
        }
        catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith(action))
                found.add(intent);
        return found;
    }
}
