/*
 * Hosts the native game in a NativeActivity and provides the Android-side pieces that native code
 * calls into: launch gating, session reporting, display mode selection, a startup loading overlay
 * and an on-screen text input bridge. onCreate admits the game only when the install terms are
 * accepted and the launcher intent is consumed; otherwise it returns to LauncherActivity and
 * finishes, and most later methods repeat that launchAuthorized check. Native code calls the
 * public methods ending in FromNative, and each of these hands its view work to the UI thread with
 * runOnUiThread and checks destroyed again there. Text input is keyed by a generation number read
 * from a native snapshot: showKeyboardFromNative builds EditText bridges inside a focusable
 * PopupWindow, and edits and Enter presses are sent back tagged with that generation. Setting the
 * generation to 0 in hideKeyboardBridge or onDestroy makes pending keyboard-display retries stop.
 */
package com.cysavia.main.android;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class MainActivity extends NativeActivity {
    static {
        // Runs once when the class is initialised, so the library is loaded before any of the
        // static native methods declared at the end of the class can be called.
        System.loadLibrary("cysavia_main");
    }

    /**
     * Used as the LengthFilter on whisperBridge, so the recipient field accepts at most 15
     * characters.
     */
    private static final int MAX_CHARACTER_NAME_LENGTH = 15;
    private static final int WHISPER_TARGET_VIRTUAL_WIDTH = 88;
    /**
     * Indices into the String array returned by nativeGetKeyboardSnapshot.
     * KEYBOARD_SNAPSHOT_VALUE_COUNT is the exact length a snapshot must have before any index is
     * read. Flag entries count as true only when they equal "1".
     */
    private static final int KEYBOARD_SNAPSHOT_GENERATION = 0;
    private static final int KEYBOARD_SNAPSHOT_CHAT_ACTIVE = 1;
    private static final int KEYBOARD_SNAPSHOT_WHISPER_MODE = 2;
    private static final int KEYBOARD_SNAPSHOT_WHISPER_FOCUSED = 3;
    private static final int KEYBOARD_SNAPSHOT_PASSWORD = 4;
    private static final int KEYBOARD_SNAPSHOT_NUMBER_ONLY = 5;
    private static final int KEYBOARD_SNAPSHOT_FULLY_SELECTED = 6;
    private static final int KEYBOARD_SNAPSHOT_TEXT_LIMIT = 7;
    private static final int KEYBOARD_SNAPSHOT_FOCUSED_TEXT = 8;
    private static final int KEYBOARD_SNAPSHOT_CHAT_TEXT = 9;
    private static final int KEYBOARD_SNAPSHOT_WHISPER_TEXT = 10;
    private static final int KEYBOARD_SNAPSHOT_FONT_PIXEL_HEIGHT = 11;
    private static final int KEYBOARD_SNAPSHOT_VALUE_COUNT = 12;
    /**
     * keyboardBridge carries the main text (a chat message or the focused native field).
     * whisperBridge carries the chat recipient. Both are rebuilt for each new generation in
     * ensureKeyboardBridge.
     */
    private android.widget.EditText keyboardBridge;
    private android.widget.EditText whisperBridge;
    private boolean keyboardBridgeChatMode;
    private boolean keyboardBridgeWhisperMode;
    /**
     * Generation of the native field the bridges currently edit. It is 0 whenever no field is
     * bound. isCurrentKeyboardField compares it with the generation captured by queued callbacks,
     * so work queued for an older field is dropped.
     */
    private long keyboardBridgeGeneration;
    /**
     * Pixel text height reported by native code. It is only an upper bound, because
     * applyKeyboardFontSize also caps it at 72% of the field height. The value 14 applies until a
     * snapshot supplies another.
     */
    private int keyboardBridgeFontPixelHeight = 14;
    /**
     * Set to true around programmatic setText calls so the TextWatchers do not report those
     * changes back to native code as user edits.
     */
    private boolean clearingBridgeText;
    private boolean destroyed;
    private VoiceAudio voiceAudio;

    private FrameLayout loadingOverlay;
    private ObjectAnimator loadingBarAnimator;
    private boolean sessionConnected;
    private boolean resumed;
    /**
     * volatile because the public getters that read it can be called from threads other than the
     * UI thread, so those threads must see the value written in onCreate.
     */
    private volatile boolean launchAuthorized;
    private String launchedDataManifest;
    private DisplayManager displayManager;
    private PopupWindow keyboardWindow;
    /**
     * True only while dismissKeyboardWindow is calling dismiss. If the dismiss listener runs
     * during that call, it then skips hideKeyboardBridge instead of re-entering it.
     */
    private boolean closingKeyboardWindow;
    /**
     * Records that a loss of window focus, caused by the keyboard popup taking focus, was held
     * back from NativeActivity. onPause and the next onWindowFocusChanged call clear it.
     */
    private boolean nativeFocusHeldForKeyboard;
    private View keyboardHost;
    /**
     * Kept in a final field so onDestroy can remove the same listener instance that
     * ensureKeyboardSurface registered.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = this::updateKeyboardAccessoryLayout;
    /**
     * Any display being added, removed or changed re-runs the mode selection, so the preferred
     * mode follows the current display's supported modes.
     */
    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override public void onDisplayAdded(int displayId) {
            applyGameDisplayMode();
        }

        @Override public void onDisplayRemoved(int displayId) {
            applyGameDisplayMode();
        }

        @Override public void onDisplayChanged(int displayId) {
            applyGameDisplayMode();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These steps run before super.onCreate. For NativeActivity, super.onCreate starts the
        // native side, so launchAuthorized and launchedDataManifest already hold their final
        // values when native code can call the getters below.
        MobileLanguage.initialize(this);
        // Short-circuits, so the launch intent is only consumed when the terms have been accepted.
        launchAuthorized = InstallationTerms.accepted(this)
                && LauncherGate.consumeLaunch(getIntent());
        launchedDataManifest = launchAuthorized ? LauncherGate.verifiedDataManifest() : null;
        // Runs even for an unauthorised launch, because an Activity must call through to
        // super.onCreate before it finishes.
        super.onCreate(savedInstanceState);
        if (!launchAuthorized) {
            startActivity(new Intent(this, LauncherActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return;
        }
        // Everything from here on runs only for an authorised launch. That is why onResume,
        // onPause and onDestroy test voiceAudio for null and check launchAuthorized.
        destroyed = false;
        voiceAudio = new VoiceAudio(this);
        GameSessionService.attachActivity(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        if (displayManager != null) {
            // A null Handler delivers display callbacks on the calling thread's looper, which here
            // is the main thread.
            displayManager.registerDisplayListener(displayListener, null);
        }
        applyGameDisplayMode();
        applyImmersiveGameWindow();
        // The game window itself is never resized for the soft keyboard. Text input sits in the
        // separate keyboard popup, which updateKeyboardAccessoryLayout positions from the insets.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        showStartupLoading();
    }

    /**
     * Returns the value fixed in onCreate.
     */
    public boolean isGameLaunchAuthorized() { return launchAuthorized; }

    public String getVerifiedDataManifestFromLauncher() {
        // Returns null when the launch was not authorised, even though the field itself is also
        // null in that case.
        return launchAuthorized ? launchedDataManifest : null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Hands the new intent to LauncherGate. Neither launchAuthorized nor the stored manifest
        // changes here.
        LauncherGate.consumeLaunch(intent);
    }

    public String getSavedLoginFromLauncher() {
        // Element 0 of the stored credentials is returned as the login. An unauthorised launch
        // gets an empty string rather than null.
        return launchAuthorized ? CredentialStore.read(this)[0] : "";
    }

    public String getSavedPasswordFromLauncher() {
        // Element 1 of the stored credentials is returned as the password, with the same
        // empty-string fallback.
        return launchAuthorized ? CredentialStore.read(this)[1] : "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        applyGameDisplayMode();
        if (voiceAudio != null) voiceAudio.setForeground(true);
        GameSessionService.setBackground(false);
        // The session service starts only while native code reports a connected session. A resume
        // before the first connect leaves it stopped until updateGameSessionFromNative sees
        // connected and resumed together.
        if (launchAuthorized && sessionConnected) {
            GameSessionService.ensureStarted(this);
            requestSessionNotificationPermissionIfNeeded();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        // The keyboard bridge is torn down before pausing, so a resumed activity never shows a
        // stale field. showKeyboardFromNative also refuses to run while not resumed.
        if (keyboardBridge != null) {
            hideKeyboardBridge();
        }
        // Releases the focus loss that onWindowFocusChanged held back while the keyboard popup was
        // showing, so native code is told it lost focus before it pauses.
        if (nativeFocusHeldForKeyboard) {
            nativeFocusHeldForKeyboard = false;
            super.onWindowFocusChanged(false);
        }
        if (voiceAudio != null) voiceAudio.setForeground(false);
        GameSessionService.setBackground(true);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the voice permission request code is forwarded. The notification request made with
        // code 1204 gets no follow-up here.
        if (requestCode == VoiceAudio.PERMISSION_REQUEST && voiceAudio != null) {
            voiceAudio.onPermissionResult();
        }
    }

    /**
     * Called from native code with the current session state.
     */
    public void updateGameSessionFromNative(boolean connected) {
        // Reported on the caller's thread straight away. The fields and the service start or stop
        // are handled on the UI thread, where they can be read together with resumed and
        // destroyed.
        GameSessionService.reportNativeSession(connected);
        runOnUiThread(() -> {
            if (destroyed || !launchAuthorized) return;
            sessionConnected = connected;
            if (!connected) {
                // A disconnect stops the session even while in the background. A connect only
                // starts it when resumed, and otherwise onResume starts it later.
                GameSessionService.stopSession(this);
            } else if (resumed) {
                GameSessionService.ensureStarted(this);
                requestSessionNotificationPermissionIfNeeded();
            }
        });
    }

    private void requestSessionNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, or when it is
        // already granted, there is nothing to ask.
        if (Build.VERSION.SDK_INT < 33 || !resumed || destroyed || !launchAuthorized || !sessionConnected
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        SharedPreferences preferences = getSharedPreferences("cysavia_session", MODE_PRIVATE);
        // The question is asked at most once per install. The flag is stored before the request,
        // so a denial or a dismissed dialog never triggers a second prompt.
        if (preferences.getBoolean("notification_permission_asked", false)) return;
        preferences.edit().putBoolean("notification_permission_asked", true).apply();
        requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1204);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The keyboard popup is created focusable, so showing it takes window focus away from the
        // activity. That loss is held back so the native game keeps treating itself as focused
        // while text is being typed.
        if (!hasFocus && resumed && keyboardWindow != null && keyboardWindow.isShowing()) {
            nativeFocusHeldForKeyboard = true;
            return;
        }
        nativeFocusHeldForKeyboard = false;
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus can bring the system bars back or follow a display change, so immersive
        // mode and the display mode are applied again.
        if (hasFocus && !destroyed) {
            applyImmersiveGameWindow();
            applyGameDisplayMode();
        }
    }

    private void applyGameDisplayMode() {
        if (destroyed || !launchAuthorized) return;
        // From API 30 (R) the activity's own display is used. On older versions the default
        // display is used through the deprecated getter.
        Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? getDisplay() : getWindowManager().getDefaultDisplay();
        if (display == null) return;

        Display.Mode current = display.getMode();
        Display.Mode[] supportedModes = display.getSupportedModes();
        // The modes are copied into parallel arrays indexed like supportedModes, so the index
        // returned by selectMode maps straight back to a Display.Mode.
        int[] widths = new int[supportedModes.length];
        int[] heights = new int[supportedModes.length];
        float[] refreshRates = new float[supportedModes.length];
        for (int index = 0; index < supportedModes.length; index++) {
            widths[index] = supportedModes[index].getPhysicalWidth();
            heights[index] = supportedModes[index].getPhysicalHeight();
            refreshRates[index] = supportedModes[index].getRefreshRate();
        }

        int selectedIndex = DisplayRefreshPolicy.selectMode(
                current.getPhysicalWidth(), current.getPhysicalHeight(),
                widths, heights, refreshRates);
        // A negative index means no mode was chosen, and the current mode is kept.
        Display.Mode target = selectedIndex < 0 ? current : supportedModes[selectedIndex];
        float minimumAllowed = DisplayRefreshPolicy.capRefreshRate(target.getRefreshRate());

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The window attributes are only rewritten when the mode id or the rate differs by more
        // than 0.01 Hz. Calling setAttributes again with identical values each time the display
        // listener, focus or resume fires would be wasted work.
        if (params.preferredDisplayModeId != target.getModeId()
                || Math.abs(params.preferredRefreshRate - minimumAllowed) > 0.01f) {
            params.preferredDisplayModeId = target.getModeId();
            params.preferredRefreshRate = minimumAllowed;
            getWindow().setAttributes(params);
        }

        // Native code receives the capped rate of the display as it runs now, followed by the
        // capped rate of the mode that was requested.
        nativeSetDisplayRefreshRate(DisplayRefreshPolicy.capRefreshRate(display.getRefreshRate()), minimumAllowed);
    }

    private void applyImmersiveGameWindow() {
        // From API 30 (R) the bars are hidden with WindowInsetsController. Older versions use the
        // deprecated system UI visibility flags, with IMMERSIVE_STICKY standing in for
        // BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            @SuppressWarnings("deprecation")
            int visibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            getWindow().getDecorView().setSystemUiVisibility(visibility);
        }
    }

    @Override
    protected void onDestroy() {
        // Set first, so any runOnUiThread work already queued by native callbacks finds destroyed
        // true and returns without touching the views released below.
        destroyed = true;
        if (displayManager != null) {
            displayManager.unregisterDisplayListener(displayListener);
            displayManager = null;
        }
        // Cleared before the popup is dismissed, so the dismiss listener's generation check does
        // not call hideKeyboardBridge on views that are being torn down.
        keyboardBridgeGeneration = 0;
        dismissKeyboardWindow();
        if (keyboardHost != null && keyboardHost.getViewTreeObserver().isAlive()) {
            keyboardHost.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }
        keyboardHost = null;
        if (voiceAudio != null) {
            voiceAudio.close();
            voiceAudio = null;
        }
        // These session calls are skipped for an unauthorised launch, which never attached to the
        // session service.
        if (launchAuthorized) {
            LauncherGate.gameStopped();
            GameSessionService.stopSession(this);
            GameSessionService.detachActivity(this);
        }

        if (loadingBarAnimator != null) {
            loadingBarAnimator.cancel();
            loadingBarAnimator = null;
        }
        removeManagedView(loadingOverlay);
        loadingOverlay = null;

        if (keyboardBridge != null) {
            // The IME is hidden using the bridge's window token while the bridge is still
            // attached, before it is removed below.
            InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (input != null) {
                input.hideSoftInputFromWindow(keyboardBridge.getWindowToken(), 0);
            }
        }
        keyboardBridgeGeneration = 0;
        // Left true on purpose. The setText("") calls below must not reach native code through the
        // TextWatchers, and no bridge is used after destruction.
        clearingBridgeText = true;
        if (keyboardBridge != null) keyboardBridge.setText("");
        if (whisperBridge != null) whisperBridge.setText("");
        removeManagedView(keyboardBridge);
        removeManagedView(whisperBridge);
        keyboardBridge = null;
        whisperBridge = null;

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    private void removeManagedView(View view) {
        if (view == null) return;
        // Cancelling a running view animation first stops a fade-out end action from running on a
        // view that has already been removed.
        view.animate().cancel();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Builds the overlay in code. It is a clickable, focusable full-screen layer, so touches do
     * not reach the game underneath while loading.
     */
    private void showStartupLoading() {
        loadingOverlay = new FrameLayout(this);
        loadingOverlay.setBackgroundColor(Color.rgb(5, 3, 3));
        loadingOverlay.setClickable(true);
        loadingOverlay.setFocusable(true);

        ImageView background = new ImageView(this);
        background.setImageResource(R.drawable.cysavia_loading);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        loadingOverlay.addView(background, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // The bar is 48% of the screen width but never narrower than 280 px, and its height keeps
        // a 24:672 ratio with a floor of 24 px. For a 2400x1080 screen: width 1152, height max(24,
        // 1152*24/672 = 41) = 41, bottom margin max(30, 1080*0.065 = 70) = 70.
        int barWidth = Math.max(280, (int) (screenWidth * 0.48f));
        int barHeight = Math.max(24, barWidth * 24 / 672);
        FrameLayout progress = new FrameLayout(this);
        FrameLayout.LayoutParams progressParams =
                new FrameLayout.LayoutParams(barWidth, barHeight);
        progressParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        progressParams.bottomMargin = Math.max(30, (int) (screenHeight * 0.065f));
        loadingOverlay.addView(progress, progressParams);

        ImageView frame = new ImageView(this);
        frame.setImageResource(R.drawable.cysavia_loading_bar_frame);
        frame.setScaleType(ImageView.ScaleType.FIT_XY);
        progress.addView(frame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView fill = new ImageView(this);
        fill.setImageResource(R.drawable.cysavia_loading_bar_fill);
        fill.setScaleType(ImageView.ScaleType.FIT_XY);
        // The inset keeps an 8:672 ratio with a floor of 4 px. For the 1152 px bar: inset 13, fill
        // width 1152 - 26 = 1126, fill height max(8, 41/2 = 20) = 20.
        int fillInset = Math.max(4, barWidth * 8 / 672);
        FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(
                barWidth - (fillInset * 2), Math.max(8, barHeight / 2));
        fillParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        fillParams.leftMargin = fillInset;
        progress.addView(fill, fillParams);
        fill.setScaleX(0.02f);
        // Posted so the pivot is set after layout. With the pivot at 0 the scaled fill grows from
        // its left edge instead of from its centre.
        fill.post(() -> fill.setPivotX(0f));
        // The bar is not tied to real progress. It grows from 2% to full width over 9 seconds and
        // restarts until hideLoadingFromNative or showStartupErrorFromNative cancels it.
        loadingBarAnimator = ObjectAnimator.ofFloat(fill, View.SCALE_X, 0.02f, 1f);
        loadingBarAnimator.setDuration(9_000L);
        loadingBarAnimator.setInterpolator(new LinearInterpolator());
        loadingBarAnimator.setRepeatCount(ValueAnimator.INFINITE);
        loadingBarAnimator.setRepeatMode(ValueAnimator.RESTART);
        loadingBarAnimator.start();
        addContentView(loadingOverlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the NativeActivity content and then raised, so the overlay draws above
        // everything else in the window.
        loadingOverlay.bringToFront();
    }

    public void hideLoadingFromNative() {
        runOnUiThread(() -> {
            if (destroyed || loadingOverlay == null) return;
            // The field is cleared at once, so a second call returns early and a later
            // showStartupErrorFromNative builds a fresh overlay instead of reusing this fading
            // one.
            FrameLayout overlay = loadingOverlay;
            loadingOverlay = null;
            if (loadingBarAnimator != null) {
                loadingBarAnimator.cancel();
                loadingBarAnimator = null;
            }
            // Fades over 160 ms, then hides the overlay and detaches it from its parent.
            overlay.animate()
                    .alpha(0f)
                    .setDuration(160L)
                    .withEndAction(() -> {
                        overlay.setVisibility(View.GONE);
                        if (overlay.getParent() instanceof ViewGroup) {
                            ((ViewGroup) overlay.getParent()).removeView(overlay);
                        }
                    })
                    .start();
        });
    }

    public void showStartupErrorFromNative() {
        runOnUiThread(() -> {
            if (destroyed) return;
            // If the overlay has already been hidden, a new one is built so the error still has a
            // surface to sit on. Its bar animation is cancelled straight away, which leaves the
            // bar frozen.
            if (loadingOverlay == null) showStartupLoading();
            if (loadingBarAnimator != null) {
                loadingBarAnimator.cancel();
                loadingBarAnimator = null;
            }
            // The tag marks an error view that is already present, so repeated error calls add at
            // most one message per overlay.
            if (loadingOverlay.findViewWithTag("cysavia-startup-error") != null) return;

            TextView error = new TextView(this);
            error.setTag("cysavia-startup-error");
            error.setText(MobileText.get(
                    "N\u00e3o foi poss\u00edvel preparar o jogo.\\nFeche o aplicativo e tente novamente."
            ).replace("\\n", "\n"));
            error.setTextColor(Color.WHITE);
            error.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            error.setGravity(Gravity.CENTER);
            error.setPadding(dpToPx(24), dpToPx(18), dpToPx(24), dpToPx(18));
            error.setBackgroundColor(Color.argb(220, 70, 8, 8));

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            loadingOverlay.addView(error, params);
            loadingOverlay.bringToFront();
        });
    }

    public void showKeyboardFromNative() {
        runOnUiThread(() -> {
            if (destroyed || !resumed) return;
            // The snapshot must hold exactly KEYBOARD_SNAPSHOT_VALUE_COUNT strings. Anything else
            // is ignored without showing a keyboard.
            String[] snapshotValues = nativeGetKeyboardSnapshot();
            if (snapshotValues == null
                    || snapshotValues.length != KEYBOARD_SNAPSHOT_VALUE_COUNT) return;

            final long nativeGeneration;
            final int textLimit;
            try {
                nativeGeneration = Long.parseLong(snapshotValues[KEYBOARD_SNAPSHOT_GENERATION]);
                textLimit = Integer.parseInt(snapshotValues[KEYBOARD_SNAPSHOT_TEXT_LIMIT]);
                // The font height is stored even if the generation check below then rejects the
                // snapshot. A reported value of 0 or below becomes 1.
                keyboardBridgeFontPixelHeight = Math.max(1, Integer.parseInt(
                        snapshotValues[KEYBOARD_SNAPSHOT_FONT_PIXEL_HEIGHT]));
            } catch (NumberFormatException invalidSnapshot) {
                return;
            }
            // Only positive generations describe a field to edit.
            if (nativeGeneration <= 0) return;
            final boolean chatKeyboard =
                    "1".equals(snapshotValues[KEYBOARD_SNAPSHOT_CHAT_ACTIVE]);
            // Whisper mode follows the chat flag. In chat, the recipient field is always laid out
            // and the whisper-focused flag only decides which field gets focus. The password,
            // number and selection flags only apply outside chat.
            keyboardBridgeChatMode = chatKeyboard;
            keyboardBridgeWhisperMode = chatKeyboard;
            final boolean whisper = chatKeyboard
                    && "1".equals(snapshotValues[KEYBOARD_SNAPSHOT_WHISPER_FOCUSED]);
            final boolean password = !chatKeyboard
                    && "1".equals(snapshotValues[KEYBOARD_SNAPSHOT_PASSWORD]);
            final boolean numberOnly = !chatKeyboard
                    && "1".equals(snapshotValues[KEYBOARD_SNAPSHOT_NUMBER_ONLY]);
            final boolean fullySelected = !chatKeyboard
                    && "1".equals(snapshotValues[KEYBOARD_SNAPSHOT_FULLY_SELECTED]);

            // A snapshot for the current generation only refocuses the active field.
            if (keyboardBridge != null && keyboardBridgeGeneration == nativeGeneration) {
                EditText focusedBridge = whisper ? whisperBridge : keyboardBridge;
                focusedBridge.requestFocus();
                requestKeyboardDisplay(focusedBridge, nativeGeneration, 0);
                return;
            }

            ensureKeyboardBridge(nativeGeneration, chatKeyboard);
            // Raised before configuring and filling the fresh bridges, so the snapshot text placed
            // into them is not echoed back to native code as an edit.
            clearingBridgeText = true;
            configureKeyboardBridge(chatKeyboard, chatKeyboard, password, numberOnly, textLimit);
            String mainText = chatKeyboard
                    ? snapshotValues[KEYBOARD_SNAPSHOT_CHAT_TEXT]
                    : snapshotValues[KEYBOARD_SNAPSHOT_FOCUSED_TEXT];
            // The caret is placed at the end of the snapshot text. A null entry is treated as
            // empty text.
            keyboardBridge.setText(mainText == null ? "" : mainText);
            keyboardBridge.setSelection(keyboardBridge.length());
            if (chatKeyboard) {
                String recipientText = snapshotValues[KEYBOARD_SNAPSHOT_WHISPER_TEXT];
                whisperBridge.setText(recipientText == null ? "" : recipientText);
                whisperBridge.setSelection(whisperBridge.length());
            } else if (whisperBridge != null) {
                whisperBridge.setText("");
            }
            clearingBridgeText = false;
            // The generation is stored only after both fields hold the snapshot text. Until then,
            // isCurrentKeyboardField rejects every keyboard-display attempt for it.
            keyboardBridgeGeneration = nativeGeneration;
            // Acknowledge once the bridge holds the snapshot text.
            nativeAcknowledgeKeyboardSnapshot(nativeGeneration);

            keyboardBridge.setVisibility(View.VISIBLE);
            keyboardBridge.setFocusable(true);
            keyboardBridge.setFocusableInTouchMode(true);
            if (chatKeyboard) {
                whisperBridge.setVisibility(View.VISIBLE);
                whisperBridge.setFocusable(true);
                whisperBridge.setFocusableInTouchMode(true);
            }
            EditText target = whisper ? whisperBridge : keyboardBridge;
            target.bringToFront();
            target.requestFocus();
            // A fully selected field has all of its text selected, so the first typed character
            // replaces the text. Otherwise the caret goes to the end of the text.
            if (fullySelected && target == keyboardBridge) keyboardBridge.selectAll();
            else target.setSelection(target.length());
            updateKeyboardAccessoryLayout();
            target.requestApplyInsets();
            // Attempt 0 runs with no delay. Later attempts are spaced 80 ms apart.
            requestKeyboardDisplay(target, nativeGeneration, 0);
        });
    }

    public void updateKeyboardFontFromNative() {
        runOnUiThread(() -> {
            // A font update only matters while a bridge exists, and it is applied only if the
            // snapshot's generation is still the one being edited.
            if (destroyed || !resumed || keyboardBridge == null) return;
            String[] snapshotValues = nativeGetKeyboardSnapshot();
            if (snapshotValues == null
                    || snapshotValues.length != KEYBOARD_SNAPSHOT_VALUE_COUNT) return;
            final long generation;
            final int fontPixelHeight;
            try {
                generation = Long.parseLong(snapshotValues[KEYBOARD_SNAPSHOT_GENERATION]);
                fontPixelHeight = Math.max(1, Integer.parseInt(
                        snapshotValues[KEYBOARD_SNAPSHOT_FONT_PIXEL_HEIGHT]));
            } catch (NumberFormatException invalidSnapshot) {
                return;
            }
            // A snapshot for any other generation is dropped, so a size meant for a different
            // field is never applied here.
            if (!isCurrentKeyboardField(keyboardBridge, generation)) return;
            keyboardBridgeFontPixelHeight = fontPixelHeight;
            updateKeyboardAccessoryLayout();
        });
    }

    private void requestKeyboardDisplay(EditText target, long nativeGeneration, int attempt) {
        if (!isCurrentKeyboardField(target, nativeGeneration)) return;

        // Show the popup that hosts the input fields.
        showKeyboardWindow();

        target.postDelayed(() -> {
            if (!isCurrentKeyboardField(target, nativeGeneration)) return;
            // Retry until the field is laid out and focused, up to 12 attempts.
            if (!target.isAttachedToWindow()
                    || target.getWidth() == 0 || target.getHeight() == 0
                    || !target.hasWindowFocus()) {
                // With attempts numbered 0 to 12, a field that never becomes ready is retried for
                // roughly 12 x 80 ms, about one second, before giving up without showing the
                // keyboard.
                if (attempt < 12) requestKeyboardDisplay(target, nativeGeneration, attempt + 1);
                return;
            }
            target.requestFocus();
            updateKeyboardAccessoryLayout();
            InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (input == null) return;
            // SHOW_IMPLICIT can be refused, for example while the window is still gaining focus. A
            // refusal is retried under the same attempt limit as the readiness check.
            if (!input.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT)
                    && attempt < 12) {
                requestKeyboardDisplay(target, nativeGeneration, attempt + 1);
            }
        }, attempt == 0 ? 0 : 80);
    }

    /**
     * Every check must pass: the activity is alive and resumed, the generation is positive and
     * still the stored one, and the target is one of the current visible bridge fields. Anything
     * else marks the callback as belonging to a field that has already been replaced or hidden.
     */
    private boolean isCurrentKeyboardField(EditText target, long nativeGeneration) {
        return !destroyed
                && resumed
                && nativeGeneration > 0
                && keyboardBridgeGeneration == nativeGeneration
                && target != null
                && (target == keyboardBridge || target == whisperBridge)
                && target.getVisibility() == View.VISIBLE;
    }

    public void hideKeyboardFromNative() {
        runOnUiThread(() -> {
            if (!destroyed && keyboardBridge != null) {
                hideKeyboardBridge();
            }
        });
    }

    private void hideKeyboardBridge() {
        // The IME is hidden first, while the bridge is still attached and visible, so its window
        // token is still valid.
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (input != null) {
            input.hideSoftInputFromWindow(keyboardBridge.getWindowToken(), 0);
        }
        // Setting the generation to 0 first makes queued keyboard-display retries stop. The
        // clearing flag keeps the setText("") calls from being reported to native code as user
        // edits.
        keyboardBridgeGeneration = 0;
        clearingBridgeText = true;
        keyboardBridge.setText("");
        if (whisperBridge != null) whisperBridge.setText("");
        clearingBridgeText = false;
        keyboardBridge.clearFocus();
        keyboardBridge.setFocusable(false);
        keyboardBridge.setFocusableInTouchMode(false);
        keyboardBridge.setVisibility(View.GONE);
        if (whisperBridge != null) {
            whisperBridge.clearFocus();
            whisperBridge.setFocusable(false);
            whisperBridge.setFocusableInTouchMode(false);
            whisperBridge.setVisibility(View.GONE);
        }
        keyboardBridgeChatMode = false;
        // dismissKeyboardWindow sets closingKeyboardWindow, so this dismissal does not bring the
        // dismiss listener back into this method.
        dismissKeyboardWindow();
    }

    private void showKeyboardWindow() {
        if (destroyed || !resumed) return;
        // The popup must already exist, because ensureKeyboardSurface is called from
        // ensureKeyboardBridge. A showing popup is left as it is.
        if (keyboardWindow == null || keyboardWindow.isShowing()) return;
        // Anchored at the top-left of the decor view, covering the whole window.
        keyboardWindow.showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, 0, 0);
        keyboardHost.requestApplyInsets();
        keyboardHost.post(this::updateKeyboardAccessoryLayout);
    }

    private void dismissKeyboardWindow() {
        if (keyboardWindow != null && keyboardWindow.isShowing()) {
            closingKeyboardWindow = true;
            keyboardWindow.dismiss();
            closingKeyboardWindow = false;
        }
    }

    /**
     * Creates the popup and its host once, and reuses them for every later keyboard session.
     */
    private void ensureKeyboardSurface() {
        if (keyboardWindow != null) return;

        FrameLayout host = new FrameLayout(this);
        host.setBackgroundColor(Color.TRANSPARENT);
        host.setSaveEnabled(false);
        // Touches that no bridge field consumes land on the transparent host. A press there closes
        // the keyboard, and returning true stops the touch from passing on.
        host.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) hideKeyboardBridge();
            return true;
        });
        keyboardHost = host;
        host.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        host.setOnApplyWindowInsetsListener((view, insets) -> {
            view.post(this::updateKeyboardAccessoryLayout);
            return insets;
        });
        // The final true makes the popup focusable, which the soft keyboard needs in order to
        // attach to the fields inside it. This is also why the activity loses window focus while
        // the popup shows.
        keyboardWindow = new PopupWindow(host, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, true);
        keyboardWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        keyboardWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        keyboardWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // Clipping is disabled, and from API 29 (Q) the popup is laid out in screen coordinates,
        // so it can cover the system bar areas. The layout pass then moves the fields clear of
        // them using the insets.
        keyboardWindow.setClippingEnabled(false);
        keyboardWindow.setElevation(0);
        keyboardWindow.setAnimationStyle(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            keyboardWindow.setIsLaidOutInScreen(true);
        }
        keyboardWindow.setOnDismissListener(() -> {
            // A dismissal from outside dismissKeyboardWindow, while a field is still bound, tears
            // the bridge down so its state matches the popup.
            if (!closingKeyboardWindow && !destroyed && keyboardBridgeGeneration != 0) {
                hideKeyboardBridge();
            }
        });
    }

    private void configureKeyboardBridge(boolean chat, boolean whisper, boolean password,
                                         boolean numberOnly, int textLimit) {
        int height = dpToPx(48);
        if (numberOnly) {
            // A number-only field gets a plain numeric keyboard. Otherwise InputType.TYPE_NULL is
            // 0, so chat ends up as plain text with no suggestions, and other non-password fields
            // use the visible-password variation.
            keyboardBridge.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            int text = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                    : (chat ? InputType.TYPE_NULL : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
            keyboardBridge.setInputType(text);
        }
        // This styling replaces the transparent, near-invisible defaults set in
        // ensureKeyboardBridge, so both fields are drawn as visible pills.
        styleChatField(keyboardBridge, height,
                MobileText.get(chat ? "Digite sua mensagem"
                        : password ? "Senha" : "Digite aqui"));
        styleChatField(whisperBridge, height, "Nick");

        // Set after styleChatField, which gave both fields IME_ACTION_SEND. The main field now
        // shows Send in chat and Done elsewhere, and the recipient field keeps Send.
        keyboardBridge.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                | (chat ? EditorInfo.IME_ACTION_SEND : EditorInfo.IME_ACTION_DONE));

        if (chat) {
            // Chat text is limited by ChatTextLimit.filter. Other fields get a plain length cap
            // from applyFocusedTextLimit.
            keyboardBridge.setFilters(new InputFilter[] {
                    (source, start, end, destination, destStart, destEnd) ->
                            ChatTextLimit.filter(source, start, end, destination, destStart, destEnd)
            });
        } else {
            applyFocusedTextLimit(keyboardBridge, textLimit);
        }
        whisperBridge.setVisibility(whisper ? View.VISIBLE : View.GONE);
    }

    /**
     * Sizes and places the visible fields in the part of the host that the IME and the system bars
     * leave free. It runs on every global layout and insets change, so it must be cheap when
     * nothing has changed.
     */
    private void updateKeyboardAccessoryLayout() {
        if (destroyed || keyboardHost == null || keyboardBridge == null
                || keyboardBridge.getVisibility() != View.VISIBLE) return;
        int width = keyboardHost.getWidth();
        int height = keyboardHost.getHeight();
        if (width <= 0 || height <= 0) return;

        int[] location = new int[2];
        keyboardHost.getLocationOnScreen(location);
        Rect visible = new Rect();
        keyboardHost.getWindowVisibleDisplayFrame(visible);
        // inputBottom is where the bottom of the visible frame falls inside the host, clamped to
        // between 1 and the host height. For example, with the host at y=0, height 1080 and a
        // visible bottom of 620, it is 620.
        int inputBottom = Math.min(height, Math.max(1, visible.bottom - location[1]));
        int leftInset = Math.max(0, visible.left - location[0]);
        int rightInset = Math.max(0, location[0] + width - visible.right);
        int topSceneInset = Math.max(0, visible.top - location[1]);

        WindowInsets rootInsets = keyboardHost.getRootWindowInsets();
        // From API 30 (R) the value is tightened further using the IME and safe-area insets. In
        // the example above, an IME inset of 460 gives 1080 - 460 - 0 = 620, so the limit stays at
        // 620.
        if (rootInsets != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            View root = keyboardHost.getRootView();
            int[] rootLocation = new int[2];
            root.getLocationOnScreen(rootLocation);
            Insets keyboard = rootInsets.getInsets(WindowInsets.Type.ime());
            Insets safeArea = rootInsets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            int rootBottom = rootLocation[1] + root.getHeight();
            inputBottom = Math.min(inputBottom, rootBottom
                    - Math.max(keyboard.bottom, safeArea.bottom) - location[1]);
            leftInset = Math.max(leftInset, safeArea.left);
            rightInset = Math.max(rightInset, safeArea.right);
            topSceneInset = Math.max(topSceneInset, safeArea.top);
        }

        // KeyboardAccessoryLayout.calculate turns the free area into pixel rectangles for the
        // message field and the recipient field, and both share one top edge and height.
        KeyboardAccessoryLayout layout = KeyboardAccessoryLayout.calculate(width, height,
                inputBottom, leftInset, topSceneInset, rightInset,
                getResources().getDisplayMetrics().density, keyboardBridgeWhisperMode);

        positionKeyboardField(keyboardBridge, layout.messageLeft, layout.top,
                layout.messageWidth, layout.height);
        applyKeyboardFontSize(keyboardBridge, layout.height);

        if (keyboardBridgeWhisperMode) {
            positionKeyboardField(whisperBridge, layout.recipientLeft, layout.top,
                    layout.recipientWidth, layout.height);
            applyKeyboardFontSize(whisperBridge, layout.height);
        }
    }

    private void positionKeyboardField(EditText field, int left, int top, int width, int height) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) field.getLayoutParams();
        // The method returns early when nothing has changed. setLayoutParams starts a new layout
        // pass, which fires the global layout listener again, so this early return is what stops
        // the loop.
        if (params.width == width && params.height == height
                && params.leftMargin == left && params.topMargin == top
                && params.gravity == (Gravity.TOP | Gravity.LEFT)) return;
        params.width = width;
        params.height = height;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.leftMargin = left;
        params.topMargin = top;
        params.rightMargin = 0;
        params.bottomMargin = 0;
        field.setLayoutParams(params);
        field.bringToFront();
    }

    private void applyFocusedTextLimit(android.widget.EditText target, int textLimit) {
        // A limit of 0 or less falls back to 511, and larger limits are capped at 511. For
        // example, 20 stays 20 and 1000 becomes 511.
        int limit = textLimit > 0 ? Math.min(textLimit, 511) : 511;
        target.setFilters(new InputFilter[] { new InputFilter.LengthFilter(limit) });
    }

    private void styleChatField(android.widget.EditText field, int height, String hint) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(Color.rgb(25, 20, 16));
        // Sizes scale with the field height. For a 126 px field: corner radius 56.7, stroke max(2,
        // 7) = 7, horizontal padding 31.
        background.setCornerRadius(height * 0.45f);
        background.setStroke(Math.max(2, height / 18), Color.rgb(146, 109, 62));
        field.setBackground(background);
        field.setAlpha(1f);
        field.setTextColor(Color.WHITE);
        field.setHintTextColor(Color.rgb(209, 190, 157));
        field.setHint(hint);
        field.setCursorVisible(true);
        applyKeyboardFontSize(field, height);
        int horizontalPadding = height / 4;
        field.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        field.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_ACTION_SEND);
        field.setElevation(8f);
    }

    private void applyKeyboardFontSize(android.widget.EditText field, int height) {
        // The text is never taller than 72% of the field or than the native height. For a 48 px
        // field and a native height of 40: min(40, 34.56) = 34.56 px. Sizes within half a pixel of
        // the current one are left alone.
        float fitted = Math.max(1f, Math.min(keyboardBridgeFontPixelHeight, height * 0.72f));
        if (Math.abs(field.getTextSize() - fitted) >= 0.5f) {
            field.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitted);
        }
    }

    private int dpToPx(int dp) {
        // Rounded and never below 1 px. For example, 48 dp at density 2.0 gives 96.
        return Math.max(1, Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics())));
    }

    private void submitFromKeyboard(long nativeGeneration, boolean chat) {
        // Enter is always forwarded to native code, together with the generation the field was
        // built for.
        nativeSendSpecialKey(KeyEvent.KEYCODE_ENTER, nativeGeneration);
        // Chat submissions close the bridge.
        if (nativeGeneration == keyboardBridgeGeneration && chat) {
            hideKeyboardBridge();
        }
    }

    // Drops any previous bridge fields and builds fresh ones bound to this generation.
    private void ensureKeyboardBridge(long nativeGeneration, boolean chat) {
        ensureKeyboardSurface();

        if (keyboardBridge != null || whisperBridge != null) {
            // The old fields' text is cleared with the clearing flag raised, so removing them
            // sends nothing to native code.
            keyboardBridgeGeneration = 0;
            clearingBridgeText = true;
            if (keyboardBridge != null) keyboardBridge.setText("");
            if (whisperBridge != null) whisperBridge.setText("");
            removeManagedView(keyboardBridge);
            removeManagedView(whisperBridge);
            keyboardBridge = null;
            whisperBridge = null;
            clearingBridgeText = false;
        }

        // Chat uses ChatEditText. The defaults below keep the field invisible, unfocusable and 1x1
        // until configureKeyboardBridge and updateKeyboardAccessoryLayout style and place it.
        keyboardBridge = chat ? new ChatEditText(this) : new android.widget.EditText(this);
        keyboardBridge.setSingleLine(true);
        keyboardBridge.setTextColor(Color.TRANSPARENT);
        keyboardBridge.setHintTextColor(Color.TRANSPARENT);
        keyboardBridge.setBackgroundColor(Color.TRANSPARENT);
        keyboardBridge.setCursorVisible(false);
        keyboardBridge.setIncludeFontPadding(false);
        keyboardBridge.setPadding(0, 0, 0, 0);
        keyboardBridge.setMinWidth(0);
        keyboardBridge.setMinimumWidth(0);
        keyboardBridge.setMinHeight(0);
        keyboardBridge.setMinimumHeight(0);
        keyboardBridge.setAlpha(0.01f);
        keyboardBridge.setAllCaps(false);
        keyboardBridge.setSaveEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Keep Android Autofill away from the bridge field.
            keyboardBridge.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            keyboardBridge.setAutofillHints();
        }
        keyboardBridge.setVisibility(View.GONE);
        keyboardBridge.setFocusable(false);
        keyboardBridge.setFocusableInTouchMode(false);
        keyboardBridge.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        keyboardBridge.setImeOptions(EditorInfo.IME_ACTION_DONE
                | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        keyboardBridge.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int after) {}
            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit sends the whole text, tagged with the generation captured when this
                // field was built. Chat text goes to the message slot (whisperFocused false), and
                // other text replaces the focused native field.
                if (!clearingBridgeText) {
                    if (chat) {
                        nativeReplaceChatFieldText(false, editable.toString(), nativeGeneration);
                    } else {
                        nativeReplaceFocusedText(editable.toString(), nativeGeneration);
                    }
                }
            }
        });
        keyboardBridge.setOnEditorActionListener((view, actionId, event) -> {
            // All of these actions submit, including IME_ACTION_UNSPECIFIED, so a keyboard that
            // reports no specific action still sends Enter.
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_SEND
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                submitFromKeyboard(nativeGeneration, chat);
                return true;
            }
            return false;
        });
        keyboardBridge.setOnKeyListener((view, keyCode, event) -> {
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                submitFromKeyboard(nativeGeneration, chat);
                return true;
            }
            // Delete is left to the EditText. The resulting text change reaches native code
            // through the TextWatcher, not as a key.
            if (keyCode == KeyEvent.KEYCODE_DEL) return false;
            // Tab and Escape have no text effect, so they are forwarded to native code as special
            // keys and consumed.
            if (keyCode == KeyEvent.KEYCODE_TAB
                    || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                nativeSendSpecialKey(keyCode, nativeGeneration);
                return true;
            }
            return false;
        });
        // The 1x1 top-left placement is temporary. positionKeyboardField replaces these
        // FrameLayout parameters, and it relies on the field having been added with
        // FrameLayout.LayoutParams.
        FrameLayout.LayoutParams bridgeParams =
                new FrameLayout.LayoutParams(1, 1, Gravity.START | Gravity.TOP);
        ((FrameLayout) keyboardHost).addView(keyboardBridge, bridgeParams);
        keyboardBridge.setOnApplyWindowInsetsListener((view, insets) -> {
            view.post(this::updateKeyboardAccessoryLayout);
            return insets;
        });

        whisperBridge = new ChatEditText(this);
        whisperBridge.setSingleLine(true);
        whisperBridge.setIncludeFontPadding(false);
        whisperBridge.setAllCaps(false);
        whisperBridge.setSaveEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            whisperBridge.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            whisperBridge.setAutofillHints();
        }
        whisperBridge.setVisibility(View.GONE);
        whisperBridge.setFocusable(false);
        whisperBridge.setFocusableInTouchMode(false);
        whisperBridge.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        whisperBridge.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(MAX_CHARACTER_NAME_LENGTH)
        });
        whisperBridge.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int after) {}
            @Override
            public void afterTextChanged(Editable editable) {
                // Recipient edits are forwarded only for chat fields, with whisperFocused set to
                // true so native code puts them in the recipient slot.
                if (!clearingBridgeText && chat) {
                    nativeReplaceChatFieldText(true, editable.toString(), nativeGeneration);
                }
            }
        });
        whisperBridge.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_SEND
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                submitFromKeyboard(nativeGeneration, chat);
                return true;
            }
            return false;
        });
        whisperBridge.setOnKeyListener((view, keyCode, event) -> {
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                    && keyCode == KeyEvent.KEYCODE_ENTER) {
                submitFromKeyboard(nativeGeneration, chat);
                return true;
            }
            return false;
        });
        FrameLayout.LayoutParams whisperParams =
                new FrameLayout.LayoutParams(1, 1, Gravity.START | Gravity.TOP);
        ((FrameLayout) keyboardHost).addView(whisperBridge, whisperParams);
    }

    /**
     * Returns the keyboard snapshot read through the KEYBOARD_SNAPSHOT_* indices.
     */
    private static native String[] nativeGetKeyboardSnapshot();
    /**
     * Called after the bridge holds the snapshot text for this generation.
     */
    private static native void nativeAcknowledgeKeyboardSnapshot(long generation);
    private static native void nativeSendSpecialKey(int keyCode, long generation);
    /**
     * Each call carries the full text of one field together with the generation it belongs to.
     */
    private static native void nativeReplaceChatFieldText(boolean whisperFocused, String text, long generation);
    private static native void nativeReplaceFocusedText(String text, long generation);
    /**
     * Receives the capped current display rate and the capped rate of the requested mode, in that
     * order.
     */
    private static native void nativeSetDisplayRefreshRate(float refreshRateHz, float allowedMaximumHz);
}
