/*
 * Tests build one per test and drive the app through it. settle runs until all started work is
 * done, bind yields a CacheManager, record collects local broadcasts, and trackInfo or waitFor act
 * and then wait on the result. Services live in one map keyed by class name, so each class has at
 * most one live instance; deliver and settle both read and change that map.
 */
package com.renverix.El.Alfa.Mera.Woo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the start: it creates each service the app starts and
 * hands it the start intents, creates AudioCacheService for the app's binds, runs the main looper
 * and waits for the services' worker threads. A service that stopped itself is destroyed, as on
 * a device, and made anew for its next intent.
 */
final class AndroidHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name; an entry is removed when its service stops itself,
     * and the next intent for it builds a fresh one.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts delivered intents across all services, so the first start id is 1.
     */
    private int startId = 0;

    AndroidHost() {
        // Each test is a new process: no broadcast receivers and no cache maps of an earlier one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCacheMaps", null);
        // DeleteTask's work runs on the thread that executes it; its result still comes through
        // the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The cache service is created up front and its binder registered, so every bindService
        // for it is answered with this same instance's binder.
        final ServiceController<? extends Service> cache = controller(AudioCacheService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.get().onBind(new Intent(app, AudioCacheService.class)));
    }

    AudioCacheService cache() {
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    /** Binds AudioCacheService as a client of the app does. */
    CacheManager bind() {
        final List<CacheManager> bound = new ArrayList<>();
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName p_name, IBinder p_binder) {
                bound.add(((BinderHolder<CacheManager>) p_binder).get());
            }

            @Override
            public void onServiceDisconnected(ComponentName p_name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback arrives through the main looper, so it must run before bound is
        // read; get(0) throws if no connection came.
        shadowOf(Looper.getMainLooper()).idle();
        return bound.get(0);
    }

    /** @return The local broadcasts of these actions, as they come. */
    List<Intent> record(String... p_actions) {
        final List<Intent> broadcasts = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (String action : p_actions) {
            filter.addAction(action);
        }
        // An intent filter accepts an intent only if every category the intent carries is listed,
        // so adding DEFAULT lets broadcasts carrying it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context p_context, Intent p_intent) {
                broadcasts.add(p_intent);
            }
        }, filter);
        // The list fills as broadcasts arrive; the receiver stays registered until the next
        // AndroidHost resets LocalBroadcastManager.
        return broadcasts;
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String p_className) {
        // create runs only the first time a class is asked for, as on a device where a running
        // service is not recreated.
        return services.computeIfAbsent(p_className, name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            } catch (ClassNotFoundException e) {
                // A start intent naming a class that the test classpath lacks fails the test at
                // once.
                throw new IllegalStateException(e);
            }
        });
    }

    /** Hands each intent started so far to its service's onStartCommand. */
    int deliver() {
        int count = 0;
        Intent intent;
        // Each call drains the queue of started intents, so each intent is delivered once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists each bind among the started services too. The app binds
            // AudioCacheService with a plain intent and starts it only with an action.
            if (intent.getAction() != null || !intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
                count++;
            }
        }
        // settle repeats while this is above zero.
        return count;
    }

    /** Runs until no intent waits, every worker is idle and the main looper too. */
    void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Iterates over a copy because stopped services are removed from the map during the
            // loop.
            for (Map.Entry<String, ServiceController<? extends Service>> entry : new HashMap<>(services).entrySet()) {
                final Service service = entry.getValue().get();
                if (service instanceof IntentService) {
                    // An IntentService handles intents on its own looper, reached through its
                    // mServiceLooper field; idling that looper runs every queued intent.
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                    if (shadowOf(service).isStoppedBySelf()) {
                        entry.getValue().destroy();
                        services.remove(entry.getKey());
                    }
                }
            }
            // Idles again so that results the workers posted to the main looper run before
            // deciding whether to loop.
            shadowOf(Looper.getMainLooper()).idle();
        } while (deliver() > 0 || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Long-presses a track of the screen, as a person asks for its info, and returns what ends the
     * wait: the message of the dialog shown, which is then dismissed, or the text of a toast.
     */
    String trackInfo(Audio626678 p_screen, int p_position) throws InterruptedException {
        final ListView list = p_screen.findViewById(R.id.tracks);
        // The latest toast is kept so that a new one can be told apart by identity.
        final Toast toast = ShadowToast.getLatestToast();
        list.getOnItemLongClickListener().onItemLongClick(list, null, p_position, p_position);
        // The dialog counts only once it shows and has no progress view.
        waitFor(() -> ShadowToast.getLatestToast() != toast || (ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.progress) == null));
        if (ShadowToast.getLatestToast() != toast) {
            return ShadowToast.getTextOfLatestToast();
        }
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final String shown = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Dismissed and settled so that the next call starts with no dialog showing and no work
        // pending.
        dialog.dismiss();
        settle();
        return shown;
    }

    /** Runs the main looper and delivers intents until the condition holds, for at most ten seconds. */
    void waitFor(BooleanSupplier p_condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        // Sleeping between checks gives other threads time to work; deliver and idle then pass on
        // their start intents and posted results.
        while (!p_condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

}
