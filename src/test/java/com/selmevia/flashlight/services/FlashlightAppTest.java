/*
 * Runs the flashlight service and the main screen together under Robolectric, with every exchange
 * going over the application's bus. Each test takes the service intent the application started and
 * creates that service. It then posts requests and checks the shadow camera, the foreground
 * notification, the main screen's views, or an Answers subscriber that records replies. Bus
 * replies are checked right after post, because Otto delivers them during the call. Camera changes
 * are polled with await. Two shadow cameras make open or startPreview throw so that error
 * reporting can be tested.
 */
package com.selmevia.flashlight.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selmevia.flashlight.MainActivity;
import com.selmevia.flashlight.R;
import com.selmevia.flashlight.infrastructure.FARApplication;
import com.selmevia.flashlight.services.ServiceMessages.Messages;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FlashlightAppTest {
    private final FARApplication app = (FARApplication) RuntimeEnvironment.getApplication();

    /** Collects the service's answers from the bus. */
    public static class Answers {
        /**
         * Copy-on-write lets replies be added from whichever thread posts them while the test
         * thread reads and clears the list.
         */
        final List<Object> events = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(Messages.ChangeFlashLightStateResponse response) {
            events.add(response);
        }

        @Subscribe
        public void on(Messages.GetFlashLightResponse response) {
            events.add(response);
        }
    }

    /** A camera that another app holds: opening it fails. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera {
        @Implementation
        protected static Camera open() {
            // With every open() throwing, the service never gets a camera; this message is what
            // the failure test expects to see in the error text.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** Opens, but fails to start its preview. */
    @Implements(Camera.class)
    public static class ShadowNoPreviewCamera extends ShadowCamera {
        /**
         * Extending ShadowCamera keeps the standard shadow for every other call, so opening and
         * setting parameters work and only the preview start fails.
         */
        @Implementation
        protected void startPreview() {
            throw new RuntimeException("startPreview failed");
        }
    }

    /** Creates the service that FARApplication started. */
    private ServiceController<FlashlightService> createService() {
        // Pops the intent recorded when the application started the service; the assertion checks
        // that it targets FlashlightService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FlashlightService.class.getName(), started.getComponent().getClassName());
        // Only create() runs here; tests call startCommand themselves when they need it, so the
        // notification test can inspect the state before it.
        return Robolectric.buildService(FlashlightService.class, started).create();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 250 times with 20 ms sleeps, giving the condition about 5 seconds before
        // the final assertion fails.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Messages.GetFlashLightResponse askState(Answers answers) {
        // Clearing first means the single event counted is the reply to this query.
        answers.events.clear();
        app.getBus().post(new Messages.GetFlashLightRequest());
        assertEquals(1, answers.events.size());
        return (Messages.GetFlashLightResponse) answers.events.get(0);
    }

    @Test
    public void launchScreenSwitchesTorchOnAndOff() throws Exception {
        FlashlightService service = createService().startCommand(0, 1).get();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.toggle);

        // The first click checks the toggle, so the activity posts a request to turn the torch on.
        toggle.performClick();
        await(() -> service.camera != null);
        Camera camera = service.camera;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        System.out.println("MainActivity shows the toggle " + toggle.getText() + "; torch on");

        toggle.performClick();
        // Turning off releases the camera and clears the service's reference, so a null camera
        // marks completion.
        await(() -> service.camera == null);
        assertTrue(shadowOf(camera).isReleased());
        System.out.println("MainActivity shows the toggle " + toggle.getText() + "; torch off");
    }

    @Test
    public void notificationOpensAppAndFollowsTorch() throws Exception {
        ServiceController<FlashlightService> controller = createService();
        ShadowService shadow = shadowOf(controller.get());
        // Creating the service alone already puts it in the foreground with this notification.
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals("FlashLight", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Touch to open the app", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        // Tapping the notification must open MainActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // A start command while the torch is off takes the service out of the foreground and
        // removes the notification.
        controller.startCommand(0, 1);
        await(() -> shadow.isForegroundStopped() && shadow.getLastForegroundNotification() == null);
        assertTrue(shadow.getNotificationShouldRemoved());

        // Turning the torch on brings the foreground notification back.
        app.getBus().post(new Messages.ChangeFlashLightStateRequest(true));
        await(() -> !shadow.isForegroundStopped() && shadow.getLastForegroundNotification() != null);
    }

    @Test
    public void serviceAnswersBusRequests() throws Exception {
        FlashlightService service = createService().startCommand(0, 1).get();
        Answers answers = new Answers();
        app.getBus().register(answers);

        // Asking for "off" while already off still produces exactly one response during the post.
        app.getBus().post(new Messages.ChangeFlashLightStateRequest(false));
        assertEquals(1, answers.events.size());
        assertTrue(answers.events.get(0) instanceof Messages.ChangeFlashLightStateResponse);

        answers.events.clear();
        app.getBus().post(new Messages.ToggleFlashLightState());
        // A toggle message gets no direct reply, so the list stays empty and the state is read
        // with a separate query.
        assertTrue(answers.events.isEmpty());
        await(() -> service.camera != null);
        assertTrue(askState(answers).isOn());

        app.getBus().post(new Messages.ToggleFlashLightState());
        await(() -> service.camera == null);
        assertFalse(askState(answers).isOn());
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void cameraFailureIsReportedAndShown() throws Exception {
        assertFailureShown("Fail to connect to camera service");
    }

    @Test
    @Config(shadows = ShadowNoPreviewCamera.class)
    public void previewFailureLeavesTorchReportedOff() throws Exception {
        assertFailureShown("startPreview failed");
    }

    private void assertFailureShown(String message) throws Exception {
        createService().startCommand(0, 1);
        Answers answers = new Answers();
        app.getBus().register(answers);
        app.getBus().post(new Messages.ChangeFlashLightStateRequest(true));

        // askState clears the list on each poll, so every check reads a fresh reply.
        await(() -> askState(answers).isHaveError());
        Messages.GetFlashLightResponse state = askState(answers);
        assertEquals(message, state.getLastError());
        // A failed open or preview start must leave the torch reported as off.
        assertFalse(state.isOn());

        // A new activity's resume query receives the stored error and shows it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(message, ((TextView) activity.findViewById(R.id.error)).getText().toString());
        assertFalse(((ToggleButton) activity.findViewById(R.id.toggle)).isChecked());
    }

    @Test
    public void pausedActivityReceivesNoBusEvents() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ToggleButton toggle = (ToggleButton) controller.get().findViewById(R.id.toggle);

        controller.pause();
        app.getBus().post(new Messages.GetFlashLightResponse(true, false, null));
        // While paused the activity gets no bus events, so this response leaves the toggle
        // unchecked.
        assertFalse(toggle.isChecked());

        controller.resume();
        app.getBus().post(new Messages.GetFlashLightResponse(true, false, null));
        // After resume the same response reaches the handler and checks the toggle.
        assertTrue(toggle.isChecked());
    }

    @Test
    public void destroyedServiceReleasesCameraAndLeavesBus() throws Exception {
        ServiceController<FlashlightService> controller = createService().startCommand(0, 1);
        FlashlightService service = controller.get();
        app.getBus().post(new Messages.ChangeFlashLightStateRequest(true));
        await(() -> service.camera != null);
        Camera camera = service.camera;

        // Destroying the service must release the held camera and take it off the bus, so a later
        // query gets no answer.
        controller.destroy();
        assertTrue(shadowOf(camera).isReleased());
        Answers answers = new Answers();
        app.getBus().register(answers);
        app.getBus().post(new Messages.GetFlashLightRequest());
        assertTrue(answers.events.isEmpty());
    }
}
