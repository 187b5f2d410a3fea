package com.ixtavik.alara.mergen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** The overlay as the app starts it, driven as a user would: taps on the bubble and speech. */
final class Overlay {
    static final Application app = RuntimeEnvironment.getApplication();
    private static final List<ServiceController<?>> created = new ArrayList<>();
    final ServiceController<MergenFloatingService> controller;
    final ViewGroup window;
    final MergenMainActivity activity;
    final Intent startIntent;

    /** Grants what a user grants, launches the main activity and creates the service it starts. */
    static Overlay start() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.recognizer";
        recognizer.serviceInfo.name = "com.example.recognizer.Service";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        return new Overlay(Robolectric.setupActivity(MergenMainActivity.class));
    }

    private Overlay(MergenMainActivity activity) {
        this.activity = activity;
        startIntent = shadowOf(app).getNextStartedService();
        int before = windowViews().size();
        controller = track(Robolectric.buildService(MergenFloatingService.class, startIntent)).create().startCommand(0, 1);
        List<View> views = windowViews();
        window = views.size() > before ? (ViewGroup) views.get(views.size() - 1) : null;
        idle(0);
    }

    /** Destroys the services that a test created, since the service's state is static. */
    static void stopAll() {
        for (ServiceController<?> service : created) {
            service.destroy();
        }
        created.clear();
        MergenFloatingService.setScreenCaptureData(0, null);
    }

    static <T extends android.app.Service> ServiceController<T> track(ServiceController<T> service) {
        created.add(service);
        return service;
    }

    /** Connects the accessibility service as the system does, with the given active window. */
    static MergenAccessibilityService connectAccessibility(AccessibilityNodeInfo root) {
        MergenAccessibilityService service = track(Robolectric.buildService(MergenAccessibilityService.class)).create().get();
        service.onServiceConnected();
        shadowOf(service).setRootInActiveWindow(root);
        return service;
    }

    /** A node with the given text, holding the given children. */
    static AccessibilityNodeInfo node(String text, AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText(text);
        for (AccessibilityNodeInfo child : children) {
            shadowOf(node).addChild(child);
        }
        return node;
    }

    static List<View> windowViews() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE));
        return wm.getViews();
    }

    View bubble() {
        return window.getChildAt(0);
    }

    WindowManager.LayoutParams windowParams() {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    /** Sends one touch event at raw screen point (x, y) to the bubble. */
    void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        bubble().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A short, still touch, then the time the bubble's press animation takes. */
    void tap() {
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        idle(300);
    }

    static SpeechRecognizer recognizer() {
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    }

    /**
     * Taps the bubble and says the phrase as the recognizer's final result. When the tap only ends
     * continuous conversation, the user taps once more to be heard.
     */
    Overlay say(String phrase) {
        SpeechRecognizer before = recognizer();
        tap();
        if (recognizer() == before) {
            tap();
        }
        shadowOf(recognizer()).triggerOnResults(results(phrase));
        idle(0);
        return this;
    }

    static Bundle results(String phrase) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrase)));
        return bundle;
    }

    /** The HUD card's status line. */
    String status() {
        return ((TextView) hud().getChildAt(1)).getText().toString();
    }

    /** The HUD card's transcript. */
    String transcript() {
        return ((TextView) ((ViewGroup) hud().getChildAt(2)).getChildAt(0)).getText().toString();
    }

    private ViewGroup hud() {
        return (ViewGroup) window.getChildAt(1);
    }

    static List<String> spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? List.of() : shadowOf(tts).getSpokenTextList();
    }

    /** Advances the main looper's clock by the given milliseconds, running what falls due. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for work that a background thread posts. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle(0);
        }
    }
}
