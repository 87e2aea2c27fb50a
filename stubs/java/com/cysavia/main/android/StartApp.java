/*
 * The start: no device runs here, so Robolectric plays the Android host's part, on a landscape
 * phone screen, with the update server stand-in publishing the installed version. It does what a
 * new user does, from the manifest's launcher entry to the game's loading screen, prints what each
 * screen shows and saves target/launcher.png and target/game.png. Run it with the README's command.
 */
package com.cysavia.main.android;

import static com.cysavia.main.android.Harness.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        setUp();
        LauncherActivity launcher = launcher();
        System.out.println("\n== Opened from the launcher entry: " + launcher.getClass().getSimpleName());
        acceptTerms(dialog -> print("Dialog: " + shadowOf(dialog).getTitle(), dialog.getWindow().getDecorView()));
        print("Launcher, checking", launcher.getWindow().getDecorView());
        waitIdle(launcher);
        print("Launcher, check done", launcher.getWindow().getDecorView());
        save(launcher, "target/launcher.png");

        button(launcher, "JOGAR  ›").performClick();
        MainActivity game = start(MainActivity.class,
                shadowOf(launcher).getNextStartedActivity());
        System.out.println("\n== Tapped JOGAR: the launcher is "
                + (launcher.isFinishing() ? "closed" : "open") + "; the game "
                + (game.isGameLaunchAuthorized() ? "runs, showing its loading screen until the engine hides it"
                : "was refused"));
        save(game, "target/game.png");
        cleanup();
    }

    /**
     * Prints the texts the view shows and each button's state.
     */
    private static void print(String title, View root) {
        System.out.println("\n== " + title);
        System.out.print(texts(root).replaceAll("(?m)^", "   "));
        printButtons(root);
    }

    private static void printButtons(View view) {
        if (view instanceof Button && view.getVisibility() == View.VISIBLE)
            System.out.println("   [" + ((Button) view).getText() + "] " + (view.isEnabled() ? "enabled" : "disabled"));
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                printButtons(((ViewGroup) view).getChildAt(index));
        }
    }

    private static void save(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("   saved " + path);
    }
}
