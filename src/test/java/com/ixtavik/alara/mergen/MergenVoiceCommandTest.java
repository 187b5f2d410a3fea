/*
 * Robolectric tests checking that spoken commands become intents or accessibility actions in the
 * floating service. They cover navigation, opening installed apps by label, calling, settings
 * screens, scrolling and clicking, screen capture, and commands heard in partial results. Each
 * test reads the activities the app started, in order, through next(). onlyResolvable turns on
 * activity resolution checks so that the fallbacks the service uses for unresolvable intents can
 * be exercised. tearDown destroys the services and clears the stored capture consent.
 */
package com.ixtavik.alara.mergen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.accessibility.AccessibilityNodeInfo;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MergenVoiceCommandTest {

    @After
    public void tearDown() {
        Overlay.stopAll();
    }

    private static Intent next() {
        // Returns null once nothing more was started, which the tests use to show that a command
        // launched nothing.
        return shadowOf(Overlay.app).getNextStartedActivity();
    }

    /** Only intents equal to the given ones can start from now on. */
    private static void onlyResolvable(Intent... intents) {
        // Once checking is on, an intent with no registered handler cannot start; each given
        // intent is registered with a fake handler so that only it resolves.
        shadowOf(Overlay.app).checkActivities(true);
        for (Intent intent : intents) {
            ResolveInfo handler = new ResolveInfo();
            handler.activityInfo = new ActivityInfo();
            handler.activityInfo.packageName = "com.example.handler";
            handler.activityInfo.name = "com.example.handler.Main";
            shadowOf(Overlay.app.getPackageManager()).addResolveInfoForIntent(intent, handler);
        }
    }

    private static ComponentName installNotesApp() {
        ComponentName main = new ComponentName("com.example.notes", "com.example.notes.Main");
        // Registers a launcher activity labelled "Notlar", so the spoken "notlar aç" finds it by
        // label regardless of case.
        ActivityInfo activity = shadowOf(Overlay.app.getPackageManager()).addActivityIfNotPresent(main);
        activity.nonLocalizedLabel = "Notlar";
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(Overlay.app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        return main;
    }

    @Test
    public void navigationStartsMapsOrFallsBackToGeo() {
        // The expected URIs drop the spoken suffix, "ankaraya" to "ankara" and "izmire" to
        // "izmir"; mode=d asks for driving directions.
        Overlay overlay = Overlay.start().say("ankaraya rota kur");
        assertEquals("google.navigation:q=ankara&mode=d", next().getDataString());
        overlay.say("izmire yol tarifi ver");
        Intent maps = next();
        assertEquals("google.navigation:q=izmir&mode=d", maps.getDataString());
        // Navigation targets the maps app's package explicitly; once only the geo intent resolves,
        // the service falls back to geo:0,0?q=izmir and says that it is opening the map.
        assertEquals("com.google.android.apps.maps", maps.getPackage());

        onlyResolvable(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=izmir")));
        overlay.say("izmire yol tarifi ver");
        assertEquals("geo:0,0?q=izmir", next().getDataString());
        assertTrue(Overlay.spoken().contains("izmir için harita açılıyor."));
    }

    @Test
    public void appLaunchByLabelOrSaysNotFound() {
        ComponentName notes = installNotesApp();
        Overlay overlay = Overlay.start().say("notlar aç");
        assertEquals(notes, next().getComponent());

        // An unknown app starts nothing and is reported as not found, and the status must not stay
        // on the processing message.
        overlay.say("takvim aç");
        assertEquals(null, next());
        assertTrue(Overlay.spoken().contains("Cihazınızda takvim uygulaması bulunamadı."));
        assertNotEquals("⚡ Alara Mergen işliyor...", overlay.status());
    }

    @Test
    public void callDialsNumberOrOpensContacts() {
        // Spaces are removed from the spoken number, "0555 123 45 67" becoming "tel:05551234567";
        // a name instead of a number opens contacts, and when only ACTION_DIAL resolves the call
        // falls back to dialling.
        Overlay overlay = Overlay.start().say("ara 0555 123 45 67");
        Intent call = next();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:05551234567", call.getDataString());

        overlay.say("annemi ara");
        assertEquals("content://contacts/people/", next().getDataString());
        assertTrue(Overlay.spoken().contains("annem için rehber açılıyor."));

        onlyResolvable(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:05551234567")));
        overlay.say("ara 0555 123 45 67");
        assertEquals(Intent.ACTION_DIAL, next().getAction());
    }

    @Test
    public void settingsPhrasesOpenTheirScreens() {
        Overlay overlay = Overlay.start();
        String[][] phrases = {
                {"wifi aç", Settings.ACTION_WIFI_SETTINGS},
                {"bluetooth aç", Settings.ACTION_BLUETOOTH_SETTINGS},
                {"kamerayı aç", MediaStore.ACTION_IMAGE_CAPTURE},
                {"ayarları aç", Settings.ACTION_SETTINGS}};
        for (String[] phrase : phrases) {
            overlay.say(phrase[0]);
            // The phrase is the assertion message, so a failure names the command that failed.
            assertEquals(phrase[0], phrase[1], next().getAction());
        }
    }

    @Test
    public void accessibilityCommandsScrollAndClick() {
        Overlay overlay = Overlay.start().say("aşağı kaydır");
        // With no accessibility service connected, scrolling sends the user to accessibility
        // settings and speaks a request to turn it on.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, next().getAction());
        assertTrue(Overlay.spoken().contains(
                "Uygulama butonlarına otomatik dokunabilmem için lütfen Mergen Erişilebilirlik iznini açın."));

        AccessibilityNodeInfo list = Overlay.node(null);
        list.setScrollable(true);
        AccessibilityNodeInfo save = Overlay.node("Kaydet");
        AccessibilityNodeInfo compose = Overlay.node("Oluştur");
        save.setClickable(true);
        compose.setClickable(true);
        // A root holding a scrollable list and two clickable labelled nodes; connecting it sets
        // the static instance that the floating service uses.
        Overlay.connectAccessibility(Overlay.node(null, list, save, compose));

        // Down maps to ACTION_SCROLL_FORWARD and up to ACTION_SCROLL_BACKWARD on the first
        // scrollable node found.
        overlay.say("aşağı kaydır").say("yukarı kaydır");
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD),
                shadowOf(list).getPerformedActions());
        // The label to click is taken from the phrase: "kaydet" clicks the "Kaydet" node, and
        // "yeni mail oluştur" clicks "Oluştur".
        overlay.say("kaydet butonuna tıkla");
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(save).getPerformedActions());
        assertTrue(Overlay.spoken().contains("kaydet tıklandı."));
        overlay.say("yeni mail oluştur");
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(compose).getPerformedActions());
    }

    /** A consent result as the system returns it, whose projection token logs the calls made on it. */
    private static Intent projectionConsent(List<String> calls) {
        // The proxy answers every IMediaProjection call with the binder for asBinder, true for
        // boolean, 0 for int and null otherwise, and records each method name; attachInterface
        // lets the binder resolve locally to the proxy.
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    Class<?> type = method.getReturnType();
                    return method.getName().equals("asBinder") ? token
                            : type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        token.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    @Test
    public void screenReadWithConsentStartsCapture() throws Exception {
        // An empty intent as consent makes starting the projection fail, which the status shows.
        MergenFloatingService.setScreenCaptureData(Activity.RESULT_OK, new Intent());
        Overlay overlay = Overlay.start().say("ekranı oku");
        Overlay.await(() -> overlay.status().startsWith("MediaProjection"));
        assertEquals("MediaProjection başlatılamadı. İzni yenileyin.", overlay.status());

        List<String> calls = new CopyOnWriteArrayList<>();
        MergenFloatingService.setScreenCaptureData(Activity.RESULT_OK, projectionConsent(calls));
        overlay.say("ekranı oku");
        // Capture finishes when stop is called on the projection; the read after that asks for
        // consent again, so one consent serves one capture.
        Overlay.await(() -> calls.contains("stop"));
        assertTrue(calls.contains("stop"));
        assertEquals("📸 Ekran görüntüsü alınıyor...", overlay.status());
        shadowOf(Overlay.app).clearNextStartedActivities();
        overlay.say("ekranı oku");
        assertTrue(next().getBooleanExtra("request_screen_capture", false));
    }

    @Test
    public void partialCommandRunsAtOnceAndFinalResultRunsNothing() {
        ComponentName notes = installNotesApp();
        Overlay overlay = Overlay.start();
        overlay.tap();
        // A partial result that is a command runs at once; the final result with the same text
        // must not launch it again.
        shadowOf(Overlay.recognizer()).triggerOnPartialResults(Overlay.results("notlar aç"));
        Overlay.idle(0);
        assertEquals(notes, next().getComponent());

        shadowOf(Overlay.recognizer()).triggerOnResults(Overlay.results("notlar aç"));
        Overlay.idle(0);
        assertEquals(null, next());
    }
}
