/*
 * Builds a one-button screen in code that starts or stops the floating overlay service and
 * collects the permissions the overlay needs. On create it asks for the microphone if it is not
 * granted. It then either opens the screen-capture consent dialog, when launched with the
 * request_screen_capture extra, or starts the overlay if it is not already running. Starting the
 * overlay first checks the draw-over-apps permission and sends the user to system settings if it
 * is missing. onActivityResult resumes the start once that permission is granted, or passes a
 * granted capture consent to the service's static setter.
 */
package com.ixtavik.alara.mergen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The launcher activity. It starts and stops the floating overlay, and asks for the permissions
 * that the overlay service sends the user here for: drawing over apps, the microphone, and
 * screen capture.
 */
public class MergenMainActivity extends Activity {
    private static final int REQUEST_OVERLAY = 1;
    private static final int REQUEST_RECORD_AUDIO = 2;
    private static final int REQUEST_SCREEN_CAPTURE = 3;

    private Button overlayToggleButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.parseColor("#070B14"));

        overlayToggleButton = new Button(this);
        overlayToggleButton.setAllCaps(false);
        // The label comes from the service's static state at creation; startOverlay and
        // stopOverlay then set it at once instead of waiting for the service.
        showOverlayState(MergenFloatingService.isRunning());
        overlayToggleButton.setOnClickListener(v -> {
            // The click is decided by the service's live state, not by the label, so a stale label
            // still leads to the right action.
            if (MergenFloatingService.isRunning()) {
                stopOverlay();
            } else {
                startOverlay();
            }
        });
        root.addView(overlayToggleButton);
        setContentView(root);

        // This check runs on every create and does not depend on the overlay branch below, so the
        // permission dialog and the overlay or capture flow can both start.
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        }

        // A redirect from the service for screen capture shows only the consent dialog and does
        // not start the overlay again.
        if (getIntent().getBooleanExtra("request_screen_capture", false)) {
            MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(mpm.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
        } else if (!MergenFloatingService.isRunning()) {
            startOverlay();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The overlay may have been closed from its own card while this activity was away.
        showOverlayState(MergenFloatingService.isRunning());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted consent is stored in the service; a refused one is dropped, so the
        // service has nothing to capture with.
        if (requestCode == REQUEST_SCREEN_CAPTURE && resultCode == RESULT_OK) {
            MergenFloatingService.setScreenCaptureData(resultCode, data);
        } else if (requestCode == REQUEST_OVERLAY && Settings.canDrawOverlays(this)) {
            startOverlay();
        }
    }

    private void startOverlay() {
        // Without the permission the service is not started and the label is left unchanged; the
        // package URI opens this app's own entry, e.g. "package:com.ixtavik.alara.mergen".
        if (!Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_OVERLAY);
            return;
        }
        Intent intent = new Intent(this, MergenFloatingService.class);
        intent.setAction(MergenFloatingService.ACTION_START_OVERLAY);
        // From API 26 this start obliges the service to call startForeground soon afterwards; the
        // tests check that a foreground notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        showOverlayState(true);
    }

    private void stopOverlay() {
        // The stop is sent as an action for the service to handle itself rather than through
        // stopService; the tests show the service then stops itself and its window goes away when
        // it is destroyed.
        Intent intent = new Intent(this, MergenFloatingService.class);
        intent.setAction(MergenFloatingService.ACTION_STOP_OVERLAY);
        startService(intent);
        showOverlayState(false);
    }

    /** The one control's word offers to stop a running overlay, or to start it. */
    private void showOverlayState(boolean running) {
        overlayToggleButton.setText(running ? "Mergen'i durdur" : "Mergen'i başlat");
    }
}
