package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part under Robolectric: starts the launcher activity, creates the services that the
 * app starts or binds (one instance per class, as Android does) and hands them their intents.
 */
public final class Host {
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** Bind intents, which Robolectric lists with the started ones; binding starts nothing. */
    private final java.util.List<Intent> bound = new java.util.ArrayList<>();
    /** How long each source plays, as the host's media player is told. */
    public static final int TRACK_MILLIS = 30000;
    /** The app's AsyncTasks, run by settle() on this thread. */
    private final PausedExecutorService background = new PausedExecutorService();

    public Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // A new process holds no playlist, cache or ads yet, the default settings, and no broadcast
        // receivers of an earlier one; the device's external storage is mounted.
        Audio42861_PlaylistManager.setCurrentPlaylist(null);
        clear(LocalBroadcastManager.class, "mInstance");
        clear(AudioCacheService.class, "cacheRegistry");
        clear(AdManager.class, "banner");
        clear(AdManager.class, "interstitial");
        AdManager.reset();
        RemoteConfig.getInstance().networks.clear();
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    private static void clear(Class<?> type, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public ActivityController<Audio42861> start() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService audioService = (AudioService) service(AudioService.class);
        bound.add(new Intent("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.audio.action.START", null, app, AudioService.class));
        bound.add(new Intent(app, AudioCacheService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
        ActivityController<Audio42861> controller = Robolectric.buildActivity(Audio42861.class).setup();
        settle();
        return controller;
    }

    Service service(Class<?> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            services.put(type, service);
        }
        return service;
    }

    /**
     * Runs the app's started services, its AsyncTasks and the main looper until nothing is left to do. As Android
     * does, each service gets all the intents sent to it before its worker thread is waited for.
     */
    public void settle() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            int ran = background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            java.util.Set<Service> started = new java.util.LinkedHashSet<>();
            for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
                if (bound.stream().anyMatch(intent::filterEquals))
                    continue;
                try {
                    Service service = service(Class.forName(intent.getComponent().getClassName()));
                    service.onStartCommand(intent, 0, round);
                    started.add(service);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (started.isEmpty() && ran == 0)
                return;
            for (Service service : started) {
                if (service instanceof IntentService) {
                    try {
                        java.lang.reflect.Field field = IntentService.class.getDeclaredField("mServiceLooper");
                        field.setAccessible(true);
                        shadowOf((Looper) field.get(service)).idle();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
