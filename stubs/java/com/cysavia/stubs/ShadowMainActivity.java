/*
 * Stand-in for libcysavia_main, the game's native engine, which is not rebuilt here. It holds what
 * the engine would: the keyboard snapshot it offers, the text each field sends back by generation,
 * the special keys, the acknowledged generation, the last refresh rates and the bound VoiceAudio.
 * A test or the start acts as the engine by setting the snapshot and calling MainActivity's
 * ...FromNative methods and VoiceAudio's public ones.
 */
package com.cysavia.stubs;

import com.cysavia.main.android.MainActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowNativeActivity {
    /**
     * The 12 strings that MainActivity's KEYBOARD_SNAPSHOT_* indexes name, or null for none.
     */
    public static volatile String[] keyboardSnapshot;
    public static volatile long acknowledgedGeneration;
    public static final Map<Long, String> focusedText = new ConcurrentHashMap<>();
    public static final Map<Long, String> chatText = new ConcurrentHashMap<>();
    public static final Map<Long, String> whisperText = new ConcurrentHashMap<>();
    /**
     * Each special key as {keyCode, generation}.
     */
    public static final List<long[]> specialKeys = new CopyOnWriteArrayList<>();
    public static volatile float refreshRate;
    public static volatile float allowedMaximumRefreshRate;
    /**
     * The VoiceAudio bound by the game, or null.
     */
    public static volatile Object voice;

    @Resetter
    public static void reset() {
        keyboardSnapshot = null;
        acknowledgedGeneration = 0;
        focusedText.clear();
        chatText.clear();
        whisperText.clear();
        specialKeys.clear();
        refreshRate = 0;
        allowedMaximumRefreshRate = 0;
        voice = null;
    }

    @Implementation
    protected static String[] nativeGetKeyboardSnapshot() {
        String[] snapshot = keyboardSnapshot;
        return snapshot == null ? null : snapshot.clone();
    }

    @Implementation
    protected static void nativeAcknowledgeKeyboardSnapshot(long generation) {
        acknowledgedGeneration = generation;
    }

    @Implementation
    protected static void nativeSendSpecialKey(int keyCode, long generation) {
        specialKeys.add(new long[]{keyCode, generation});
    }

    @Implementation
    protected static void nativeReplaceChatFieldText(boolean whisperFocused, String text, long generation) {
        (whisperFocused ? whisperText : chatText).put(generation, text);
    }

    @Implementation
    protected static void nativeReplaceFocusedText(String text, long generation) {
        focusedText.put(generation, text);
    }

    @Implementation
    protected static void nativeSetDisplayRefreshRate(float refreshRateHz, float allowedMaximumHz) {
        refreshRate = refreshRateHz;
        allowedMaximumRefreshRate = allowedMaximumHz;
    }
}
