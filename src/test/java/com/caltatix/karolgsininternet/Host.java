/*
 * One Host serves a test: the constructor prepares the player and the binding, run is called after
 * each step that starts services, and close ends them at the end.
 */
package com.caltatix.karolgsininternet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Android does for the app and Robolectric leaves out: it creates the app's
 * services, hands AudioService's binder to bindService, runs the intents the screens start, and
 * gives the shadow MediaPlayer the length of every track (3 s, prepared at once).
 */
final class Host
{
    /**
     * Every data source the player opens gets this duration, so tests can time track ends from it.
     */
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so the constructor's binding, run and close all reach the same instance
     * of each service.
     */
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    Host()
    {
        // The provider answers for any data source, so tracks need no registration one by one.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The bound AudioService is the same instance that run later hands started intents to.
        AudioService audioService = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent(app, AudioService.class)));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type)
    {
        // Services are created on first use and reused after that.
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /** Runs every intent started so far, and what they start in turn, on the main looper. */
    @SuppressWarnings("unchecked")
    void run()
    {
        // Idling first lets pending main-thread work start its intents before the queue is
        // drained.
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>)
                        Class.forName(intent.getComponent().getClassName());
                Service service = service(type);
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    // Wait until the service's worker thread has handled the intent.
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    // IntentService handles intents on its own looper, found through a private
                    // field. Idling that looper runs the handler before the next intent is taken.
                    looper.setAccessible(true);
                    shadowOf((Looper) looper.get(service)).idle();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // Idling after each intent delivers the results posted back to the main thread and
            // queues any intents they start.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Ends the services, so that their receivers and players are gone before the next start. */
    void close()
    {
        // onDestroy is called directly, and clearing the map makes the next service call create a
        // fresh instance.
        for (Service service : services.values())
            service.onDestroy();
        services.clear();
    }
}
