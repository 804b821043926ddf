package com.mivorio.dev547329.app584078;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Host set-up: Robolectric connects a bindService call to no binder unless a service is registered for it. */
final class TestServices {
    private TestServices() {
    }

    /** Creates the service and registers its binder for bindService calls with the plain intent naming its class. */
    static <T extends Service> T bind(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }
}
