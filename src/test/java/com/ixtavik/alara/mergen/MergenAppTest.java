/*
 * Robolectric tests of the app's lifecycle across the main activity and both services. Launch
 * starts the overlay service in the foreground, with a notification that leads back to the
 * activity, and adds a window. A missing draw-over permission sends the user to settings, and the
 * service then quits itself. The toggle's stop action ends the service and removes the window. A
 * capture consent passed through the activity stops the service from asking again, and the
 * accessibility service clicks a clickable ancestor. tearDown destroys every tracked service,
 * because the services' state is static and would otherwise carry into the next test.
 */
package com.ixtavik.alara.mergen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MergenAppTest {
    @After
    public void tearDown() {
        // Also clears the stored screen-capture data, so one test's consent cannot let another
        // skip the consent redirect.
        Overlay.stopAll();
    }

    @Test
    public void launchStartsOverlayWithNotificationAndBubble() {
        // Overlay.start grants the overlay and microphone permissions, registers a fake
        // recognition service, launches the activity, and creates the service from the intent that
        // the activity started.
        Overlay overlay = Overlay.start();

        Intent started = overlay.startIntent;
        assertEquals(MergenFloatingService.ACTION_START_OVERLAY, started.getAction());
        assertEquals(MergenFloatingService.class.getName(), started.getComponent().getClassName());
        // The last foreground notification proves startForeground was called; tapping its content
        // intent must open the main activity.
        Notification notification = shadowOf(overlay.controller.get()).getLastForegroundNotification();
        assertEquals("Mergen Ekran Asistanı Aktif", shadowOf(notification).getContentTitle());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MergenMainActivity.class.getName(), tap.getComponent().getClassName());
        assertNotNull(overlay.window);
        assertTrue(MergenFloatingService.isRunning());
    }

    @Test
    public void withoutOverlayPermissionAsksForItAndAddsNoWindow() {
        ShadowSettings.setCanDrawOverlays(false);
        // The microphone is granted beforehand, so the only activity started on create is the
        // overlay-permission settings screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity activity = Robolectric.setupActivity(MergenMainActivity.class);

        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:com.ixtavik.alara.mergen", asked.getDataString());
        // No started service shows that startOverlay returned before starting the service.
        assertEquals(null, shadowOf(activity).getNextStartedService());

        int windows = Overlay.windowViews().size();
        // The service is created directly, with no start from the activity, to check its own
        // guard: without draw-over permission it must stop itself and add no window. The window
        // count is compared with its earlier value rather than with zero.
        MergenFloatingService service = Overlay.track(Robolectric.buildService(MergenFloatingService.class)).create().get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(windows, Overlay.windowViews().size());
    }

    @Test
    public void stopActionStopsServiceAndRemovesWindow() {
        Overlay overlay = Overlay.start();
        ViewGroup content = overlay.activity.findViewById(android.R.id.content);
        // The toggle is the first child of the root LinearLayout, which is the content view's only
        // child.
        Button toggle = (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals("Mergen'i durdur", toggle.getText().toString());
        toggle.performClick();

        Intent stop = shadowOf(overlay.activity).getNextStartedService();
        assertEquals(MergenFloatingService.ACTION_STOP_OVERLAY, stop.getAction());
        // The activity's stop intent is delivered by hand through the controller, since
        // Robolectric only records started services; start id 2 follows the first start's 1.
        overlay.controller.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(overlay.controller.get()).isStoppedBySelf());
        // Destroying the service is what removes the window and clears isRunning; stopSelf on its
        // own is only recorded.
        Overlay.stopAll();

        assertFalse(Overlay.windowViews().contains(overlay.window));
        assertFalse(MergenFloatingService.isRunning());
    }

    @Test
    public void screenCaptureConsentReachesService() {
        Overlay overlay = Overlay.start();
        // With no consent stored, a screen-read request makes the service start the main activity
        // with the request_screen_capture extra.
        overlay.say("ekranı oku");
        Intent redirect = shadowOf(Overlay.app).getNextStartedActivity();
        assertTrue(redirect.getBooleanExtra("request_screen_capture", false));

        // Built from that redirect, the activity opens the consent dialog in onCreate;
        // receiveResult replays RESULT_OK into onActivityResult, which stores the consent in the
        // service.
        MergenMainActivity activity = Robolectric.buildActivity(MergenMainActivity.class, redirect).setup().get();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent());
        // Cleared so that the final assertion sees only what the second request starts.
        shadowOf(Overlay.app).clearNextStartedActivities();

        overlay.say("ekranı oku");
        assertEquals(null, shadowOf(Overlay.app).getNextStartedActivity());
    }

    @Test
    public void accessibilityClicksClickableAncestorOfMatchingText() {
        // Tree: root, then a clickable container, then the "Kaydet" text node, which is not
        // clickable itself, so clickByText must climb one parent before clicking.
        AccessibilityNodeInfo button = Overlay.node(null, Overlay.node("Kaydet"));
        button.setClickable(true);
        MergenAccessibilityService service = Overlay.connectAccessibility(Overlay.node(null, button));
        assertTrue(MergenAccessibilityService.isServiceActive());

        // The lowercase query still matches because both sides are lowercased with the Turkish
        // locale; "sil" matches no node, so the call returns false and no action is added.
        assertTrue(service.clickByText("kaydet"));
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(button).getPerformedActions());
        assertFalse(service.clickByText("sil"));
        // stopAll destroys the accessibility service, and its onDestroy clears the static
        // instance.
        Overlay.stopAll();
        assertFalse(MergenAccessibilityService.isServiceActive());
    }
}
