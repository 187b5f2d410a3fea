/*
 * Robolectric tests of the voice conversation loop run by the floating service. Recognized speech
 * is posted to a chat server on local port 3010, and the reply is added to the transcript and then
 * spoken, or played when it comes with audio; an unreachable server produces an error reply. Other
 * tests cover continuous listening, which restarts after each answer until a sleep phrase or a
 * tap, and bubble dragging with edge snapping. They also cover recognizer errors and partial
 * results, and the refusal to listen without microphone permission or during a call. Server
 * replies arrive on another thread, so the tests poll with Overlay.await while running the main
 * looper.
 */
package com.ixtavik.alara.mergen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.MergenChatStub;

@RunWith(RobolectricTestRunner.class)
public class MergenConversationTest {
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            // Stops with no delay so that port 3010 is free for the next test to bind.
            server.stop(0);
        }
        Overlay.stopAll();
    }

    /** Asks the question and waits for the assistant's answer in the transcript. */
    private static Overlay ask(String question) throws Exception {
        // say delivers the phrase as the recognizer's final result; await then polls up to 800
        // times at 25 ms, about 20 s, for the assistant's line.
        Overlay overlay = Overlay.start().say(question);
        Overlay.await(() -> overlay.transcript().contains("🤖 Mergen:"));
        return overlay;
    }

    @Test
    public void askTheAssistantThroughTheServer() throws Exception {
        // The assertions below show that the stub replies by echoing the question after a fixed
        // prefix.
        server = MergenChatStub.start(3010);
        Overlay overlay = ask("bugün hava nasıl");

        Intent listening = shadowOf(Overlay.recognizer()).getLastRecognizerIntent();
        // Recognition must be requested in Turkish; the transcript holds a user line and an
        // assistant line separated by a blank line, and the reply text is spoken as well.
        assertEquals("tr-TR", listening.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("👤 Siz: bugün hava nasıl\n\n🤖 Mergen: Sorunuzu aldım: bugün hava nasıl", overlay.transcript());
        assertTrue(Overlay.spoken().contains("Sorunuzu aldım: bugün hava nasıl"));

        // A second exchange is appended, and endsWith checks that the newest reply comes last.
        overlay.say("dokunmatik ekran nasıl çalışır");
        Overlay.await(() -> overlay.transcript().contains("Sorunuzu aldım: dokunmatik"));
        assertTrue(overlay.transcript().endsWith("🤖 Mergen: Sorunuzu aldım: dokunmatik ekran nasıl çalışır"));
    }

    @Test
    public void serverUnreachableIsSaidAndSpoken() throws Exception {
        // No server is started, so the request fails; the shown message and the spoken message are
        // worded differently and are checked separately.
        Overlay overlay = ask("bugün hava nasıl");

        assertTrue(overlay.transcript().endsWith("🤖 Mergen: Sunucuya ulaşılamadı. Lütfen internet bağlantısını kontrol edin."));
        assertTrue(Overlay.spoken().contains("Sunucuya ulaşılamadı. Lütfen bağlantınızı kontrol edin."));
    }

    @Test
    public void continuousConversationListensAgainUntilSleepPhraseOrTap() throws Exception {
        server = MergenChatStub.start(3010);
        Overlay overlay = ask("bugün hava nasıl");
        SpeechRecognizer answered = Overlay.recognizer();
        // After the answer, 3000 ms of idling lets the service start a new recognizer without a
        // tap; a different instance shows that listening restarted.
        Overlay.idle(3000);
        SpeechRecognizer again = Overlay.recognizer();
        assertNotSame(answered, again);
        assertTrue(shadowOf(again).getLastRecognizerIntent() != null);

        // The sleep phrase ends the loop: no recognizer is created within 6000 ms, the status
        // shows sleep mode, and an acknowledgement is spoken.
        shadowOf(again).triggerOnResults(Overlay.results("tamam mergen"));
        Overlay.idle(6000);
        assertSame(again, Overlay.recognizer());
        assertEquals("Uyku modu. Başlatmak için dokunun.", overlay.status());
        assertTrue(Overlay.spoken().contains("Anlaşıldı, dinlemeyi durduruyorum. İhtiyacınız olduğunda dokunabilirsiniz."));

        // From sleep, a tap starts listening with a new recognizer; a second tap while listening
        // returns to sleep, and no recognizer appears within 3000 ms.
        overlay.tap();
        SpeechRecognizer tapped = Overlay.recognizer();
        assertNotSame(again, tapped);
        overlay.tap();
        assertEquals("Uyku modu. Başlatmak için dokunun.", overlay.status());
        Overlay.idle(3000);
        assertSame(tapped, Overlay.recognizer());

        overlay.say("yarın hava nasıl");
        Overlay.await(() -> overlay.transcript().contains("Sorunuzu aldım: yarın"));
        SpeechRecognizer speaking = Overlay.recognizer();
        // Destroying the service after an answer must leave no restart pending: the recognizer
        // stays the same after idling.
        Overlay.stopAll();
        Overlay.idle(3000);
        assertSame(speaking, Overlay.recognizer());
    }

    @Test
    public void audioRepliesPlayOneAtATimeAndAreReleased() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every created MediaPlayer is recorded, and every source gets a 2000 ms duration and a
        // 500 ms preparation delay.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 500));
        // Each reply comes with audio and is held until both questions have arrived.
        CountDownLatch both = new CountDownLatch(2);
        // A hand-built server with a cached thread pool, so both requests can block at once; the
        // latch releases them together so that both audio replies arrive close together.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 3010), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/mergen/assistant/chat", exchange -> {
            both.countDown();
            try {
                both.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Each reply carries both text and an audio path.
            byte[] body = "{\"reply\":\"Yanıt\",\"audio_url\":\"/ses.mp3\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        // Both questions are asked before any answer; await waits until splitting on the reply
        // marker gives 3 parts, which means two replies.
        Overlay overlay = Overlay.start().say("birinci soru").say("ikinci soru");
        Overlay.await(() -> overlay.transcript().split("🤖 Mergen: Yanıt", -1).length == 3);
        // After the 500 ms preparation, at most one player is active: the first is already
        // released (END) and the second is playing, and nothing goes to text-to-speech when audio
        // is present.
        Overlay.idle(500);
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
        assertEquals(List.of(), Overlay.spoken());

        Overlay.stopAll();
        // Destroying the service also releases the player that is still playing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }

    @Test
    public void draggingMovesBubbleAndSnapsToNearerEdge() {
        Overlay overlay = Overlay.start();
        DisplayMetrics dm = Overlay.app.getResources().getDisplayMetrics();
        // The bubble's 64 dp size in pixels, used with the 16 px edge margin in the snap
        // positions.
        int bubble = (int) (64 * dm.density);

        overlay.touch(MotionEvent.ACTION_DOWN, 10, 10);
        // Moves are relative to the down point: a move of (60, 40) shifts the window from (24,
        // 220) to (84, 260).
        overlay.touch(MotionEvent.ACTION_MOVE, 70, 50);
        assertEquals(24 + 60, overlay.windowParams().x);
        assertEquals(220 + 40, overlay.windowParams().y);
        overlay.touch(MotionEvent.ACTION_MOVE, dm.widthPixels, 50);
        // Released at the right edge, the bubble snaps right with a 16 px margin, x = width −
        // bubble − 16, and keeps y = 260.
        overlay.touch(MotionEvent.ACTION_UP, dm.widthPixels, 50);
        assertEquals(dm.widthPixels - bubble - 16, overlay.windowParams().x);
        assertEquals(260, overlay.windowParams().y);

        overlay.touch(MotionEvent.ACTION_DOWN, 300, 300);
        // A move of half the screen width to the left puts the bubble's centre left of the middle,
        // so it snaps to x = 16.
        overlay.touch(MotionEvent.ACTION_MOVE, 300 - dm.widthPixels / 2, 300);
        overlay.touch(MotionEvent.ACTION_UP, 300 - dm.widthPixels / 2, 300);
        assertEquals(16, overlay.windowParams().x);
    }

    @Test
    public void recognizerErrorsReportNoMatchAndUsePartialTextOnce() {
        Overlay overlay = Overlay.start();
        overlay.tap();
        // A tap starts listening, and ERROR_NO_MATCH shows a retry message.
        shadowOf(Overlay.recognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        Overlay.idle(0);
        assertEquals("Ses algılanamadı, tekrar deneyin.", overlay.status());

        overlay.tap();
        overlay.tap();
        // A partial result followed by two network errors: the partial text is used once as the
        // user's phrase, so exactly one ACTION_VIEW starts and a second check finds nothing.
        shadowOf(Overlay.recognizer()).triggerOnPartialResults(Overlay.results("annemi ara"));
        shadowOf(Overlay.recognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        shadowOf(Overlay.recognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        Overlay.idle(0);
        assertEquals("annemi ara\n\n👤 Siz: annemi ara", overlay.transcript());
        assertEquals(Intent.ACTION_VIEW, shadowOf(Overlay.app).getNextStartedActivity().getAction());
        assertEquals(null, shadowOf(Overlay.app).getNextStartedActivity());
    }

    @Test
    public void listeningNeedsMicrophonePermissionAndNoCall() {
        Overlay overlay = Overlay.start();
        // The microphone permission is revoked after start; a tap then opens the main activity
        // instead of creating a recognizer, and that activity asks for RECORD_AUDIO.
        shadowOf(Overlay.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        SpeechRecognizer idle = Overlay.recognizer();
        overlay.tap();
        Intent opened = shadowOf(Overlay.app).getNextStartedActivity();
        assertEquals(MergenMainActivity.class.getName(), opened.getComponent().getClassName());
        assertSame(idle, Overlay.recognizer());
        MergenMainActivity activity = Robolectric.buildActivity(MergenMainActivity.class, opened).setup().get();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(Overlay.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ((AudioManager) Overlay.app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        overlay.tap();
        overlay.tap();
        assertEquals("⚠️ Aktif telefon görüşmesi var, mikrofon meşgul.", overlay.status());
        assertSame(idle, Overlay.recognizer());
    }
}
