package com.mivorio.dev547329.app584078;

/** Binder handed to local clients; it holds a weak reference to the bound service. */
public class ServiceBinder<T> extends android.os.Binder {
    public final java.lang.ref.WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new java.lang.ref.WeakReference<>(service);
    }
}
