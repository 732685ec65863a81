package com.caldedex.jaipongdangdut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Stand-in for Android's part of running the app under Robolectric: it runs each service that
 * the app starts or binds, one instance per service class, delivers its start intents and
 * destroys it when it stops itself, as Android would. Each host is a new process. Like Android, it points java.io.tmpdir at
 * the app's cache folder. Robolectric's MediaPlayer stands in for the device's and accepts any
 * file.
 */
class AndroidHost {

    final Application app = RuntimeEnvironment.getApplication();

    private final Map<Class<?>, Service> services = new HashMap<>();

    private final Map<Service, Integer> lastStartIds = new HashMap<>();

    private final Map<Class<?>, Intent> bindIntents = new HashMap<>();

    private int startId;

    AndroidHost() {
        // Each test is a new process: none of the last one's static state is left.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(AudioService.class, "playlist", null);
        ReflectionHelpers.setStaticField(AudioplayerPlaylistManager.class, "loadedPlaylist", null);
        ReflectionHelpers.setStaticField(Audioplayer_1609730401_a07dd44ac9_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(Audioplayer_1609730401_af13ebc2ca_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(Audioplayer_1609730402_f7693ae504_PlaylistManager.class, "loadedPlaylist", null);
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The service that the app binds.
        service(AudioCacheService.class);
    }

    /**
     * The running instance of a service, created on first use; bindService hands over its binder.
     */
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            Intent intent = new Intent(app, type);
            IBinder binder = service.onBind(intent);
            if (binder != null) {
                bindIntents.put(type, intent);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(app, type), binder);
            }
        }
        return type.cast(service);
    }

    /**
     * Records the app's local broadcasts of the given actions.
     */
    List<Intent> record(String... actions) {
        final List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        return intents;
    }

    /**
     * Runs the app, the main looper and the services, until the condition holds.
     */
    void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStarts();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the app did not get there in time");
            Thread.sleep(10);
        }
    }

    private void deliverStarts() throws ClassNotFoundException {
        // Like Android, a service is destroyed a moment after it stops itself, not at once: the
        // stops of the last pass come first.
        for (Service service : services.values().toArray(new Service[0])) {
            ShadowService shadow = shadowOf(service);
            int stopId = shadow.getStopSelfId();
            if (!shadow.isStoppedBySelf())
                continue;
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", 0);
            // stopSelf() stops at once; stopSelf(id) only once id is the latest start.
            if (stopId == 0 || stopId == lastStartIds.get(service)) {
                services.remove(service.getClass());
                service.onDestroy();
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            // Robolectric lists a bind among the started intents; Android starts nothing for it.
            if (bindIntents.containsKey(type) && intent.filterEquals(bindIntents.get(type)))
                continue;
            Service service = service(type);
            lastStartIds.put(service, ++startId);
            service.onStartCommand(intent, 0, startId);
        }
    }
}
