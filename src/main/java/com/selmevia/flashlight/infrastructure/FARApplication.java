/*
 * Holds the one event bus shared by activities and the flashlight service, and starts that service
 * when the application is created.
 */
package com.selmevia.flashlight.infrastructure;

import android.app.Application;
import android.content.Intent;

import com.selmevia.flashlight.services.FlashlightService;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class FARApplication extends Application {

    /**
     * ThreadEnforcer.ANY lets events be posted from any thread, including the service's worker
     * loop.
     */
    Bus bus = new Bus(ThreadEnforcer.ANY);

    @Override
    public void onCreate() {
        super.onCreate();
        startService(new Intent(this, FlashlightService.class));
    }

    public Bus getBus() {
        return bus;
    }
}
