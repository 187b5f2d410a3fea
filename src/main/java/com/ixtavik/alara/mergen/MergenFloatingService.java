/*
 * Runs a foreground service that shows a Turkish voice assistant as a draggable floating bubble,
 * with a HUD card that can replace the bubble in the same overlay window. Tapping the bubble
 * toggles continuous conversation. Each partial or final transcript from the speech recognizer is
 * first matched against local phone commands (navigation, accessibility clicks and scrolls,
 * settings screens, app launch, calls); anything unmatched is posted as JSON to a chat endpoint,
 * and the reply plays from a returned audio URL or through local TTS. When speaking ends in
 * continuous mode, listening restarts. A MediaProjection screenshot, taken with consent data
 * stored statically by setScreenCaptureData, is attached to the next request only, and UI changes
 * reach the main thread through mainHandler while network, capture and app-cache work run on a
 * cached thread pool.
 */
package com.ixtavik.alara.mergen;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * A started service that cannot be bound. Its overlay window and conversation state live in
 * instance fields, while the running flag and the capture consent are static, so they are shared
 * by every instance in the process.
 */
public class MergenFloatingService extends Service {
    /**
     * onStartCommand checks only the stop action; any other action, including this start action,
     * leaves the service running and returns START_STICKY.
     */
    public static final String ACTION_START_OVERLAY = "com.ixtavik.alara.mergen.START_OVERLAY";
    public static final String ACTION_STOP_OVERLAY = "com.ixtavik.alara.mergen.STOP_OVERLAY";
    private static final String CHANNEL_ID = "mergen_floating_assistant_channel";
    /**
     * Every startForeground call uses this same id, so re-promoting the service in
     * captureCurrentScreen updates the existing notification rather than adding a second one.
     */
    private static final int NOTIF_ID = 8841;
    
    // Overlay WindowManager
    private WindowManager windowManager;
    /**
     * The one window handed to WindowManager. It holds both the bubble and the HUD card, and
     * switching modes toggles their visibility and resizes this window through windowParams.
     */
    private FrameLayout overlayContainer;
    
    // Floating Bubble
    private FrameLayout bubbleView;
    private ImageView logoImage;
    /**
     * Ring behind the logo. idlePulseAnim animates it when idle, onRmsChanged scales it by
     * microphone loudness while listening, and setVisualState restyles it.
     */
    private View pulseRing;
    
    // Dashboard HUD Card
    private LinearLayout hudCardView;
    private TextView statusLabel;
    private ScrollView dictationScrollView;
    private TextView dictationTextView;
    private Button micToggleButton;
    private Button screenCaptureButton;
    private Button sendQueryButton;
    
    // Drag variables
    private float initialTouchX, initialTouchY;
    /**
     * Window position and raw touch point recorded on ACTION_DOWN. Each ACTION_MOVE offsets the
     * window from these values instead of from the previous move, so the window follows the
     * finger's total displacement.
     */
    private int initialX, initialY;
    /**
     * Time of ACTION_DOWN. ACTION_UP uses it to tell a tap (under 300 ms) from a drag.
     */
    private long touchStartTime = 0;
    
    // Dictation state
    private SpeechRecognizer speechRecognizer;
    /**
     * Rebuilt together with the recognizer in initSpeechRecognizer and passed to every
     * startListening call.
     */
    private Intent speechIntent;
    /**
     * True from startListening until onResults, onError or stopListening. It gates the loudness
     * scaling, the recognizer stop call and the bubble tap toggle.
     */
    private boolean isListening = false;
    /**
     * Set by a bubble tap. Cleared by a second tap, a sleep phrase or onDestroy. While it is set,
     * onAssistantFinishedSpeaking starts listening again after each reply.
     */
    private boolean isContinuousConversationMode = false;
    /**
     * While true, handleLocalPhoneIntent checks yes and no phrases before any other command group.
     */
    private boolean isAwaitingConfirmation = false;
    /**
     * Work to run on a spoken yes. It is cleared once posted or cancelled, so a single
     * confirmation runs it at most once.
     */
    private Runnable pendingConfirmedAction = null;

    private String pendingConfirmedDesc = "";
    private TextToSpeech tts;
    private MediaPlayer mediaPlayer = null;
    /**
     * Per-turn guard. It is set once a partial or final text has been acted on, so later
     * onResults, onError or onPartialResults calls from the same session do nothing.
     * startListening resets it.
     */
    private boolean commandExecutedForCurrentTurn = false;
    /**
     * Latest non-empty trimmed partial transcript. onResults falls back to it when the bundle has
     * no match, and onError executes it as the command instead of reporting the error.
     */
    private String lastPartialText = "";
    /**
     * Layout params shared by bubble and HUD modes. Drag, snapToEdge, expandToHud and
     * collapseToBubble all mutate this one object and then call updateViewLayout.
     */
    private WindowManager.LayoutParams windowParams;
    /**
     * Lets expandToHud and collapseToBubble return at once when the window is already in the
     * target mode, so repeated calls change nothing.
     */
    private boolean isHudExpanded = false;

    /**
     * Maps lowercased, trimmed app labels to package names. preloadInstalledAppsCache fills it on
     * an executor thread while launchAppByName may read it on the main thread; the concurrent map
     * allows that overlap.
     */
    private final java.util.Map<String, String> appLabelToPackageCache = new ConcurrentHashMap<>();

    /**
     * Stays null if construction throws in onCreate. playToneAndVibrate and onDestroy both check
     * for null.
     */
    private ToneGenerator toneGen;

    // Background executors
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Recognizer callbacks, executor tasks, player listeners and delayed restarts all post their
     * view and state changes through this handler onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Running flag reported by isRunning()
    private static boolean isServiceRunning = false;
    
    // Last captured screenshot as Base64 JPEG
    private String capturedScreenBase64 = null;

    // Screen capture permission result
    private static int projectionResultCode = 0;
    /**
     * Read by captureCurrentScreen, which treats null as no consent yet. On Android 14 and later
     * it is cleared after each projection is obtained.
     */
    private static Intent projectionIntentData = null;

    /**
     * Stores the MediaProjection consent from outside the service. The service reads it later and
     * passes getMediaProjection a clone of the stored intent.
     */
    public static void setScreenCaptureData(int resultCode, Intent data) {
        projectionResultCode = resultCode;
        projectionIntentData = data;
    }

    /**
     * Reads the static flag set in onCreate and cleared in onDestroy. Because the flag is static,
     * it describes the service within this process.
     */
    public static boolean isRunning() {
        return isServiceRunning;
    }

