/*
 * Gives screens extending it the shared application object, and keeps each one subscribed to the
 * application's event bus only between onResume and onPause, so it gets bus events only while in
 * the foreground.
 */
package com.selmevia.flashlight;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.selmevia.flashlight.infrastructure.FARApplication;

public class BaseActivity extends AppCompatActivity {
    protected FARApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException unless the running Application is a FARApplication.
        application = (FARApplication)getApplication();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.application.getBus().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.application.getBus().unregister(this);
    }
}
