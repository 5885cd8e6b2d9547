package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part under Robolectric, and no more: it creates the app's real services when they
 * are first started or bound, hands their binders to bindService, delivers each started intent
 * to its service (an IntentService's work runs on its own thread, which is waited for) and runs
 * the main thread's queue. Media decoding is the device's: every source decodes as a track of
 * TRACK_MILLIS that is ready after PREPARE_MILLIS.
 */
final class Host {

    /**
     * Every source reports a 5 s duration and finishes preparing after 100 ms of main-looper time.
     * Tests advance PREPARE_MILLIS before they expect playback.
     */
    static final int TRACK_MILLIS = 5000;
    static final int PREPARE_MILLIS = 100;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Incremented for each delivered intent, so the first startId is 1.
     */
    private int startId;

    Host() {
        // Each test is a new process: statics that last as long as the process start empty, so
        // an earlier test's services and screens don't hear this one's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "instance", null);
        // Cache maps held in this static would otherwise carry over from an earlier test.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCaches", null);
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, PREPARE_MILLIS));
        // Bindable services are created and registered here, before any screen opens and tries to
        // bind them.
        bindable(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
    }

    // Robolectric finds a bound service by the bind intent's action and component.
    private void bindable(Class<? extends Service> type, String... actions) {
        Service service = service(type.getName());
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    /**
     * There is one instance per class name, created on first use and kept for the Host's life.
     */
    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(
                        Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** Opens the screen as the launcher does and lets it settle. */
    ActivityController<Audio468889> open(Intent intent) {
        ActivityController<Audio468889> controller =
                Robolectric.buildActivity(Audio468889.class, intent).setup();
        settle();
        return controller;
    }

    ActivityController<Audio468889> open() {
        return open(new Intent(app, Audio468889.class));
    }

    /** Delivers started intents and runs the main queue until nothing is left to do. */
    void settle() {
        // Services that started each other with no end would loop forever, so after 100 rounds
        // this throws instead.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                intent = shadowOf(app).getNextStartedService();
                if (intent == null) return;
            }
            // Only explicit intents can be delivered; an intent with no component throws here.
            Service service = service(intent.getComponent().getClassName());
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // An IntentService's onStartCommand only queues the intent on its own looper.
                // Idling that looper runs the work now. mServiceLooper is the platform class's
                // private field.
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
            }
        }
        throw new IllegalStateException("The app kept starting services");
    }

    /**
     * Puts a saved playlist in the app's files, holding the given items (JSON objects with url,
     * type, title and description), and has the screen's playlist manager load it.
     */
    void loadPlaylist(Audio468889 screen, String... items) throws IOException {
        String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"saved\","
                + "\"playlistId\":\"saved\",\"folder\":\"\",\"loadMode\":\"AUTOMATIC\","
                + "\"repeatMode\":\"OFF\",\"shuffleMode\":\"SEQUENTIAL\",\"currentIndex\":-1,"
                + "\"order\":[],\"items\":[" + String.join(",", items) + "]}";
        // Mode 0 is MODE_PRIVATE, which overwrites any earlier file of that name.
        try (FileOutputStream out = screen.openFileOutput("Audio468889_playlist.json", 0)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        screen.startService(Audio468889_PlaylistManager.createLoadIntent(screen,
                "Audio468889_playlist.json"));
        settle();
    }

    /** A row's context menu, built as a long press on the row builds it. */
    static List<MenuItem> contextMenu(Audio468889 screen, int row) {
        ListView rows = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // getChildAt counts only laid-out children, so row is a list position only while the list
        // is scrolled to the top.
        rows.getChildAt(row).createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    /** Picks the item of the given group from a row's context menu, as a tap on it does. */
    static boolean chooseFromContextMenu(Audio468889 screen, int row, int group) {
        for (MenuItem item : contextMenu(screen, row)) {
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                // Runs the selection's posted work on the main thread. Started services are not
                // delivered here, unlike settle().
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    /** Lets time pass on the main thread, for playback and timers. */
    void advance(int millis) {
        // The main-thread clock moves by millis and runs whatever falls due; settle() then
        // delivers any services that started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }
}