    /**
     * Returns null, so the service is driven only by start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the overlay-permission check, so the flag is true even for an instance that
        // stops itself just below. onDestroy clears it again.
        isServiceRunning = true;

        createNotificationChannel();
        // The service promotes itself before any other work. The type argument is passed from
        // Android 10; special use is added from Android 14; older releases use the untyped call.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIF_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIF_ID, createNotification());
            }
        } catch (Throwable t) {
            // If the multi-type call throws, this retries with the data sync type alone, or
            // untyped below Android 10. A second failure is swallowed and creation continues.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIF_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else {
                    startForeground(NOTIF_ID, createNotification());
                }
            } catch (Throwable ignored) {}
        }

        // Without overlay permission the service stops and returns before touching WindowManager,
        // so no views, recognizer or TTS exist. onDestroy checks each of those fields for null.
        if (!Settings.canDrawOverlays(this)) {
            Log.e("MergenFloatingService", "SYSTEM_ALERT_WINDOW izni verilmemiş.");
            stopSelf();
            return;
        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        
        // Initialize ToneGenerator
        try {
            // Volume 65 on ToneGenerator's 0–100 scale. A construction failure leaves toneGen null
            // and is ignored.
            toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 65);
        } catch (Throwable e) {}

        // TTS and the recognizer are created before the views. The app-label cache load starts
        // last and runs on the executor, so it does not hold up the overlay.
        initTts();
        initSpeechRecognizer();
        buildOverlayViews();
        
        // Cache installed app labels for fast app launching
        preloadInstalledAppsCache();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Mergen Kayan Asistan",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Mergen ekran üstü canlı dikte ve asistan servisi");
            channel.setShowBadge(false);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }

    private Notification createNotification() {
        Intent appIntent = new Intent(this, MergenMainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 and later.
        // FLAG_UPDATE_CURRENT refreshes the same PendingIntent on each of the repeated
        // createNotification calls.
        PendingIntent pi = PendingIntent.getActivity(this, 0, appIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder;
        // Android 8 and later need a channel id for the notification to show; older releases use
        // the channel-less constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        return builder.setContentTitle("Mergen Ekran Asistanı Aktif")
                .setContentText("Kayan Mergen butonuna dokunarak dikteyi başlatabilirsiniz.")
                .setSmallIcon(R.drawable.ic_mergen_launcher)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    private void initTts() {
        // The Turkish locale is applied inside the init callback, and only when the engine reports
        // success.
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                tts.setLanguage(new Locale("tr", "TR"));
            }
        });
    }

    private void initSpeechRecognizer() {
        try {
            // Any previous recognizer is destroyed first. startListening calls this method at the
            // start of every turn, so each turn begins with a fresh instance.
            if (speechRecognizer != null) {
                try {
                    speechRecognizer.destroy();
                } catch (Exception ignored) {}
                speechRecognizer = null;
            }

            // When no recognition service exists, speechRecognizer stays null and startListening
            // shows the missing-engine message instead of starting.
            if (SpeechRecognizer.isRecognitionAvailable(this)) {
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "tr-TR");
                speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "tr-TR");
                speechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                // Three hypotheses are requested, but onResults and onPartialResults read only the
                // first.
                speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
                speechIntent.putExtra("calling_package", getPackageName());
                
                // Aggressive low-latency voice silence rules
                speechIntent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 500L);
                speechIntent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 400L);
                speechIntent.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 700L);

                // Each callback posts its work to mainHandler before touching views or turn flags.
                // The exception is onRmsChanged, which sets pulseRing properties directly.
                speechRecognizer.setRecognitionListener(new RecognitionListener() {
                    @Override
                    public void onReadyForSpeech(Bundle params) {
                        // The start beep and vibration mark the moment the recognizer is ready to
                        // hear, not the earlier tap.
                        mainHandler.post(() -> {
                            playToneAndVibrate(true);
                            updateStatus("🎤 Dinleniyor... Konuşun...", "#06b6d4");
                        });
                    }

                    @Override
                    public void onBeginningOfSpeech() {
                        mainHandler.post(() -> updateStatus("🎙️ Ses algılanıyor...", "#10b981"));
                    }

                    @Override
                    public void onRmsChanged(float rmsdB) {
                        if (pulseRing != null && isListening) {
                            // Loudness is clamped at 0 and then divided by 8, with a cap of 0.35.
                            // For example, 2 dB gives 0.25 and a ring scale of 1.15, while 4 dB or
                            // more hits the cap and gives a scale of 1.25.
                            float rmsFactor = Math.min(Math.max(rmsdB, 0) / 8.0f, 0.35f);
                            float targetScale = 0.9f + rmsFactor;
                            pulseRing.setScaleX(targetScale);
                            pulseRing.setScaleY(targetScale);
                            // Alpha is 0.7 plus loudness/20, with the extra capped at 0.3. So 4 dB
                            // gives 0.9, and 6 dB or more gives full opacity.
                            pulseRing.setAlpha(0.7f + Math.min(Math.max(rmsdB, 0) / 20.0f, 0.3f));
                        }
                    }

                    @Override
                    public void onBufferReceived(byte[] buffer) {}

                    @Override
                    public void onEndOfSpeech() {
                        mainHandler.post(() -> updateStatus("⏳ İşleniyor...", "#f59e0b"));
                    }

                    @Override
                    public void onError(int error) {
                        // The listening UI is reset first. If a command already ran this turn,
                        // nothing further happens.
                        mainHandler.post(() -> {
                            isListening = false;
                            updateMicUi(false);

                            if (commandExecutedForCurrentTurn) return;

                            // A partial heard before the error is treated as the final text and
                            // routed as onResults would route it. For example, a partial 'hava
                            // nasıl' followed by ERROR_SPEECH_TIMEOUT is appended and sent to the
                            // server, because no local command matches it.
                            if (!lastPartialText.isEmpty()) {
                                String fallbackText = lastPartialText;
                                lastPartialText = "";
                                commandExecutedForCurrentTurn = true;
                                appendDictationText(fallbackText, true);
                                if (!handleLocalPhoneIntent(fallbackText)) {
                                    sendPromptToServer(fallbackText);
                                }
                                return;
                            }

                            // Reached only when there is no partial text. No-match and speech
                            // timeout get a neutral retry message; any other error code is shown
                            // as a number.
                            if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                                updateStatus("Ses algılanamadı, tekrar deneyin.", "#94a3b8");
                            } else {
                                updateStatus("Mikrofon hatası: Kod " + error, "#ef4444");
                            }
                        });
                    }

                    @Override
                    public void onResults(Bundle results) {
                        mainHandler.post(() -> {
                            isListening = false;
                            updateMicUi(false);

                            // Same per-turn guard as onError, so a final result that follows a
                            // fast partial execution is dropped.
                            if (commandExecutedForCurrentTurn) return;

                            ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                            // The first hypothesis wins. If the bundle has no matches, the last
                            // partial is used instead, so a turn that produced partials but an
                            // empty final list still executes.
                            String text = (matches != null && !matches.isEmpty()) ? matches.get(0) : lastPartialText;

                            // Blank text ends the turn silently, with the UI already reset above.
                            if (text != null && !text.trim().isEmpty()) {
                                // The guard flag is set and the partial cleared before routing, so
                                // any further callback for this session is ignored.
                                commandExecutedForCurrentTurn = true;
                                lastPartialText = "";
                                playToneAndVibrate(false);
                                // The user's line is appended before routing, so it sits above any
                                // reply that the local handler or the server adds.
                                appendDictationText(text, true);
                                
                                // 1. Check if it is a local Phone Operations task first
                                if (!handleLocalPhoneIntent(text)) {
                                    // 2. Otherwise forward to Server backend Alara AI
                                    sendPromptToServer(text);
                                }
                            }
                        });
                    }

                    @Override
                    public void onPartialResults(Bundle partialResults) {
                        mainHandler.post(() -> {
                            // Partials arriving after a command already ran this turn are dropped,
                            // so they cannot overwrite the transcript view.
                            if (commandExecutedForCurrentTurn) return;

                            ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                            if (matches != null && !matches.isEmpty()) {
                                String partialText = matches.get(0);
                                if (partialText != null && !partialText.trim().isEmpty()) {
                                    // Stored trimmed for the onResults and onError fallbacks, then
                                    // shown as live text.
                                    lastPartialText = partialText.trim();
                                    // This replaces the whole transcript view with the partial,
                                    // not just its last line; later appends read and extend that
                                    // replaced text.
                                    setLiveDictationText(lastPartialText);
                                    
                                    // Fast path for a partial that ends in a command phrase. For
                                    // example, the partial 'hesap makinesini aç' ends with ' aç',
                                    // so the app launches and listening stops without waiting for
                                    // the final result.
                                    if (tryFastPartialExecution(lastPartialText)) {
                                        commandExecutedForCurrentTurn = true;
                                        lastPartialText = "";
                                        playToneAndVibrate(false);
                                        // Stopping here ends the session. The guard flag set just
                                        // above turns any trailing onResults or onError into a
                                        // no-op.
                                        stopListening();
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onEvent(int eventType, Bundle params) {}
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateStatus(String msg, String hexColor) {
        // Checks for null so it can run when the views were never built, for example after
        // onCreate returned early. hexColor must be in a form Color.parseColor accepts, or the
        // call throws.
        if (statusLabel != null) {
            statusLabel.setText(msg);
            statusLabel.setTextColor(Color.parseColor(hexColor));
        }
    }

    private void setLiveDictationText(String text) {
        // Same null check as updateStatus. Any text already in the view is replaced, not appended
        // to.
        if (dictationTextView != null) {
            dictationTextView.setText(text);
            scrollToBottom();
        }
    }

    private void appendDictationText(String text, boolean isUser) {
        if (dictationTextView != null) {
            String current = dictationTextView.getText().toString();
            // The placeholder set in buildHudCard is replaced by the first entry rather than kept
            // above it. Later entries are separated by a blank line, so a reply after 'Siz: saat
            // kaç' becomes that line, '\n\n', then the Mergen-prefixed answer.
            if (current.equals("🎤 Konuşun, canlı dikte buraya yazılacak...")) {
                dictationTextView.setText((isUser ? "👤 Siz: " : "🤖 Mergen: ") + text);
            } else if (!current.isEmpty()) {
                dictationTextView.setText(current + "\n\n" + (isUser ? "👤 Siz: " : "🤖 Mergen: ") + text);
            } else {
                // An empty view starts the text with no separator.
                dictationTextView.setText((isUser ? "👤 Siz: " : "🤖 Mergen: ") + text);
            }
            scrollToBottom();
        }
    }

    private void scrollToBottom() {
        if (dictationScrollView != null) {
            // Posted so the scroll runs after the new text is laid out; scrolling at once would
            // use the old content height.
            dictationScrollView.post(() -> dictationScrollView.fullScroll(ScrollView.FOCUS_DOWN));
        }
    }

    private void buildOverlayViews() {
        // TYPE_APPLICATION_OVERLAY is the overlay type required from Android 8; TYPE_PHONE is used
        // on older releases.
        int overlayType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        DisplayMetrics dm = getResources().getDisplayMetrics();

        // 1. Bubble Setup (64x64dp)
        int bubbleSize = (int) (64 * dm.density);
        // The window starts bubble-sized and not focusable, so key input and the back key keep
        // going to the app underneath.
        windowParams = new WindowManager.LayoutParams(
                bubbleSize,
                bubbleSize,
                overlayType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT
        );
        // With TOP|START gravity, x and y are offsets from the top-start corner; drag and snap
        // math work in those offsets. The bubble starts at (24, 220) px.
        windowParams.gravity = Gravity.TOP | Gravity.START;
        windowParams.x = 24;
        windowParams.y = 220;

        overlayContainer = new FrameLayout(this);
        // Clipping is off on the container and the bubble so the pulse ring and setVisualState's
        // bubble scaling can draw beyond the child bounds, within the window.
        overlayContainer.setClipChildren(false);
        overlayContainer.setClipToPadding(false);

        bubbleView = new FrameLayout(this);
        FrameLayout.LayoutParams bubbleLp = new FrameLayout.LayoutParams(bubbleSize, bubbleSize);
        bubbleView.setLayoutParams(bubbleLp);
        bubbleView.setClipChildren(false);
        bubbleView.setClipToOutline(false);
        bubbleView.setBackgroundColor(Color.TRANSPARENT);

        // Pulse Ring rendered as a semi-transparent cyan expanding backdrop ring
        pulseRing = new View(this);
        GradientDrawable ringDrawable = new GradientDrawable();
        ringDrawable.setShape(GradientDrawable.OVAL);
        ringDrawable.setColor(Color.parseColor("#2006B6D4")); // Transparent cyan
        ringDrawable.setStroke((int) (2 * dm.density), Color.parseColor("#38BDF8"));
        pulseRing.setBackground(ringDrawable);
        
        // Center pulse properly inside the 64dp button window
        int ringSize = (int) (56 * dm.density);
        // A 56 dp ring centred in the 64 dp bubble leaves 4 dp on every side.
        FrameLayout.LayoutParams ringLp = new FrameLayout.LayoutParams(ringSize, ringSize);
        ringLp.gravity = Gravity.CENTER;
        bubbleView.addView(pulseRing, ringLp);

        // Bubble logo icon with launcher icon fallback
        logoImage = new ImageView(this);
        // If setting the floating foreground drawable throws, the launcher icon is tried next,
        // then a plain cyan background.
        try {
            logoImage.setImageResource(R.drawable.ic_mergen_floating_fg);
        } catch (Throwable e) {
            try {
                logoImage.setImageResource(R.drawable.ic_mergen_launcher);
            } catch (Throwable ignored) {
                logoImage.setBackgroundColor(Color.parseColor("#06b6d4"));
            }
        }
        // 7 dp of padding on each side draws the logo within the central 50 dp of the 64 dp
        // bubble.
        int pad = (int) (7 * dm.density);
        logoImage.setPadding(pad, pad, pad, pad);
        
        FrameLayout.LayoutParams imgLp = new FrameLayout.LayoutParams(bubbleSize, bubbleSize);
        imgLp.gravity = Gravity.CENTER;
        bubbleView.addView(logoImage, imgLp);

        // Breathing pulse animation for standby state
        idlePulseAnim = ObjectAnimator.ofPropertyValuesHolder(pulseRing,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.75f, 1.0f, 0.75f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.75f, 1.0f, 0.75f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0.4f, 0.95f, 0.4f));
        // One scale-and-alpha breath takes 1.9 s. It repeats until setVisualState pauses it or
        // onDestroy cancels it.
        idlePulseAnim.setDuration(1900);
        idlePulseAnim.setRepeatCount(ObjectAnimator.INFINITE);
        idlePulseAnim.start();

        // 2. HUD Card Setup
        hudCardView = buildHudCard(dm);
        // The card is built now but hidden. Switching modes later changes only visibility and
        // window size.
        hudCardView.setVisibility(View.GONE);

        // Assemble
        overlayContainer.addView(bubbleView);
        // Both children sit at the container's top-left; only one is visible at a time.
        overlayContainer.addView(hudCardView);

        // Touch handling is attached only to the bubble, so the window cannot be dragged while the
        // HUD card is showing.
        bubbleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = windowParams.x;
                        initialY = windowParams.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        touchStartTime = System.currentTimeMillis();
                        return true;

                    case MotionEvent.ACTION_UP:
                        // A tap needs under 300 ms and under 15 px on both axes. A 120 ms touch
                        // that moves 6 px toggles listening; a 500 ms press with no movement is
                        // treated as a drag and only snaps.
                        long duration = System.currentTimeMillis() - touchStartTime;
                        float diffX = Math.abs(event.getRawX() - initialTouchX);
                        float diffY = Math.abs(event.getRawY() - initialTouchY);
                        
                        if (duration < 300 && diffX < 15 && diffY < 15) {
                            handleBubbleClick();
                        } else {
                            snapToEdge(dm);
                        }
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // Raw screen coordinates are used because the window moves under the
                        // finger, which would shift view-relative coordinates.
                        windowParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                        windowParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                        try {
                            // Failures are ignored, for example when the window has already been
                            // removed.
                            windowManager.updateViewLayout(overlayContainer, windowParams);
                        } catch (Exception ignored) {}
                        return true;
                }
                return false;
            }
        });

        try {
            // If adding the window fails, a toast asks for the overlay permission and the service
            // stops itself.
            windowManager.addView(overlayContainer, windowParams);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Üstte gösterme izni gerekli!", Toast.LENGTH_LONG).show();
            stopSelf();
        }
    }

    /**
     * Shrinks the bubble for 100 ms, then in the end action springs it back over 150 ms and
     * toggles continuous conversation. The toggle therefore happens after the shrink, not at the
     * moment of the touch.
     */
    private void handleBubbleClick() {
        // Crisp mechanical toggle click animation
        bubbleView.animate()
                .scaleX(0.85f).scaleY(0.85f).setDuration(100)
                .withEndAction(() -> {
                    bubbleView.animate()
                            .scaleX(1.0f).scaleY(1.0f)
                            .setInterpolator(new DecelerateInterpolator())
                            .setDuration(150)
                            .start();

                    // The else branch also covers continuous mode between turns, such as while a
                    // reply plays. A tap then ends the mode, so onAssistantFinishedSpeaking will
                    // not restart listening.
                    if (!isListening && !isContinuousConversationMode) {
                        // State: Idle/Sleeping -> Start Continuous Conversation Mode
                        isContinuousConversationMode = true;
                        startListening();
                    } else {
                        // State: Actively Listening or Continuous Mode -> Stop
                        isContinuousConversationMode = false;
                        stopListening();
                        updateStatus("Uyku modu. Başlatmak için dokunun.", "#94a3b8");
                    }
                })
                .start();
    }

