package com.lanvenia.lagubrunomarsoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out: one instance of each service the manifest
 * declares, created when first needed; the app's service intents delivered to them in order, and
 * the binders of the bound services handed to bindService.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Host() {
        try {
            // the support library's broadcast manager outlives a test: start each with a new one
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            // so are the cache maps registered by file name
            Field caches = AudioCacheService.class.getDeclaredField("registeredCaches");
            caches.setAccessible(true);
            caches.set(null, null);
            for (ServiceInfo si : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
                Class<? extends Service> cls = Class.forName(si.name).asSubclass(Service.class);
                // Only services that are not IntentServices get a binder here. Each is created
                // eagerly, and its binder comes from onBind(null), so onBind must not read its
                // intent.
                if (!IntentService.class.isAssignableFrom(cls)) {
                    Service s = service(cls);
                    ComponentName name = new ComponentName(app, cls);
                    shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), name, s.onBind(null));
                    // The app binds both with a plain intent and with ACTION_START, so both map to
                    // the same binder.
                    shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                            new Intent(AudioService.ACTION_START, null, app, cls), name, s.onBind(null));
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The one instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // One controller per class, created on first use and never destroyed for the rest of the
        // test.
        ServiceController<? extends Service> c = services.get(cls);
        if (c == null) {
            c = Robolectric.buildService(cls).create();
            services.put(cls, c);
        }
        return (T) c.get();
    }

    /** The activity the launcher starts: the first MAIN/LAUNCHER entry of the manifest. */
    Class<? extends Activity> launcherActivity() throws ClassNotFoundException {
        return launcherActivities().get(0);
    }

    /** The activities of the manifest's MAIN/LAUNCHER entries, one launcher icon each, in order. */
    List<Class<? extends Activity>> launcherActivities() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<Class<? extends Activity>> activities = new ArrayList<>();
        for (ResolveInfo found : app.getPackageManager().queryIntentActivities(main, 0)) {
            activities.add(Class.forName(found.activityInfo.name).asSubclass(Activity.class));
        }
        return activities;
    }

    /** Takes an activity to visible, as the launcher would, and lets the app settle. */
    <T extends Activity> ActivityController<T> launch(Class<T> cls) {
        // setup() runs create, start, resume and visible before the app is settled.
        ActivityController<T> c = Robolectric.buildActivity(cls, new Intent(Intent.ACTION_MAIN).setClass(app, cls)).setup();
        settle();
        return c;
    }

    /**
     * Delivers every service intent the app started, waits for the services' worker threads, and
     * runs what is due on the main thread, until nothing is left. Robolectric records bind
     * intents among the started ones: this app binds with no action or with START, which
     * onStartCommand does not act on, so intents without an action to a bound service are binds.
     */
    void settle() {
        // The 100-round cap makes intents that keep starting more intents fail the test instead of
        // hanging it.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                idleWorkers();
                shadowOf(Looper.getMainLooper()).idle();
                // The workers or the main thread may have started more services. peek leaves the
                // intent in place for the next round.
                if (shadowApp.peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            Class<? extends Service> cls;
            try {
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // An intent with no action to a bound service is a bind that Robolectric recorded as a
            // start, so it is skipped. IntentServices still get it.
            if (intent.getAction() == null && !IntentService.class.isAssignableFrom(cls)) {
                continue;
            }
            // startId counts up from 1 across all services.
            service(cls).onStartCommand(intent, 0, ++startId);
            // Each intent's work finishes before the next intent is delivered, which keeps intents
            // in order.
            idleWorkers();
        }
        throw new IllegalStateException("the app did not settle");
    }

    /** Waits until the worker threads of the IntentServices have no work left. */
    void idleWorkers() {
        for (ServiceController<? extends Service> c : services.values()) {
            if (c.get() instanceof IntentService) {
                try {
                    Field f = IntentService.class.getDeclaredField("mServiceLooper");
                    f.setAccessible(true);
                    shadowOf((Looper) f.get(c.get())).idle();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Lets time pass on the main thread, settling the app as it goes. */
    void advance(long millis) {
        // Moves the main looper's clock by millis, running whatever falls due, before settling.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        settle();
    }

    /** Settles the app until the condition holds, for work on other threads (AsyncTask, HTTP). */
    void settleUntil(BooleanSupplier condition) {
        // Real threads need wall-clock time: polls every 10 ms and gives up after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
    }
}
