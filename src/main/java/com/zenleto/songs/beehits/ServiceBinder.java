package com.zenleto.songs.beehits;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service, without keeping the service alive through the binder.
 */
public class ServiceBinder<T extends Service> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(final T service) {
        // A client must expect get() to return null once the service has been collected.
        serviceRef = new WeakReference<>(service);
    }
}