    /**
     * Chains three steps, each starting in the end action of the one before: shrink, spring back,
     * then expandToHud.
     */
    private void animateBubbleClick() {
        // Click animation that expands the bubble into the HUD card (currently unused)
        bubbleView.animate()
                .scaleX(0.86f).scaleY(0.86f).setDuration(110)
                .withEndAction(() -> {
                    bubbleView.animate()
                            .scaleX(1.0f).scaleY(1.0f)
                            .setInterpolator(new DecelerateInterpolator())
                            .setDuration(180)
                            .withEndAction(this::expandToHud)
                            .start();
                })
                .start();
    }

    /**
     * Moves the window to whichever side edge is nearer the bubble's centre, keeping a 16 px
     * margin. With a 1080 px screen, a 168 px bubble and x=700, the centre is 784, which is past
     * 540, so x becomes 1080−168−16=896.
     */
    private void snapToEdge(DisplayMetrics dm) {
        int screenWidth = dm.widthPixels;
        int centerX = windowParams.x + bubbleView.getWidth() / 2;
        int targetX = (centerX > screenWidth / 2) ? (screenWidth - bubbleView.getWidth() - 16) : 16;
        windowParams.x = targetX;
        try {
            windowManager.updateViewLayout(overlayContainer, windowParams);
        } catch (Exception ignored) {}
    }

    private LinearLayout buildHudCard(DisplayMetrics dm) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        
        // The card is 350 dp wide, capped at 92% of the screen. At density 3 on a 1080 px screen,
        // that is min(1050, 993) = 993 px.
        int cardW = Math.min((int) (350 * dm.density), (int) (dm.widthPixels * 0.92f));
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(cardW, LinearLayout.LayoutParams.WRAP_CONTENT);
        card.setLayoutParams(cardLp);

