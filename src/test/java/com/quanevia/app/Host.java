/*
 * Gives screens and tests one real instance of each service. Binds to AudioService and
 * AudioCacheService resolve to binders of the instances that service() also returns.
 * Started-service intents are taken from Robolectric's list and delivered to those same instances.
 * settle() alternates between delivering those intents and idling the main looper, and sleeps
 * briefly when neither has work so that worker threads can finish.
 */
package com.quanevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the part of the device under Robolectric: starts the stubs/ media server, gives every track 60 s
 * of media info, hands the screens the real AudioService and AudioCacheService binders, delivers started
 * services to one running instance each, and runs the main looper.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, created on first use and kept for the Host's life.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Increases with every delivered start, so each onStartCommand gets a new id.
     */
    private int startId;

    Host() throws Exception {
        MediaServer.startDefault();
        // 60 s per track, long enough for a seek to 30000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        bindable(new Intent("com.quanevia.app.audio.action.START", null, app, AudioService.class), AudioService.class);
        bindable(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    /**
     * Records the intent so settle can tell this bind from a start, and registers the instance's
     * binder for binds matching it.
     */
    private void bindable(Intent intent, Class<? extends Service> type) {
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
            service(type).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // IntentServices need buildIntentService; either way only create() runs here.
            service = IntentService.class.isAssignableFrom(type)
                ? Robolectric.buildIntentService((Class<? extends IntentService>) type).create().get()
                : Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Opens a screen through its launcher entry, as the launcher does, and lets it settle. */
    ActivityController<? extends Activity> launch(String screen, Intent extras) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Matching on "." plus the name means only a class whose simple name is exactly the
            // screen is taken.
            if (entry.activityInfo.name.endsWith("." + screen)) {
                launcher.setClassName(app, entry.activityInfo.name);
                launcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (extras != null) {
                    launcher.putExtras(extras);
                }
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(entry.activityInfo.name);
                // setup() runs the activity through its lifecycle until it is resumed and visible.
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launcher).setup();
                settle();
                return controller;
            }
        }
        throw new IllegalArgumentException("No launcher entry for " + screen);
    }

    /** Delivers started services and runs posted work until nothing is left to do (at most ~10 s). */
    void settle() throws Exception {
        // quiet counts consecutive rounds with nothing to do. Five of them (about 250 ms) end the
        // loop, and the 200-round cap bounds it to roughly 10 s of sleeping.
        for (int quiet = 0, round = 0; quiet < 5 && round < 200; round++) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null && bindIntents.stream().anyMatch(intent::filterEquals)) {
                quiet = 0; // Robolectric lists a bind among the started services.
            } else if (intent != null) {
                try {
                    // Delivered straight to the shared instance; for an IntentService this queues
                    // the work on its own thread, which the sleeps below leave time for.
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                quiet = 0;
            } else if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quiet = 0;
            } else {
                // Nothing is queued on the main thread, so waiting lets worker threads post
                // results or start services for the next rounds.
                Thread.sleep(50);
                quiet++;
            }
        }
    }
}
