package com.garlevel.abdulwadood.hanif;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its service; the reference gives null once the service is gone. */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> reference;

    public ServiceBinder(S service) {
        reference = new WeakReference<>(service);
    }
}