        // Outer aesthetic styling
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.parseColor("#F0070B14")); // Semi-transparent dark slate
        cardBg.setCornerRadius(20 * dm.density);
        cardBg.setStroke((int) (1.5f * dm.density), Color.parseColor("#06b6d4"));
        card.setBackground(cardBg);

        int p16 = (int) (16 * dm.density);
        int p8 = (int) (8 * dm.density);
        card.setPadding(p16, p16, p16, p16);

        // Header layout
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        ImageView miniLogo = new ImageView(this);
        miniLogo.setImageResource(R.drawable.ic_mergen_launcher);
        int logoS = (int) (26 * dm.density);
        LinearLayout.LayoutParams miniLp = new LinearLayout.LayoutParams(logoS, logoS);
        miniLp.setMarginEnd(p8);
        header.addView(miniLogo, miniLp);

        TextView title = new TextView(this);
        title.setText("MERGEN ASİSTAN");
        title.setTextSize(14);
        title.setTextColor(Color.parseColor("#38bdf8"));
        title.setTypeface(null, Typeface.BOLD);
        // Zero width with weight 1 lets the title take all the header space left over after the
        // logo and the three text buttons.
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        header.addView(title, titleLp);

        // Explicit open main app button
        TextView openAppBtn = new TextView(this);
        openAppBtn.setText("↗️ Aç");
        openAppBtn.setTextColor(Color.parseColor("#94a3b8"));
        openAppBtn.setTextSize(12);
        openAppBtn.setPadding(p8, p8 / 2, p8, p8 / 2);
        openAppBtn.setOnClickListener(v -> {
            Intent intent = new Intent(this, MergenMainActivity.class);
            // NEW_TASK is required to start an activity from a service context; REORDER_TO_FRONT
            // brings an existing instance forward instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            collapseToBubble();
        });
        header.addView(openAppBtn);

        // Minimize button
        TextView minBtn = new TextView(this);
        minBtn.setText(" ➖ ");
        minBtn.setTextColor(Color.parseColor("#38bdf8"));
        minBtn.setTextSize(16);
        minBtn.setOnClickListener(v -> collapseToBubble());
        header.addView(minBtn);

        // Close button
        TextView closeBtn = new TextView(this);
        closeBtn.setText(" ❌ ");
        closeBtn.setTextColor(Color.parseColor("#ef4444"));
        closeBtn.setTextSize(14);
        // stopSelf leads to onDestroy, which removes this window.
        closeBtn.setOnClickListener(v -> stopSelf());
        header.addView(closeBtn);

        card.addView(header);

        // Status Label
        statusLabel = new TextView(this);
        statusLabel.setText("Hazır. Mikrofon butonuna basarak dikte edin.");
        statusLabel.setTextSize(12);
        statusLabel.setTextColor(Color.parseColor("#94a3b8"));
        statusLabel.setPadding(0, p8, 0, p8 / 2);
        card.addView(statusLabel);

        // Live Transcript Scroll Area
        dictationScrollView = new ScrollView(this);
        // The height is fixed at 180 dp; longer transcripts scroll inside it, and scrollToBottom
        // keeps the newest line in view.
        int maxH = (int) (180 * dm.density);
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxH);
        scrollLp.setMargins(0, p8 / 2, 0, p8);
        dictationScrollView.setLayoutParams(scrollLp);
        
        GradientDrawable textBg = new GradientDrawable();
        textBg.setColor(Color.parseColor("#1e1b4b33")); // Faint dark tint
        textBg.setCornerRadius(12 * dm.density);
        textBg.setStroke(1, Color.parseColor("#312e81"));
        dictationScrollView.setBackground(textBg);

        dictationTextView = new TextView(this);
        // appendDictationText compares against this exact text, and the send button checks a
        // substring of it, so a change here must be made there as well.
        dictationTextView.setText("🎤 Konuşun, canlı dikte buraya yazılacak...");
        dictationTextView.setTextSize(13);
        dictationTextView.setTextColor(Color.WHITE);
        // Adds 1.2 px of extra spacing and multiplies line height by 1.2.
        dictationTextView.setLineSpacing(1.2f, 1.2f);
        dictationTextView.setPadding(p16, p16, p16, p16);
        dictationScrollView.addView(dictationTextView);
        card.addView(dictationScrollView);

        // Action Bar
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER);

        micToggleButton = new Button(this);
        micToggleButton.setText("🎙️ Dikte");
        micToggleButton.setTextSize(12);
        micToggleButton.setTextColor(Color.WHITE);
        styleButton(micToggleButton, "#0284c7");
        // Toggles listening for one turn only. Unlike a bubble tap, it leaves continuous
        // conversation mode unchanged.
        micToggleButton.setOnClickListener(v -> toggleListening());
        
        // The three action buttons share the row equally by weight and are 40 dp tall.
        LinearLayout.LayoutParams micLp = new LinearLayout.LayoutParams(0, (int) (40 * dm.density), 1.0f);
        micLp.setMarginEnd(p8 / 2);
        actions.addView(micToggleButton, micLp);

        screenCaptureButton = new Button(this);
        screenCaptureButton.setText("👁️ Ekranı Oku");
        screenCaptureButton.setTextSize(12);
        screenCaptureButton.setTextColor(Color.WHITE);
        styleButton(screenCaptureButton, "#4338ca");
        screenCaptureButton.setOnClickListener(v -> captureCurrentScreen());
        
        LinearLayout.LayoutParams screenLp = new LinearLayout.LayoutParams(0, (int) (40 * dm.density), 1.0f);
        screenLp.setMarginEnd(p8 / 2);
        actions.addView(screenCaptureButton, screenLp);

        sendQueryButton = new Button(this);
        sendQueryButton.setText("🚀 Gönder");
        sendQueryButton.setTextSize(12);
        sendQueryButton.setTextColor(Color.WHITE);
        styleButton(sendQueryButton, "#059669");
        sendQueryButton.setOnClickListener(v -> {
            String text = dictationTextView.getText().toString();
            // Sends the whole transcript, including the speaker prefixes of earlier lines, not
            // just the last utterance. The placeholder is recognised by a substring of its text.
            if (!text.isEmpty() && !text.contains("canlı dikte buraya")) {
                sendPromptToServer(text);
            } else {
                Toast.makeText(this, "Önce bir şey konuşun veya dikte edin.", Toast.LENGTH_SHORT).show();
            }
        });
        
        LinearLayout.LayoutParams sendLp = new LinearLayout.LayoutParams(0, (int) (40 * dm.density), 1.0f);
        actions.addView(sendQueryButton, sendLp);

        card.addView(actions);

        return card;
    }

    /**
     * Each call replaces the background with a new rounded drawable; updateMicUi calls it on every
     * change of mic state.
     */
    private void styleButton(Button btn, String hexBg) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor(hexBg));
        bg.setCornerRadius(10 * getResources().getDisplayMetrics().density);
        btn.setBackground(bg);
        btn.setAllCaps(false);
    }

    /**
     * Swaps the bubble for the card inside the same window, widens it, makes it focusable and
     * moves it to a centred position.
     */
    private void expandToHud() {
        if (isHudExpanded) return;
        isHudExpanded = true;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The window uses 94% of the width while the card uses 92%, so the window is slightly
        // wider. On a 1080 px screen at density 3, the window is min(1050, 1015) = 1015 px and the
        // card 993 px.
        int cardW = Math.min((int)(350 * dm.density), (int)(dm.widthPixels * 0.94f));

        // Expanded overlay bounds
        windowParams.width = cardW;
        // The height follows the card's content.
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Focusable card; FLAG_NOT_TOUCH_MODAL lets touches outside the card reach background apps
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        
        // Dynamic center position
        windowParams.x = (dm.widthPixels - cardW) / 2;
        // The window sits one fifth down the screen, but never above 100 px. A 2400 px tall screen
        // gives y=480.
        windowParams.y = Math.max(100, dm.heightPixels / 5);

        // Swap the small bubble for the HUD card
        bubbleView.setVisibility(View.GONE);
        // Visibility is swapped before updateViewLayout, so the resized window lays out the card.
        hudCardView.setVisibility(View.VISIBLE);
        
        try {
            windowManager.updateViewLayout(overlayContainer, windowParams);
        } catch (Exception ignored) {}
        
        updateStatus("Hazır. '🎙️ Dikte' butonuna dokunun.", "#38bdf8");
    }

    /**
     * Reverses expandToHud. It stops listening, restores the 64 dp non-focusable window, snaps it
     * to the nearer side edge and shows the bubble.
     */
    private void collapseToBubble() {
        if (!isHudExpanded) return;
        isHudExpanded = false;

        // Listening stops before the card hides, but continuous conversation mode is left as it
        // was.
        stopListening();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int bubbleSize = (int) (64 * dm.density);

        windowParams.width = bubbleSize;
        windowParams.height = bubbleSize;
        // NOT_FOCUSABLE hands key input back to the app below. These flags replace the whole set,
        // so LAYOUT_IN_SCREEN and hardware acceleration from the initial params are not restored.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        
        // Snap bubble to the nearest screen edge
        snapToEdge(dm);

        // snapToEdge above used the x of the centred card and the bubble's width as last reported.
        hudCardView.setVisibility(View.GONE);
        bubbleView.setVisibility(View.VISIBLE);
        
        try {
            windowManager.updateViewLayout(overlayContainer, windowParams);
        } catch (Exception ignored) {}
    }

    private void toggleListening() {
        if (isListening) {
            stopListening();
        } else {
            startListening();
        }
    }

    /**
     * Checks the microphone permission and call state, stops any reply still playing, resets the
     * turn, rebuilds the recognizer and starts a session. Each failed check returns early with a
     * status message.
     */
    private void startListening() {
        // Without RECORD_AUDIO, the main activity is opened so it can ask for the permission, and
        // nothing starts. Continuous mode, if set, stays set.
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            updateStatus("⚠️ Mikrofon izni gerekiyor. Mergen'i açıp izin verin.", "#f59e0b");
            Toast.makeText(this, "Mikrofon izni gerekli. Lütfen Mergen uygulamasından mikrofon iznini onaylayın.", Toast.LENGTH_LONG).show();
            
            // Auto open main app to request permission by launching MainActivity
            Intent permIntent = new Intent(this, MergenMainActivity.class);
            permIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(permIntent);
            return;
        }

        // Check if telephone call is active to prevent microphone conflicts
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Listening is refused while the audio mode reports a phone or VoIP call.
        if (am != null && (am.getMode() == AudioManager.MODE_IN_CALL || am.getMode() == AudioManager.MODE_IN_COMMUNICATION)) {
            updateStatus("⚠️ Aktif telefon görüşmesi var, mikrofon meşgul.", "#f59e0b");
            Toast.makeText(this, "Telefon görüşmesi aktifken mikrofon kullanılamaz.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Stop any ongoing TTS immediately (barge-in support)
        if (mediaPlayer != null) {
            // Barge-in: a reply still playing is stopped and released, and TTS is silenced, so a
            // new question interrupts the answer.
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception ignored) {}
            mediaPlayer = null;
        }
        if (tts != null) {
            try {
                tts.stop();
            } catch (Exception ignored) {}
        }

        // A new turn starts: the guard flag and partial text are reset, so this turn's callbacks
        // will be acted on.
        commandExecutedForCurrentTurn = false;
        lastPartialText = "";

        // Re-initialize recognizer to avoid a stuck failure state
        initSpeechRecognizer();

        if (speechRecognizer != null) {
            try {
                // isListening and the LISTENING visuals are set before startListening and rolled
                // back if the call throws.
                isListening = true;
                updateMicUi(true);
                updateStatus("🎤 Konuşun, canlı dinleniyor...", "#06b6d4");
                speechRecognizer.startListening(speechIntent);
            } catch (Exception e) {
                isListening = false;
                updateMicUi(false);
                updateStatus("Mikrofon başlatılamadı: " + e.getMessage(), "#ef4444");
            }
        } else {
            // The recognizer is null when recognition is not available on the device.
            updateStatus("⚠️ Ses tanıma motoru bulunamadı. Lütfen Google uygulamasını kontrol edin.", "#ef4444");
            Toast.makeText(this, "Cihazda ses tanıma motoru aktif değil.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The recognizer is asked to stop only while a session is active. The flag and mic UI are
     * reset in every case, so callers such as onDestroy and collapseToBubble need no check of
     * their own.
     */
    private void stopListening() {
        if (speechRecognizer != null && isListening) {
            try {
                speechRecognizer.stopListening();
            } catch (Exception ignored) {}
        }
        isListening = false;
        updateMicUi(false);
    }

    /**
     * Visual modes of the bubble; setVisualState maps each one to ring colour, stroke width and
     * bubble scale.
     */
    private enum AssistantVisualState {
        IDLE,
        LISTENING,
        PROCESSING,
        SPEAKING
    }

    /**
     * Updated synchronously even though the drawing is posted, so updateMicUi and
     * onAssistantFinishedSpeaking compare against the most recently requested state.
     */
    private AssistantVisualState currentVisualState = AssistantVisualState.IDLE;

    /**
     * Records the state at once and posts the drawing to the main thread, so callers on any thread
     * can use it.
     */
    private void setVisualState(AssistantVisualState state) {
        currentVisualState = state;
        mainHandler.post(() -> {
            // Skips drawing when the views were never built.
            if (pulseRing == null || bubbleView == null) return;

            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Each call builds a fresh oval drawable and replaces the ring background with it.
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.OVAL);

            switch (state) {
                case LISTENING:
                    // In the three active states the breathing loop is paused, not cancelled, so
                    // IDLE can resume it.
                    if (idlePulseAnim != null && idlePulseAnim.isRunning()) {
                        idlePulseAnim.pause();
                    }
                    ring.setColor(Color.parseColor("#4406B6D4")); // Stronger semi-transparent cyan
                    ring.setStroke((int)(3.5f * dm.density), Color.parseColor("#06B6D4"));
                    pulseRing.setBackground(ring);
                    pulseRing.setAlpha(1.0f);
                    // While listening, the bubble grows to 1.15×; inside it, the ring follows
                    // loudness through onRmsChanged.
                    bubbleView.animate().scaleX(1.15f).scaleY(1.15f).setDuration(160).start();
                    break;

                case PROCESSING:
                    if (idlePulseAnim != null && idlePulseAnim.isRunning()) {
                        idlePulseAnim.pause();
                    }
                    ring.setColor(Color.parseColor("#44F59E0B")); // Amber glow
                    ring.setStroke((int)(3.5f * dm.density), Color.parseColor("#F59E0B"));
                    pulseRing.setBackground(ring);
                    pulseRing.setAlpha(1.0f);
                    pulseRing.setScaleX(1.0f);
                    pulseRing.setScaleY(1.0f);
                    // rotationBy adds 360 degrees to whatever rotation the bubble already has, so
                    // each entry into PROCESSING spins it one more full turn.
                    bubbleView.animate().scaleX(1.1f).scaleY(1.1f).rotationBy(360).setDuration(450).start();
                    break;

                case SPEAKING:
                    if (idlePulseAnim != null && idlePulseAnim.isRunning()) {
                        idlePulseAnim.pause();
                    }
                    ring.setColor(Color.parseColor("#4410B981")); // Emerald glow
                    ring.setStroke((int)(3.5f * dm.density), Color.parseColor("#10B981"));
                    pulseRing.setBackground(ring);
                    pulseRing.setAlpha(1.0f);
                    pulseRing.setScaleX(1.08f);
                    pulseRing.setScaleY(1.08f);
                    bubbleView.animate().scaleX(1.1f).scaleY(1.1f).setDuration(180).start();
                    break;

                case IDLE:
                default:
                    ring.setColor(Color.parseColor("#2006B6D4")); // Normal semi-transparent cyan
                    ring.setStroke((int)(2 * dm.density), Color.parseColor("#38BDF8"));
                    pulseRing.setBackground(ring);
                    bubbleView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
                    
                    // Resume idle breathing loop
                    if (idlePulseAnim != null) {
                        // A paused loop is resumed; one that was never started or was cancelled is
                        // started again.
                        if (idlePulseAnim.isPaused()) {
                            idlePulseAnim.resume();
                        } else if (!idlePulseAnim.isRunning()) {
                            idlePulseAnim.start();
                        }
                    }
                    break;
            }
        });
    }

    /**
     * Drives both the bubble visuals and the HUD mic button from a single listening flag.
     */
    private void updateMicUi(boolean active) {
        if (active) {
            setVisualState(AssistantVisualState.LISTENING);
        } else {
            // Only LISTENING drops back to IDLE. If a fast command already set SPEAKING through
            // speakMessage, the stopListening that follows leaves SPEAKING in place.
            if (currentVisualState == AssistantVisualState.LISTENING) {
                setVisualState(AssistantVisualState.IDLE);
            }
        }

        // The button label and colour follow the listening state.
        if (micToggleButton != null) {
            if (active) {
                micToggleButton.setText("🛑 Durdur");
                styleButton(micToggleButton, "#dc2626");
            } else {
                micToggleButton.setText("🎙️ Dikte");
                styleButton(micToggleButton, "#0284c7");
            }
        }
    }

    /**
     * Takes one screenshot through MediaProjection on the executor and stores it as Base64 JPEG
     * for the next server request.
     */
    private void captureCurrentScreen() {
        // Check if permission was granted & pass it
        if (projectionIntentData == null) {
            // With no stored consent, the main activity is opened with request_screen_capture=true
            // and no capture is attempted.
            updateStatus("⚠️ Ekran izni gerekiyor. Yönlendiriliyorsunuz...", "#f59e0b");
            Toast.makeText(this, "Ekran yakalama için ana uygulamadan izin vermelisiniz.", Toast.LENGTH_SHORT).show();
            
            Intent permIntent = new Intent(this, MergenMainActivity.class);
            permIntent.putExtra("request_screen_capture", true);
            permIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(permIntent);
            return;
        }

        // Re-declare foreground service types required by the projection API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Re-promotes the service with the media projection type before getMediaProjection,
            // because from Android 14 that call requires a running foreground service of this
            // type.
            int fgsTypes = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    fgsTypes |= ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
                }
                startForeground(NOTIF_ID, createNotification(), fgsTypes);
            } catch (Throwable t) {
                Log.w("MergenFloatingService", "Foreground service update error: " + t.getMessage());
            }
        }

        updateStatus("📸 Ekran görüntüsü alınıyor...", "#8b5cf6");

        // The capture runs on the executor because it sleeps and compresses; only status updates
        // go back to the main thread.
        executor.execute(() -> {
            MediaProjection mp = null;
            android.media.ImageReader reader = null;
            android.hardware.display.VirtualDisplay vd = null;
            try {
                MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                if (mpm == null) {
                    mainHandler.post(() -> updateStatus("MediaProjection servisine erişilemedi.", "#ef4444"));
                    return;
                }

                // getMediaProjection receives a clone, so the stored consent intent is not passed
                // to it directly.
                mp = mpm.getMediaProjection(projectionResultCode, (Intent) projectionIntentData.clone());
                // From Android 14 a consent serves one capture, so the next capture asks again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) projectionIntentData = null;
                if (mp == null) {
                    mainHandler.post(() -> updateStatus("MediaProjection başlatılamadı. İzni yenileyin.", "#ef4444"));
                    return;
                }

                // The capture size is the full display size taken from the service's display
                // metrics.
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int width = dm.widthPixels;
                int height = dm.heightPixels;

                // RGBA_8888 has the same byte order the ARGB_8888 bitmap expects in
                // copyPixelsFromBuffer. Allowing two images lets acquireLatestImage discard an
                // older frame.
                reader = android.media.ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
                // Android 14 refuses a virtual display until a callback is registered.
                mp.registerCallback(new MediaProjection.Callback() {}, mainHandler);
                // AUTO_MIRROR copies the default display's content onto the reader's surface.
                vd = mp.createVirtualDisplay("MergenScreenCap", width, height, dm.densityDpi,
                        android.hardware.display.DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        reader.getSurface(), null, null);

                // Give it tiny sleep to capture frame
                Thread.sleep(350);

                // Takes the newest frame after the wait. When it is null, nothing is stored and no
                // status is posted.
                android.media.Image img = reader.acquireLatestImage();
                if (img != null) {
                    android.media.Image.Plane[] planes = img.getPlanes();
                    java.nio.ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows may be padded past the visible pixels. For example, width 1080,
                    // pixelStride 4 and rowStride 4352 give a padding of 4352−4320 = 32 bytes.
                    int rowPadding = rowStride - pixelStride * width;

                    // The bitmap width includes the padding pixels so copyPixelsFromBuffer reads
                    // whole rows. In the example above, 32/4 adds 8 columns, making the bitmap
                    // 1088 px wide.
                    android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width + rowPadding / pixelStride, height, android.graphics.Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);
                    // The image is closed once its pixels are copied.
                    img.close();

                    // Downscale to at most 800px and compress as JPEG
                    float scale = 800f / Math.max(bitmap.getWidth(), bitmap.getHeight());
                    // The longer side is scaled to 800 px. A 1088×2400 bitmap gets scale 0.3333
                    // and becomes 362×800.
                    android.graphics.Bitmap scaled = android.graphics.Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale), true);
                    
                    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                    scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 70, baos);
                    // Quality-70 JPEG, Base64 without line breaks so it fits in a JSON string. The
                    // field holds only the latest capture until sendPromptToServer takes it.
                    capturedScreenBase64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

                    mainHandler.post(() -> {
                        updateStatus("✅ Ekran yakalandı! Soru sorun veya dikte edin.", "#10b981");
                        Toast.makeText(this, "Ekran görüntüsü analize hazır!", Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                mainHandler.post(() -> updateStatus("Ekran yakalama hatası: " + e.getMessage(), "#ef4444"));
            } finally {
                // Release Virtual Display & Projection instantly to free memory & battery limits,
                // also when no frame came or the capture failed
                if (vd != null) vd.release();
                if (reader != null) reader.close();
                if (mp != null) mp.stop();
            }
        });
    }

    /**
     * Sets the PROCESSING visuals, then on the executor posts the query to each endpoint in turn
     * and hands the first 200 reply to playback on the main thread.
     */
    private void sendPromptToServer(String userQuery) {
        setVisualState(AssistantVisualState.PROCESSING);
        updateStatus("⚡ Alara Mergen işliyor...", "#a855f7");

        executor.execute(() -> {
            try {
                // Tried in list order, a remote host first and then a local port on the device.
                // The first HTTP 200 ends the loop.
                String[] candidateUrls = {
                        "https://assistant-api.example/api/mergen/assistant/chat",
                        "http://127.0.0.1:3010/api/mergen/assistant/chat"
                };

                // Construct request JSON
                JSONObject reqJson = new JSONObject();
                reqJson.put("message", userQuery);
                // The millisecond timestamp gives every request a different session id.
                reqJson.put("session_id", "floating_overlay_" + System.currentTimeMillis());
                reqJson.put("platform", "android_floating_overlay");

                // Inject screen image base64 if active
                if (capturedScreenBase64 != null) {
                    // The screenshot goes out with one request only; the field is cleared once it
                    // is in the JSON.
                    reqJson.put("screen_image", capturedScreenBase64);
                    // release context memory
                    capturedScreenBase64 = null;
                }

                // The body is encoded once as UTF-8 and reused for every endpoint attempt.
                byte[] postData = reqJson.toString().getBytes(StandardCharsets.UTF_8);

                HttpURLConnection conn = null;
                boolean succeeded = false;

                for (String endpoint : candidateUrls) {
                    try {
                        URL url = new URL(endpoint);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        conn.setRequestProperty("Accept", "application/json");
                        // Each endpoint gets up to 8 s to connect and 20 s per read before it
                        // counts as failed.
                        conn.setConnectTimeout(8000);
                        conn.setReadTimeout(20000);
                        conn.setDoOutput(true);

                        try (OutputStream os = conn.getOutputStream()) {
                            os.write(postData);
                            os.flush();
                        }

                        // Any status other than 200, or any exception inside this try, moves on to
                        // the next endpoint without recording which one failed.
                        int code = conn.getResponseCode();
                        if (code == 200) {
                            // Successful! Parse response
                            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                            try (InputStream is = conn.getInputStream()) {
                                byte[] buf = new byte[2048];
                                int n;
                                while ((n = is.read(buf)) != -1) {
                                    baos.write(buf, 0, n);
                                }
                            }
                            String respStr = new String(baos.toByteArray(), StandardCharsets.UTF_8);
                            JSONObject respJson = new JSONObject(respStr);

                            // optString with nested fallbacks returns the first key present among
                            // reply, response and text. For example, {"response":"Merhaba"} yields
                            // 'Merhaba'.
                            String answer = respJson.optString("reply", respJson.optString("response", respJson.optString("text", "")));
                            String audioUrl = respJson.optString("audio_url", "");

                            // With no top-level answer, a 'data' object is read instead. If 'data'
                            // is not an object, getJSONObject throws and this endpoint is treated
                            // as failed.
                            if (answer.isEmpty() && respJson.has("data")) {
                                JSONObject dObj = respJson.getJSONObject("data");
                                answer = dObj.optString("reply", "Yanıt alındı.");
                                if (audioUrl.isEmpty()) {
                                    audioUrl = dObj.optString("audio_url", "");
                                }
                            }

                            // A 200 reply never leaves the answer empty; this fixed text fills in
                            // when nothing was found.
                            if (answer.isEmpty()) {
                                answer = "Mergen isteği başarıyla tamamladı.";
                            }

                            String finalAnswer = answer;
                            String finalAudioUrl = audioUrl;

                            // Playback starts on the main thread, and speakMessageWithAudioUrl
                            // moves the visuals from PROCESSING to SPEAKING.
                            mainHandler.post(() -> {
                                updateStatus("✅ Tamamlandı", "#10b981");
                                appendDictationText(finalAnswer, false);
                                speakMessageWithAudioUrl(finalAnswer, finalAudioUrl);
                            });

                            succeeded = true;
                            break;
                        }
                    } catch (Exception ignored) {
                    } finally {
                        // disconnect runs after every attempt, whether it succeeded or not, before
                        // the next URL is tried.
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }

                // When every endpoint fails, the failure is written and also spoken. Speaking sets
                // SPEAKING, so continuous mode resumes listening afterwards.
                if (!succeeded) {
                    mainHandler.post(() -> {
                        updateStatus("Bağlantı kurulamadı.", "#ef4444");
                        appendDictationText("Sunucuya ulaşılamadı. Lütfen internet bağlantısını kontrol edin.", false);
                        speakMessage("Sunucuya ulaşılamadı. Lütfen bağlantınızı kontrol edin.");
                    });
                }
            } catch (Exception e) {
                // The outer catch covers errors raised before the loop, such as building the
                // request JSON.
                mainHandler.post(() -> {
                    updateStatus("Hata: " + e.getMessage(), "#ef4444");
                    speakMessage("İstek işlenirken bir hata oluştu.");
                });
            }
        });
    }

    private void speakMessage(String message) {
        speakMessageWithAudioUrl(message, null);
    }

    /**
     * Plays the server's audio when a URL is given. Otherwise, or if the player fails, it speaks
     * the text with local TTS; every path ends in onAssistantFinishedSpeaking.
     */
    private void speakMessageWithAudioUrl(String message, String audioUrl) {
        // Empty text returns before the state changes, so nothing is spoken and continuous mode is
        // not resumed from here.
        if (message == null || message.isEmpty()) return;
        setVisualState(AssistantVisualState.SPEAKING);
        
        // Any previous player is stopped and released before a new one is created, so only one
        // player exists at a time.
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception ignored) {}
            mediaPlayer = null;
        }

        if (audioUrl != null && !audioUrl.isEmpty()) {
            // Absolute path check
            String fullUrl = audioUrl;
            // Relative paths are joined to the API host with exactly one slash, so 'tts/a.mp3' and
            // '/tts/a.mp3' both become host + '/tts/a.mp3'.
            if (!audioUrl.startsWith("http://") && !audioUrl.startsWith("https://")) {
                fullUrl = "https://assistant-api.example" + (audioUrl.startsWith("/") ? audioUrl : "/" + audioUrl);
            }

            try {
                // USAGE_ASSISTANT with CONTENT_TYPE_SPEECH marks the reply as assistant speech for
                // audio routing.
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioAttributes(
                    new android.media.AudioAttributes.Builder()
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(android.media.AudioAttributes.USAGE_ASSISTANT)
                        .build()
                );
                mediaPlayer.setDataSource(fullUrl);
                mediaPlayer.setOnCompletionListener(mp -> mainHandler.post(this::onAssistantFinishedSpeaking));
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    mainHandler.post(() -> fallbackLocalTts(message));
                    return true;
                });
                // prepareAsync fetches the remote audio without blocking, so the player is only
                // ever touched on the main thread; releasing it while it prepares cancels it.
                mediaPlayer.setOnPreparedListener(MediaPlayer::start);
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                // If setDataSource or other setup throws, the text falls back to local TTS on the
                // main thread.
                mainHandler.post(() -> fallbackLocalTts(message));
            }
        } else {
            fallbackLocalTts(message);
        }
    }

    /**
     * QUEUE_FLUSH drops anything already queued. The end of speech is estimated from length rather
     * than reported by the engine: 65 ms per character, at least 1.2 s. A 40-character message
     * waits 2600 ms; a 10-character one waits the 1200 ms floor.
     */
    private void fallbackLocalTts(String message) {
        if (tts != null) {
            tts.speak(message, TextToSpeech.QUEUE_FLUSH, null, "mergen_tts_" + System.currentTimeMillis());
            // Estimate duration and call onAssistantFinishedSpeaking after delay
            int estDuration = Math.max(1200, message.length() * 65);
            mainHandler.postDelayed(this::onAssistantFinishedSpeaking, estDuration);
        } else {
            // Without a TTS engine the turn ends at once.
            onAssistantFinishedSpeaking();
        }
    }

    /**
     * Ends a reply. Visuals return to IDLE, and in continuous mode the next listening turn is
     * scheduled.
     */
    private void onAssistantFinishedSpeaking() {
        // Transitions to IDLE or continues conversation in HUD
        if (currentVisualState == AssistantVisualState.SPEAKING) {
            // Only SPEAKING goes back to IDLE, so a state set in the meantime, such as LISTENING
            // after a barge-in, is kept.
            setVisualState(AssistantVisualState.IDLE);
        }

        // If continuous conversation is active, automatically resume listening in background HUD
        if (isContinuousConversationMode) {
            // Waits 300 ms and checks both conditions again when it fires, because a tap, a sleep
            // phrase or onDestroy may have ended the mode, or listening may already have started.
            mainHandler.postDelayed(() -> {
                if (isContinuousConversationMode && !isListening) {
                    startListening();
                }
            }, 300);
        }
    }

    /**
     * The start of listening gets a beep and accepted text gets an acknowledgement tone, 85 ms
     * each, plus a 35 ms vibration. A failure in either part is ignored.
     */
    private void playToneAndVibrate(boolean isStart) {
        try {
            if (toneGen != null) {
                toneGen.startTone(isStart ? ToneGenerator.TONE_PROP_BEEP : ToneGenerator.TONE_PROP_ACK, 85);
            }
        } catch (Throwable ignored) {}

        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null && v.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // VibrationEffect from Android 8; the plain millisecond call before that.
                    v.vibrate(VibrationEffect.createOneShot(35, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    v.vibrate(35);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Fills appLabelToPackageCache on the executor in two passes, so launchAppByName can match
     * labels without querying the package manager.
     */
    private void preloadInstalledAppsCache() {
        executor.execute(() -> {
            try {
                PackageManager pm = getPackageManager();
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Pass one covers launcher activities. A label seen twice keeps the later package.
                List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
                for (ResolveInfo info : pkgAppsList) {
                    // Labels are lowercased with the Turkish locale and trimmed, the same
                    // normalisation launchAppByName applies to its target, so 'İ' and 'I' become
                    // 'i' and 'ı'.
                    String label = info.loadLabel(pm).toString().toLowerCase(new Locale("tr", "TR")).trim();
                    String pkgName = info.activityInfo.packageName;
                    if (!label.isEmpty()) {
                        appLabelToPackageCache.put(label, pkgName);
                    }
                }
                List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                for (ApplicationInfo app : apps) {
                    Intent launch = pm.getLaunchIntentForPackage(app.packageName);
                    if (launch != null) {
                        String label = pm.getApplicationLabel(app).toString().toLowerCase(new Locale("tr", "TR")).trim();
                        // Pass two adds installed apps that have a launch intent, and only under
                        // labels not already present, so launcher entries win on duplicates.
                        if (!label.isEmpty() && !appLabelToPackageCache.containsKey(label)) {
                            appLabelToPackageCache.put(label, app.packageName);
                        }
                    }
                }
            } catch (Throwable ignored) {}
        });
    }

    /**
     * Runs local handling on a partial transcript only when it has at least 4 characters and ends
     * in one of the listed command phrases. It returns handleLocalPhoneIntent's result, so an
     * unhandled phrase keeps listening.
     */
    private boolean tryFastPartialExecution(String partialQuery) {
        if (partialQuery == null) return false;
        String raw = partialQuery.trim().toLowerCase(new Locale("tr", "TR"));
        if (raw.length() < 4) return false;
        
        // Every phrase starts with a space, so a bare 'ekranı oku' is not caught here; it is
        // handled when the final result arrives.
        if (raw.endsWith(" aç") || raw.endsWith(" başlat") || raw.endsWith(" çalıştır") || 
            raw.endsWith(" rota kur") || raw.endsWith(" yol tarifi ver") || raw.endsWith(" navigasyon başlat") ||
            raw.endsWith(" tıkla") || raw.endsWith(" dokun") || raw.endsWith(" bas") || 
            raw.endsWith(" aşağı kaydır") || raw.endsWith(" yukarı kaydır") || 
            raw.endsWith(" yeni mail oluştur") || raw.endsWith(" yeni e-posta oluştur") ||
            raw.endsWith(" ekranı oku")) {
            return handleLocalPhoneIntent(raw);
        }
        
        return false;
    }

    private void promptAccessibilityPermission() {
        // The spoken prompt starts before the settings screen opens. Callers still report the
        // command as handled.
        speakMessage("Uygulama butonlarına otomatik dokunabilmem için lütfen Mergen Erişilebilirlik iznini açın.");
        try {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Erişilebilirlik ayarları açılamadı.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Matches the text against local command groups in a fixed order and returns true once a group
     * has handled it, so the caller skips the server. The order settles overlaps: sleep phrases
     * come before everything, and 'ayarlar' with 'aç' opens settings before general app launch is
     * tried.
     */
    private boolean handleLocalPhoneIntent(String query) {
        if (query == null) return false;
        // Turkish-locale lowercasing keeps dotted and dotless i as spoken.
        String raw = query.trim().toLowerCase(new Locale("tr", "TR"));
        if (raw.isEmpty()) return false;

        // Sleep commands end continuous listening
        if (raw.contains("tamam mergen") || raw.contains("bekle mergen") || raw.contains("görüşürüz") || 
            raw.equals("bekle") || raw.equals("dur") || raw.equals("kapat")) {
            // 'bekle', 'dur' and 'kapat' count only as the whole utterance; the other sleep
            // phrases match anywhere. The mode is cleared before speaking, so the reply does not
            // lead onAssistantFinishedSpeaking to listen again.
            isContinuousConversationMode = false;
            stopListening();
            updateStatus("Uyku modu. Başlatmak için dokunun.", "#94a3b8");
            speakMessage("Anlaşıldı, dinlemeyi durduruyorum. İhtiyacınız olduğunda dokunabilirsiniz.");
            return true;
        }

        // Check for Voice Confirmation Workflow (Evet / Hayır)
        if (isAwaitingConfirmation) {
            // Yes-words are checked before no-words. An utterance matching neither leaves the
            // confirmation pending and goes on to the other command groups.
            if (raw.contains("evet") || raw.contains("onaylıyorum") || raw.contains("onayla") || raw.contains("gönder") || raw.contains("tamamdır")) {
                isAwaitingConfirmation = false;
                speakMessage("Onaylandı, işlem yürütülüyor.");
                if (pendingConfirmedAction != null) {
                    // Posted rather than run inline, so the action runs after this method returns;
                    // the field is cleared right after posting.
                    mainHandler.post(pendingConfirmedAction);
                    pendingConfirmedAction = null;
                }
                return true;
            } else if (raw.contains("hayır") || raw.contains("iptal") || raw.contains("vazgeç") || raw.contains("gönderme")) {
                isAwaitingConfirmation = false;
                pendingConfirmedAction = null;
                speakMessage("İşlem iptal edildi, taslak olarak bırakıldı.");
                return true;
            }
        }

        // A screen phrase anywhere in the text starts a capture, and the text is not sent to the
        // server.
        if (raw.contains("ekranı oku") || raw.contains("ekranı analiz et") || raw.contains("ekranda ne var") || raw.contains("ekran görüntüsü al")) {
            captureCurrentScreen();
            return true;
        }

        if (raw.contains("rota kur") || raw.contains("yol tarifi") || raw.contains("navigasyon başlat") || raw.contains("navigasyonu başlat")) {
            // For example, 'lütfen ankaraya yol tarifi' first loses 'ya yol tarifi', leaving
            // 'lütfen ankara', then loses 'lütfen ', leaving 'ankara'. 'istanbul için rota kur'
            // becomes 'istanbul'.
            String destination = raw;
            // These steps strip a trailing navigation phrase with an optional suffix before it,
            // then a leading "bana" or "lütfen".
            destination = destination.replaceAll("(?:için|e|a|ye|ya|ne|na)?\\s*(?:rota kur|yol tarifi ver|yol tarifi başlat|yol tarifi|navigasyon başlat|navigasyonu başlat)$", "").trim();
            destination = destination.replaceAll("^(?:bana|lütfen)\\s*", "").trim();
            // An empty destination (the text was just 'rota kur'), or a failure of both intents,
            // lets handling continue to the later groups.
            if (!destination.isEmpty()) {
                try {
                    // A turn-by-turn URI in driving mode, limited by setPackage to the maps app.
                    // If starting it throws, a generic geo: search opens in any app that handles
                    // it.
                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + Uri.encode(destination) + "&mode=d");
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mapIntent);
                    speakMessage(destination + " için navigasyon başlatılıyor.");
                    return true;
                } catch (Exception e) {
                    try {
                        Uri geoUri = Uri.parse("geo:0,0?q=" + Uri.encode(destination));
                        Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, geoUri);
                        fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(fallbackIntent);
                        speakMessage(destination + " için harita açılıyor.");
                        return true;
                    } catch (Exception ex) {
                        speakMessage("Harita uygulaması açılamadı.");
                    }
                }
            }
        }

        // Check for Accessibility automated actions (Click by text, Scroll)
        // The click verbs count only as whole words, so "basit" or "dokunmatik" stays a question.
        boolean clickVerb = raw.matches("(?s).*(?<!\\p{L})(?:tıkla|dokun|bas)(?!\\p{L}).*");
        // Entered for a whole-word click verb, or for 'oluştur' or 'kaydır' anywhere in the text.
        // Scroll phrases are checked first.
        if (clickVerb || raw.contains("oluştur") || raw.contains("kaydır")) {
            if (raw.contains("aşağı kaydır")) {
                if (MergenAccessibilityService.isServiceActive()) {
                    // true scrolls down; the branch below passes false to scroll up.
                    MergenAccessibilityService.getInstance().performScroll(true);
                    return true;
                } else {
                    promptAccessibilityPermission();
                    return true;
                }
            }
            if (raw.contains("yukarı kaydır")) {
                if (MergenAccessibilityService.isServiceActive()) {
                    MergenAccessibilityService.getInstance().performScroll(false);
                    return true;
                } else {
                    promptAccessibilityPermission();
                    return true;
                }
            }
            
            String clickTarget = "";
            // New-mail phrases click 'yeni', with the compose fallbacks below.
            if (raw.contains("yeni mail") || raw.contains("yeni e-posta") || raw.contains("yeni eposta")) {
                clickTarget = "yeni";
            } else if (clickVerb) {
                // Removes the trailing verb and an optional 'butonuna' or 'düğmesine'; the next
                // line drops one case suffix. 'ayarlar butonuna tıkla' becomes 'ayarlar', and
                // "gönder'e bas" becomes "gönder'e", then 'gönder'.
                clickTarget = raw.replaceAll("\\s+(?:butonuna|düğmesine)?\\s*(?:tıkla|dokun|bas)$", "").trim();
                clickTarget = clickTarget.replaceAll("(?:'?[yıiuü]|'?[nd]?[aıie])$", "").trim();
            }
            
            // An empty target, for example 'yeni klasör oluştur' with no click verb, falls through
            // to the later groups.
            if (!clickTarget.isEmpty()) {
                if (MergenAccessibilityService.isServiceActive()) {
                    boolean clicked = MergenAccessibilityService.getInstance().clickByText(clickTarget);
                    // The fallback labels are tried in order, and || stops at the first successful
                    // click.
                    if (!clicked && (clickTarget.equals("yeni") || raw.contains("mail"))) {
                        clicked = MergenAccessibilityService.getInstance().clickByText("oluştur") ||
                                  MergenAccessibilityService.getInstance().clickByText("compose") ||
                                  MergenAccessibilityService.getInstance().clickByText("yaz");
                    }
                    if (clicked) {
                        speakMessage(clickTarget + " tıklandı.");
                    } else {
                        speakMessage("Ekranda " + clickTarget + " öğesi bulunamadı.");
                    }
                    // Counts as handled whether or not the click worked; the outcome is only
                    // spoken.
                    return true;
                } else {
                    promptAccessibilityPermission();
                    return true;
                }
            }
        }

        // System intents (Wifi, Bluetooth, Camera, Settings)
        if (raw.contains("wifi aç") || raw.contains("wi-fi aç") || raw.contains("kablosuz ağ")) {
            // These open the relevant settings screen rather than toggling anything. A failed
            // start is ignored but still counts as handled.
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try { startActivity(intent); } catch (Exception ignored) {}
            return true;
        }
        
        if (raw.contains("bluetooth aç") || raw.contains("bluetooth'u aç")) {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try { startActivity(intent); } catch (Exception ignored) {}
            return true;
        }
        
        // A camera phrase opens an image-capture intent here, before the general app launcher.
        if (raw.contains("kamera aç") || raw.contains("kamerayı aç") || raw.contains("fotoğraf çek")) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try { startActivity(intent); } catch (Exception ignored) {}
            return true;
        }

        // Matches 'ayarlar' together with 'aç' or 'git' anywhere in the text.
        if (raw.contains("ayarlar") && (raw.contains("aç") || raw.contains("git"))) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try { startActivity(intent); } catch (Exception ignored) {}
            return true;
        }

        // General App Launcher listener (Analyze command)
        if (raw.endsWith(" aç") || raw.endsWith(" başlat") || raw.endsWith(" çalıştır") || raw.startsWith("aç ") || raw.startsWith("uygulamayı aç ")) {
            // For example, 'notlar uygulamasını aç' loses ' aç' here, then 'nı' in the suffix
            // step, then ' uygulaması', leaving 'notlar'.
            String appTarget = raw;
            if (appTarget.startsWith("uygulamayı aç ")) {
                appTarget = appTarget.substring("uygulamayı aç ".length()).trim();
            } else if (appTarget.startsWith("aç ")) {
                appTarget = appTarget.substring("aç ".length()).trim();
            } else {
                appTarget = appTarget.replaceAll("\\s+(?:aç|başlat|çalıştır|gir)$", "").trim();
            }
            
            // Drops one trailing case suffix: a single y, ı, i, u or ü, or an optional n or d
            // followed by a vowel, each optionally after an apostrophe. 'hesap makinesini' becomes
            // 'hesap makinesi'.
            appTarget = appTarget.replaceAll("(?:'?[yıiuü]|'?[nd]?[aıie])$", "").trim();
            // Runs after the suffix step, so 'uygulamasını' has already become 'uygulaması'.
            appTarget = appTarget.replaceAll("\\s+uygulaması[nı]?$", "").trim();
            
            if (!appTarget.isEmpty()) {
                boolean launched = launchAppByName(appTarget);
                if (!launched) {
                    speakMessage("Cihazınızda " + appTarget + " uygulaması bulunamadı.");
                }
                // Counts as handled even when no app is found; the miss is spoken.
                return true;
            }
        }
        
        // Call / telephone handler
        if (raw.endsWith(" ara") || raw.endsWith(" telefon et") || raw.startsWith("ara ")) {
            // For example, 'annemi ara' becomes 'annemi', then 'annem' after the suffix step. It
            // has no digits, so the contacts list opens.
            String target = raw;
            if (target.startsWith("ara ")) {
                target = target.substring("ara ".length()).trim();
            } else {
                target = target.replaceAll("\\s+(?:ara|telefon et)$", "").trim();
            }
            target = target.replaceAll("(?:'?[yıiuü]|'?[nd]?[aıie])$", "").trim();
            
            if (!target.isEmpty()) {
                // Try to parse phone number
                String digitsOnly = target.replaceAll("[^0-9+]", "");
                // Three or more digits or plus signs count as a number, so '123 ara' calls
                // tel:123.
                if (digitsOnly.length() >= 3) {
                    // ACTION_CALL dials directly and needs the CALL_PHONE permission. If starting
                    // it throws, ACTION_DIAL opens the dialer with the number filled in.
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + digitsOnly));
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(callIntent);
                    } catch (Exception ignored) {
                        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + digitsOnly));
                        dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(dialIntent);
                        } catch (Exception e) {
                            speakMessage("Arama başlatılamadı.");
                        }
                    }
                    return true;
                } else {
                    // Otherwise open the contacts list
                    Intent contactIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://contacts/people/"));
                    // The contacts list opens unfiltered; the name is only spoken.
                    contactIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(contactIntent);
                        speakMessage(target + " için rehber açılıyor.");
                    } catch (Exception ignored) {
                        speakMessage("Rehbere erişilemedi.");
                    }
                    return true;
                }
            }
        }
        
        // Nothing matched, so the caller sends the text to the server.
        return false;
    }

    /**
     * Tries, in order: fixed aliases, the label cache, a live launcher-activity scan, then all
     * installed applications. It launches the first package found and returns false only when
     * every step fails.
     */
    private boolean launchAppByName(String targetName) {
        PackageManager pm = getPackageManager();
        String normalizedTarget = targetName.toLowerCase(new Locale("tr", "TR")).trim();
        
        // Handle known alias mappings, by stem, since the caller strips a final vowel ("kamer")
        if (normalizedTarget.startsWith("kamer")) {
            // Matches by prefix, so the stripped form 'kamer' hits this alias. If the intent fails
            // to start, the search continues below.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
                return true;
            } catch (Exception ignored) {}
        }
        
        if (normalizedTarget.startsWith("galer") || normalizedTarget.equals("fotoğraflar")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
                return true;
            } catch (Exception ignored) {}
        }

        // Cached label index search
        if (!appLabelToPackageCache.isEmpty()) {
            // Skipped while the cache is empty, for example before the preload has added anything.
            // An exact label match comes first; otherwise the first entry whose label or package
            // contains the target is used. ConcurrentHashMap iteration order is unspecified, so
            // with several partial matches the chosen one is not fixed.
            String cachedPkg = appLabelToPackageCache.get(normalizedTarget);
            if (cachedPkg == null) {
                // Substring matching in cache
                for (java.util.Map.Entry<String, String> entry : appLabelToPackageCache.entrySet()) {
                    if (entry.getKey().contains(normalizedTarget) || entry.getValue().toLowerCase(Locale.US).contains(normalizedTarget)) {
                        cachedPkg = entry.getValue();
                        break;
                    }
                }
            }
            if (cachedPkg != null) {
                // A cached package with no launch intent, or a start that fails, falls through to
                // the live scans.
                Intent launchIntent = pm.getLaunchIntentForPackage(cachedPkg);
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    try {
                        startActivity(launchIntent);
                        return true;
                    } catch (Exception ignored) {}
                }
            }
        }

        // Scan Launcher Intent Activities
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Live scan of launcher activities, used when the cache gave nothing usable.
        List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
        
        ResolveInfo bestMatch = null;
        for (ResolveInfo info : pkgAppsList) {
            String label = info.loadLabel(pm).toString().toLowerCase(new Locale("tr", "TR"));
            String pkgName = info.activityInfo.packageName.toLowerCase(Locale.US);
            
            // An exact label or a package-name substring wins at once. A label substring is only
            // kept as a fallback, the first one found. With target 'saat', a label 'saat' wins
            // immediately, while 'dünya saati' is kept only if nothing better appears.
            if (label.equals(normalizedTarget) || pkgName.contains(normalizedTarget)) {
                bestMatch = info;
                break;
            }
            
            if (label.contains(normalizedTarget)) {
                if (bestMatch == null) bestMatch = info;
            }
        }
        
        if (bestMatch != null) {
            Intent launchIntent = pm.getLaunchIntentForPackage(bestMatch.activityInfo.packageName);
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                try {
                    startActivity(launchIntent);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        // Full installed packages scan
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        // Last resort over all installed applications: the first one whose label or package
        // contains the target and that has a launch intent is started.
        for (ApplicationInfo app : apps) {
            String appName = pm.getApplicationLabel(app).toString().toLowerCase(new Locale("tr", "TR"));
            if (appName.equals(normalizedTarget) || appName.contains(normalizedTarget) || app.packageName.toLowerCase(Locale.US).contains(normalizedTarget)) {
                Intent launchIntent = pm.getLaunchIntentForPackage(app.packageName);
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    try {
                        startActivity(launchIntent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        return false;
    }

    /**
     * The stop action stops the service and tells the system not to recreate it. Any other start,
     * including a null intent on restart, returns START_STICKY, so the system may recreate the
     * service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP_OVERLAY.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    private ObjectAnimator listeningPulseAnim = null;
    /**
     * Created in buildOverlayViews, paused and resumed by setVisualState, and cancelled in
     * onDestroy.
     */
    private ObjectAnimator idlePulseAnim = null;

    @Override
    public void onDestroy() {
        // Teardown runs in this order: mark the service stopped and end continuous conversation, so
        // a pending finished-speaking callback does not listen again, end listening, cancel the
        // animation, then release the recognizer, media player, TTS and tone generator before
        // removing the window.
        isServiceRunning = false;
        isContinuousConversationMode = false;
        stopListening();

        if (idlePulseAnim != null) {
            try {
                idlePulseAnim.cancel();
            } catch (Exception ignored) {}
            idlePulseAnim = null;
        }
        
        if (speechRecognizer != null) {
            try {
                speechRecognizer.destroy();
            } catch (Exception ignored) {}
            speechRecognizer = null;
        }
        
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception ignored) {}
            mediaPlayer = null;
        }

        if (tts != null) {
            try {
                tts.stop();
                tts.shutdown();
            } catch (Exception ignored) {}
            tts = null;
        }

        // ToneGenerator holds audio resources until release is called.
        if (toneGen != null) {
            toneGen.release();
            toneGen = null;
        }
        
        // The window is removed only if it was built and WindowManager was obtained; a failed
        // remove is ignored.
        if (overlayContainer != null && windowManager != null) {
            try {
                windowManager.removeView(overlayContainer);
            } catch (Exception ignored) {}
        }
        super.onDestroy();
    }
}
