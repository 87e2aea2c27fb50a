/*
 * Stand-in for the engine's side of VoiceAudio's binding (see ShadowMainActivity): the engine keeps
 * the bound instance, to start and stop voice, read capture frames and write playback frames.
 */
package com.cysavia.stubs;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.cysavia.main.android.VoiceAudio")
public class ShadowVoiceAudio {
    @Implementation
    protected static void nativeBind(@ClassName("com.cysavia.main.android.VoiceAudio") Object handle) {
        ShadowMainActivity.voice = handle;
    }

    @Implementation
    protected static void nativeUnbind(@ClassName("com.cysavia.main.android.VoiceAudio") Object handle) {
        if (ShadowMainActivity.voice == handle) ShadowMainActivity.voice = null;
    }
}
