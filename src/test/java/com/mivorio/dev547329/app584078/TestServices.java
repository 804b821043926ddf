package com.mivorio.dev547329.app584078;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Host set-up: Robolectric connects a bindService call to no binder unless a service is registered for it. */
final class TestServices {
    private TestServices() {
    }

    /** Creates the service and registers its binder for bindService calls that name its class. */
    static <T extends Service> T bind(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(type).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(new Intent()));
        return service;
    }
}
