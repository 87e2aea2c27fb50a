package com.cysavia.main.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cysavia.stubs.UpdateServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as its user does: from the launcher entry of the manifest, through the terms, to the
 * game. The activities it starts are destroyed by cleanup, since the launch gate is process-wide.
 */
final class Harness {
    private static final List<ActivityController<?>> started = new ArrayList<>();

    private Harness() {}

    static void setUp() throws Exception {
        UpdateServer.start();
        UpdateServer.publish(20625, "2.6.25");
    }

    static void cleanup() {
        for (int index = started.size() - 1; index >= 0; index--) {
            try {
                started.get(index).pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // A finished activity may already be destroyed.
            }
        }
        started.clear();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        controller.setup();
        idle();
        return controller.get();
    }

    static ActivityController<?> controller(Activity activity) {
        for (ActivityController<?> controller : started)
            if (controller.get() == activity) return controller;
        throw new IllegalArgumentException("not started here");
    }

    /**
     * Starts the activity that the manifest's launcher entry names.
     */
    static LauncherActivity launcher() throws Exception {
        var app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return (LauncherActivity) start(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch);
    }

    /**
     * Reads each terms dialog to its end, ticks its box and continues, as a user does; seen gets
     * each dialog before it is read and once it is ticked.
     */
    static void acceptTerms(Consumer<AlertDialog> seen) {
        for (String title : new String[]{"Termos de uso do Voice", "Termos do RMT e saques"}) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(MobileText.get(title), shadowOf(dialog).getTitle().toString());
            seen.accept(dialog);
            CheckBox agree = find(dialog.getWindow().getDecorView(), CheckBox.class, null);
            if (!agree.isEnabled()) dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            agree.setChecked(true);
            seen.accept(dialog);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    static void acceptTerms() {
        acceptTerms(dialog -> { });
    }

    /**
     * A launcher whose terms are accepted and whose check has ended.
     */
    static LauncherActivity readyLauncher() throws Exception {
        LauncherActivity launcher = launcher();
        if (!InstallationTerms.accepted(launcher)) acceptTerms();
        waitIdle(launcher);
        return launcher;
    }

    /**
     * Taps JOGAR on a ready launcher and starts the game with the intent it sends.
     */
    static MainActivity game() throws Exception {
        LauncherActivity launcher = readyLauncher();
        button(launcher, "JOGAR  ›").performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return start(MainActivity.class, intent);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Waits up to about 30 s of real time; the clock here is the host's, which idle moves on.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int attempt = 0; !condition.getAsBoolean(); attempt++) {
            assertTrue("timed out", attempt < 1500);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }

    /**
     * Waits until the launcher's worker is done, which enables Reparar again.
     */
    static void waitIdle(LauncherActivity launcher) {
        idle();
        waitFor(() -> button(launcher, "Reparar").isEnabled());
    }

    static Button button(Activity activity, String key) {
        return find(activity.getWindow().getDecorView(), Button.class, MobileText.get(key));
    }

    /**
     * The first view of the type, and with that text when one is given.
     */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString())))
            return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                T found = find(((ViewGroup) view).getChildAt(index), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Every text that the view shows, one a line.
     */
    static String texts(View view) {
        StringBuilder result = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) result.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                result.append(texts(((ViewGroup) view).getChildAt(index)));
        }
        return result.toString();
    }

    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
