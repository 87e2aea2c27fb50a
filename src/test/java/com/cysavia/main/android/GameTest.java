/*
 * Robolectric tests of MainActivity's calls to and from the engine. game and the other helpers
 * come from Harness. The engine side is played by ShadowMainActivity's static fields, which feed
 * snapshots in and record what the activity sends back. The tests cover the loading and error
 * screens, refusal of a stray launch, the foreground session service, the keyboard popup, display
 * mode choice and voice audio.
 */
package com.cysavia.main.android;

import static com.cysavia.main.android.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioTrack;
import android.view.Display;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.cysavia.stubs.ShadowMainActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class GameTest extends HostedTest {
    @Test
    public void onlyAnAuthorizedLaunchRunsAndShowsLoadingUntilTheEngineHidesIt() throws Exception {
        MainActivity game = game();
        assertTrue(game.isGameLaunchAuthorized());
        // The loading image stays on screen until the engine asks for it to be hidden.
        assertNotNull(find(game.getWindow().getDecorView(), ImageView.class, null));
        game.hideLoadingFromNative();
        idle();
        assertNull(find(game.getWindow().getDecorView(), ImageView.class, null));
        // The error is reported twice, but its text must appear only once. indexOf equals
        // lastIndexOf only for a single occurrence.
        game.showStartupErrorFromNative();
        game.showStartupErrorFromNative();
        idle();
        // The key holds a backslash followed by n. The lookup uses the key as written, and the
        // result is then turned into a real line break.
        String error = MobileText.get("Não foi possível preparar o jogo.\\nFeche o aplicativo e tente novamente.")
                .replace("\\n", "\n");
        String screen = texts(game);
        assertEquals(screen.indexOf(error), screen.lastIndexOf(error));
        assertTrue(screen.contains(error));

        // A launch that did not come from the launcher finishes at once, carries no verified
        // manifest and sends the user to LauncherActivity.
        MainActivity stray = start(MainActivity.class, new Intent(app, MainActivity.class));
        assertTrue(stray.isFinishing());
        assertNull(stray.getVerifiedDataManifestFromLauncher());
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(stray).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aConnectedSessionRunsInTheForegroundUntilItEnds() throws Exception {
        MainActivity game = game();
        // A connected report starts GameSessionService and asks for POST_NOTIFICATIONS. The second
        // report must not ask again, which the unchanged request object shows.
        game.updateGameSessionFromNative(true);
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GameSessionService.class.getName(), started.getComponent().getClassName());
        var asked = shadowOf(game).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        game.updateGameSessionFromNative(true);
        idle();
        assertSame(asked, shadowOf(game).getLastRequestedPermission());

        // The service is built with the intent the game started. Since it does not stop itself,
        // the game was attached and connected when onStartCommand ran.
        ServiceController<GameSessionService> service = Robolectric.buildService(GameSessionService.class, started);
        service.create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(MobileText.get("CYSAVIA — personagem conectado"),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MobileText.get("Sua sessão continua. Toque para voltar ao jogo."),
                notification.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        Notification.Action end = notification.actions[0];
        assertEquals(MobileText.get("Encerrar jogo"), end.title.toString());
        // Replaying the end action's saved intent passes ACTION_END to onStartCommand, which
        // finishes the game and stops the service.
        service.withIntent(shadowOf(end.actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(game.isFinishing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // A disconnect report stops the service from outside it.
        game.updateGameSessionFromNative(false);
        idle();
        assertEquals(GameSessionService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theKeyboardPopupEditsTheEnginesFields() throws Exception {
        MainActivity game = game();
        ShadowMainActivity.keyboardSnapshot = new String[]{"5", "0", "0", "0", "1", "0", "0", "10", "abc", "", "", "14"};
        game.showKeyboardFromNative();
        idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The snapshot's first value is the generation, and the popup acknowledges 5. "abc" is the
        // text of the field found next.
        assertEquals(5, ShadowMainActivity.acknowledgedGeneration);
        EditText field = find(popup.getContentView(), EditText.class, "abc");
        field.setText("abcd");
        // Each edit reaches the engine at once, keyed by the acknowledged generation 5.
        assertEquals("abcd", ShadowMainActivity.focusedText.get(5L));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Enter is not typed as text. It is sent as a special key together with the generation.
        assertArrayEquals(new long[]{KeyEvent.KEYCODE_ENTER, 5}, ShadowMainActivity.specialKeys.get(0));
        game.hideKeyboardFromNative();
        idle();
        assertFalse(popup.isShowing());

        ShadowMainActivity.keyboardSnapshot = new String[]{"6", "1", "1", "1", "0", "0", "0", "0", "", "hi", "Bob", "14"};
        game.showKeyboardFromNative();
        idle();
        assertEquals(6, ShadowMainActivity.acknowledgedGeneration);
        EditText message = find(popup.getContentView(), EditText.class, "hi");
        EditText recipient = find(popup.getContentView(), EditText.class, "Bob");
        assertTrue(message instanceof ChatEditText && recipient instanceof ChatEditText);
        FrameLayout.LayoutParams left = (FrameLayout.LayoutParams) recipient.getLayoutParams();
        FrameLayout.LayoutParams right = (FrameLayout.LayoutParams) message.getLayoutParams();
        // In whisper mode the recipient sits first in the row, narrower than the message, with a
        // gap between them and the same top.
        assertTrue(left.width > 1 && right.width > left.width);
        assertTrue(left.leftMargin + left.width < right.leftMargin);
        assertEquals(left.topMargin, right.topMargin);
        recipient.setText("Ann");
        assertEquals("Ann", ShadowMainActivity.whisperText.get(6L));

        // This snapshot has 11 values instead of 12, so it is not acknowledged and the generation
        // stays at 6.
        ShadowMainActivity.keyboardSnapshot = new String[]{"7", "0", "0", "0", "0", "0", "0", "0", "", "", ""};
        game.showKeyboardFromNative();
        idle();
        assertEquals(6, ShadowMainActivity.acknowledgedGeneration);
    }

    @Test
    public void theDisplayRunsAtSixtyHertzInTheCurrentSize() throws Exception {
        Display display = ShadowDisplay.getDefaultDisplay();
        Display.Mode current = display.getMode();
        int width = current.getPhysicalWidth();
        int height = current.getPhysicalHeight();
        // The current mode runs at 120 Hz, above the 60 Hz cap. Mode 91 has a different width.
        // That leaves mode 90 at 60 Hz as the only match.
        ShadowDisplayManager.setSupportedModes(display.getDisplayId(),
                new Display.Mode(current.getModeId(), width, height, 120f),
                new Display.Mode(90, width, height, 60f),
                new Display.Mode(91, width + 100, height, 90f));
        shadowOf(display).setRefreshRate(120f);
        MainActivity game = game();
        assertEquals(90, game.getWindow().getAttributes().preferredDisplayModeId);
        assertEquals(60f, game.getWindow().getAttributes().preferredRefreshRate, 0f);
        // The current rate of 120 Hz is above the cap, so capRefreshRate reports 60 to the engine.
        assertEquals(60f, ShadowMainActivity.refreshRate, 0f);
        assertEquals(60f, ShadowMainActivity.allowedMaximumRefreshRate, 0f);
    }

    @Test
    public void voicePlaysAndCapturesOnlyInTheForeground() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AtomicReference<byte[]> played = new AtomicReference<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.compareAndSet(null, data);
        ShadowAudioTrack.addAudioDataListener(listener);
        // Every capture read fills the buffer with the sample value 7.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int index = 0; index < size; index++) buffer[offset + index] = 7;
                return size;
            }
        });
        try {
            MainActivity game = game();
            VoiceAudio voice = (VoiceAudio) ShadowMainActivity.voice;
            assertTrue(voice.start());
            short[] frame = new short[320];
            // The sample 0x1234, written little-endian, puts 0x34 first. The copy for the second
            // channel starts two bytes later.
            frame[0] = 0x1234;
            assertTrue(voice.writePlayback(frame, 320));
            waitFor(() -> played.get() != null);
            // Each mono sample goes to both stereo channels, little-endian.
            assertEquals(0x34, played.get()[0]);
            assertEquals(0x34, played.get()[2]);
            voice.setCaptureEnabled(true);
            short[] captured = new short[320];
            // The first reads can return fewer samples while capture starts, so the test waits for
            // a full frame.
            waitFor(() -> voice.readCapture(captured, 320) == 320);
            assertEquals(7, captured[319]);

            // While paused, playback is refused and capture returns no samples.
            controller(game).pause();
            assertFalse(voice.isForeground());
            assertFalse(voice.writePlayback(frame, 320));
            assertEquals(0, voice.readCapture(captured, 320));
            controller(game).resume();

            // With the permission denied, requestMicrophonePermission must ask for RECORD_AUDIO
            // with VoiceAudio.PERMISSION_REQUEST.
            shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
            voice.update();
            voice.requestMicrophonePermission();
            idle();
            var asked = shadowOf(game).getLastRequestedPermission();
            assertEquals(VoiceAudio.PERMISSION_REQUEST, asked.requestCode);
            assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        } finally {
            // The audio listener and source are static, so they are removed even when an assertion
            // fails.
            ShadowAudioTrack.removeAudioDataListener(listener);
            ShadowAudioRecord.clearSource();
        }
    }
}
