// Small stand-in for the Android support library class LocalBroadcastManager,
// written for this project. Delivers in-process broadcasts on the main looper.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static final String TAG = "LocalBroadcastManager";

    private static final Object INSTANCE_LOCK = new Object();
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public static LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        synchronized (INSTANCE_LOCK) {
            // Unlike the support library, whose single instance keeps the first application
            // context for good, this stub makes a new instance whenever the application context
            // changes, dropping all earlier registrations.
            if (instance == null || instance.appContext != app) {
                instance = new LocalBroadcastManager(app);
            }
            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            registrations.removeIf(r -> r.receiver == receiver);
        }
    }

    public boolean sendBroadcast(Intent intent) {
        final List<Registration> matched = new ArrayList<>();
        synchronized (registrations) {
            for (Registration r : registrations) {
                int result = r.filter.match(appContext.getContentResolver(), intent, false, TAG);
                if (result >= 0) {
                    matched.add(r);
                }
            }
        }
        if (matched.isEmpty()) {
            return false;
        }
        mainHandler.post(() -> deliver(matched, intent));
        return true;
    }

    private void deliver(List<Registration> matched, Intent intent) {
        for (Registration r : matched) {
            boolean stillRegistered;
            synchronized (registrations) {
                stillRegistered = registrations.contains(r);
            }
            if (stillRegistered) {
                r.receiver.onReceive(appContext, intent);
            }
        }
    }
}
