/*
 * Runs the device torch from a background polling loop that is driven by messages on the shared
 * bus. The bus handlers only write the requested on/off flag under the service's lock, or answer
 * status queries. The worker thread that onHandleIntent runs reads that flag every 100 ms. When
 * the flag is set, it opens the camera in torch mode and shows a foreground notification; when it
 * is clear, it releases the camera and removes the notification. Open failures are recorded in
 * haveError and lastError, and status requests report them back.
 */
package com.selmevia.flashlight.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v7.app.NotificationCompat;

import com.selmevia.flashlight.MainActivity;
import com.selmevia.flashlight.R;
import com.selmevia.flashlight.infrastructure.FARApplication;
import com.selmevia.flashlight.services.ServiceMessages.Messages;
import com.squareup.otto.Subscribe;

public class FlashlightService extends IntentService {
    private FARApplication application;

    /**
     * Requested torch state; bus handlers write it and the polling loop reads it, each time inside
     * synchronized(this).
     */
    private boolean isOn;

    /**
     * Status replies take on/off from whether this is non-null, so they show whether a camera is
     * actually open rather than what was requested.
     */
    volatile Camera camera = null;
    private volatile boolean haveError;
    private volatile String lastError = null;
    private final static int NOTIFICATION_ID = 1001;
    private static final String SERVICE_NAME = "Flashlight Service";

    public FlashlightService() {
        super(SERVICE_NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.application = (FARApplication) getApplication();
        this.application.getBus().register(this);
        // The service enters the foreground with its notification at creation, before any request
        // to turn the torch on.
        runAsForeground();
    }

    private void runAsForeground() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("FlashLight")
                .setContentText("Touch to open the app")
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pendingIntent)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Polls the requested state and opens or releases the camera to match it
        while (true) {
            try {
                // The 100 ms sleep bounds how quickly a request takes effect and keeps the loop
                // from spinning.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            boolean bEnabled = false;
            synchronized (this) {
                bEnabled = isOn;
            }

            if (bEnabled) {
                if (camera == null) {
                    try {
                        // On failure haveError and lastError are set, the camera is released, and
                        // the next tick tries to open it again.
                        camera = Camera.open();
                        Camera.Parameters p = camera.getParameters();
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(p);
                        camera.startPreview();
                        haveError = false;
                        lastError = null;
                        // Posts the foreground notification again, since the off branch removes it
                        // with stopForeground.
                        runAsForeground();
                    } catch (Exception ex) {
                        if (camera != null) {
                            camera.release();
                            camera = null;
                        }
                        haveError = true;
                        lastError = ex.getMessage();
                    }
                }
            }
            else {
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
                // Runs on every tick while the torch is off, not only when it switches off.
                stopForeground(true);
            }
        }
    }

    @Subscribe
    public void onChangeFlashLightStateRequest(Messages.ChangeFlashLightStateRequest request) {
        synchronized (this) {
            isOn = request.isbOn();
        }

        // Posted right after the flag changes, before the loop has opened or released the camera,
        // so it confirms only that the request was recorded.
        this.application.getBus().post(new Messages.ChangeFlashLightStateResponse());
    }

    @Subscribe
    public void onGetFlashLightStateRequest(Messages.GetFlashLightRequest request) {
        boolean cameraOn = false;
        boolean haveError = false;
        String lastError = null;
        // Copies the fields into locals under the lock so the reply is built from one snapshot;
        // these locals shadow the fields of the same name.
        synchronized (this) {
            cameraOn = (this.camera != null);
            haveError = this.haveError;
            lastError = this.lastError;
        }
        this.application.getBus().post(new Messages.GetFlashLightResponse(cameraOn, haveError, lastError));
    }

    @Subscribe
    public void onToggleFlashLightState(Messages.ToggleFlashLightState request) {
        synchronized (this) {
            // Flips the requested state without posting any response, unlike the set request.
            isOn = !isOn;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.application.getBus().unregister(this);

        if (camera != null) {
            camera.release();
        }
    }
}
