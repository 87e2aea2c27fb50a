package com.cysavia.main.android;

import static com.cysavia.main.android.Harness.*;
import static com.cysavia.main.android.ManifestRulesTest.read;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.cysavia.stubs.UpdateServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends HostedTest {
    @Test
    public void termsGateTheLauncher() throws Exception {
        // Before the terms are accepted the launcher shows the Voice terms dialog and none of its
        // own art.
        LauncherActivity launcher = launcher();
        AlertDialog voice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(MobileText.get("Termos de uso do Voice"), shadowOf(voice).getTitle().toString());
        assertNull(find(launcher.getWindow().getDecorView(), ImageView.class, null));
        CheckBox agree = find(voice.getWindow().getDecorView(), CheckBox.class, null);
        Button next = voice.getButton(AlertDialog.BUTTON_POSITIVE);
        // The box stays disabled and the button reads Concluir leitura until the button is tapped
        // once to end the reading.
        assertFalse(agree.isEnabled());
        assertEquals(MobileText.get("Concluir leitura"), next.getText().toString());
        next.performClick();
        idle();
        assertTrue(agree.isEnabled());
        // After the reading ends the button becomes Continuar, but it stays disabled until the box
        // is ticked.
        assertEquals(MobileText.get("Continuar"), next.getText().toString());
        assertFalse(next.isEnabled());
        agree.setChecked(true);
        assertTrue(next.isEnabled());
        next.performClick();
        idle();
        AlertDialog rmt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(MobileText.get("Termos do RMT e saques"), shadowOf(rmt).getTitle().toString());
        // Here the box is ticked before the reading ends, so two taps are needed: the first ends
        // the reading, the second continues with the box still ticked.
        find(rmt.getWindow().getDecorView(), CheckBox.class, null).setChecked(true);
        rmt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        rmt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The launcher is built, its art and the update key load, and the check starts.
        ImageView art = find(launcher.getWindow().getDecorView(), ImageView.class, null);
        // Only after both dialogs are the launcher art and status built and the update check
        // started.
        assertEquals(R.drawable.launcher_art, shadowOf(art.getDrawable()).getCreatedFromResId());
        assertTrue(texts(launcher).contains(MobileText.get("Verificando atualização…")));
        assertTrue(InstallationTerms.accepted(app));
        // waitIdle lets the check finish before cleanup destroys this launcher.
        waitIdle(launcher);
        cleanup();

        // Launching again after acceptance adds no dialog, so the count of shown dialogs stays the
        // same.
        int shown = ShadowDialog.getShownDialogs().size();
        launcher();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        cleanup();

        // An older accepted version asks again, and declining closes the launcher.
        app.getSharedPreferences("cysavia_terms", Context.MODE_PRIVATE).edit().putString("rmt", "0").commit();
        // With the rmt entry set to an older version the RMT terms are asked again, and declining
        // them finishes the launcher and leaves the terms unaccepted.
        LauncherActivity again = launcher();
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(MobileText.get("Termos do RMT e saques"), shadowOf(asked).getTitle().toString());
        asked.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(again.isFinishing());
        assertFalse(InstallationTerms.accepted(app));
    }

    @Test
    public void checkInstallsTheDataFilesAndFallsBackOffline() throws Exception {
        // With the server stopped the first check fails and JOGAR stays disabled; the finally
        // restarts the server so a failed assertion here does not leave it down for the Verificar
        // tap below.
        UpdateServer.stop();
        LauncherActivity launcher;
        try {
            launcher = launcher();
            acceptTerms();
            waitIdle(launcher);
            assertTrue(texts(launcher).contains(MobileText.get(
                    "Não foi possível verificar a atualização. Confira a conexão e tente novamente.")));
            assertFalse(button(launcher, "JOGAR  ›").isEnabled());
        } finally {
            UpdateServer.start();
        }
        // Verificar runs the check again, which now downloads and installs the data files.
        button(launcher, "Verificar").performClick();
        waitIdle(launcher);
        assertTrue(texts(launcher).contains(MobileText.get("Tudo pronto para jogar")));
        assertTrue(button(launcher, "JOGAR  ›").isEnabled());
        File data = new File(app.getFilesDir(), "Data");
        // Each file holds the placeholder for its path; the 22 in the manifest is the byte length
        // of the Enc1.dat placeholder, 13 + 8 + 1.
        assertEquals("placeholder: Enc1.dat\n", read(new File(data, "Enc1.dat")));
        assertEquals("placeholder: Local/Spn/Item.bmd\n", read(new File(data, "Local/Spn/Item.bmd")));
        String manifest = read(new File(data, "mu_asset_manifest.txt"));
        assertTrue(manifest.contains("\nEnc1.dat|22|") && manifest.contains("\nLocal/Eng/Text.bmd|"));
        // The runtime settings select the English file set.
        assertTrue(read(new File(app.getFilesDir(), "client_runtime.ini")).contains("LangSelection=Eng"));

        // Offline again, the check falls back to the last saved update and finds the files
        // matching it, so JOGAR stays enabled, unlike the first offline run.
        UpdateServer.stop();
        try {
            button(launcher, "Verificar").performClick();
            waitIdle(launcher);
        } finally {
            UpdateServer.start();
        }
        assertTrue(texts(launcher).contains(MobileText.get("Arquivos conferidos com a última atualização salva.")));
        assertTrue(button(launcher, "JOGAR  ›").isEnabled());
    }

    @Test
    public void repairAsksThenFetchesADamagedFileAgain() throws Exception {
        LauncherActivity launcher = readyLauncher();
        // Overwriting one data file makes its size and content differ from the manifest.
        File damaged = new File(app.getFilesDir(), "Data/Dec2.dat");
        Files.write(damaged.toPath(), "damaged".getBytes());
        // Reparar first asks for confirmation in a dialog.
        button(launcher, "Reparar").performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(MobileText.get("Reparar arquivos do jogo"), shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitIdle(launcher);
        assertEquals("placeholder: Dec2.dat\n", read(damaged));
        // Only the damaged file is fetched again, so the count in the message is 1.
        assertTrue(texts(launcher).contains("1" + MobileText.get(" arquivos preparados. Os demais foram mantidos. Boa aventura!")));
    }

    @Test
    public void aNewerVersionIsDownloadedVerifiedAndInstalled() throws Exception {
        // Publishing 20626 over the installed 20625 makes the check download the newer package,
        // verify it and keep it for installing, with play blocked meanwhile.
        UpdateServer.publish(20626, "2.6.26");
        LauncherActivity launcher = readyLauncher();
        assertTrue(texts(launcher).contains(MobileText.get("Atualização pronta para instalar")));
        assertFalse(button(launcher, "JOGAR  ›").isEnabled());
        byte[] apk = Files.readAllBytes(new File(UpdateServer.site(), "cysavia-20626.apk").toPath());
        // The verified copy must be byte for byte the published package.
        assertArrayEquals(apk, Files.readAllBytes(MobileUpdateClient.verifiedFile(app).toPath()));

        Button install = button(launcher, "Instalar");
        // Without permission to install packages, Instalar first explains in a dialog and then
        // opens the system screen for this package's unknown sources.
        install.performClick();
        idle();
        AlertDialog allow = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(MobileText.get("Permitir atualização do CYSAVIA"), shadowOf(allow).getTitle().toString());
        allow.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Once the permission is granted a second tap goes to the installer; waitIdle lets the
        // launcher's worker finish so the installer intent has been started before it is read.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        install.performClick();
        waitIdle(launcher);
        Intent installer = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a content URI with read permission, and reading it through the
        // content resolver yields the same package bytes.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream input = app.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(apk, input.readAllBytes());
        }
    }

    @Test
    public void playOpensTheGameOnceAndClosesTheLauncher() throws Exception {
        LauncherActivity launcher = readyLauncher();
        // Tapping JOGAR finishes the launcher as it sends the game intent.
        button(launcher, "JOGAR  ›").performClick();
        assertTrue(launcher.isFinishing());
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // A copy of the same intent is kept to try a second launch with it.
        Intent again = new Intent(intent);
        MainActivity game = start(MainActivity.class, intent);
        assertTrue(game.isGameLaunchAuthorized());
        assertTrue(game.getVerifiedDataManifestFromLauncher().contains("\nEnc1.dat|22|"));
        // The second start with that intent is refused and finishes, while the first game keeps
        // running.
        MainActivity second = start(MainActivity.class, again);
        assertFalse(second.isGameLaunchAuthorized());
        assertTrue(second.isFinishing());
        assertFalse(game.isFinishing());
    }

    /**
     * The device locale is Brazilian Portuguese, so the launcher starts in Portuguese.
     */
    @Test
    @Config(qualifiers = "pt-rBR")
    public void englishIsSavedShownAndItsFilesCheckedBeforePlay() throws Exception {
        LauncherActivity launcher = readyLauncher();
        assertEquals("pt", MobileText.locale());
        File english = new File(app.getFilesDir(), "Data/Local/Eng/Text.bmd");
        // The English text file is damaged while Portuguese is active, so switching to English
        // must repair it.
        Files.write(english.toPath(), "damaged".getBytes());
        button(launcher, "PT  ▾").performClick();
        idle();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The second entry of the language list is English, and choosing it saves the locale to
        // preferences.
        choice.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("en", app.getSharedPreferences("cysavia_language", Context.MODE_PRIVATE).getString("locale", ""));
        assertNotNull(button(launcher, "EN  ▾"));
        // The labels switch to English at once, and a new check starts with its English status.
        assertTrue(texts(launcher).contains("Checking for updates…"));
        waitIdle(launcher);
        assertTrue(texts(launcher).contains("Ready to play"));
        // The check restores the damaged English file and selects English in the runtime settings.
        assertEquals("placeholder: Local/Eng/Text.bmd\n", read(english));
        assertTrue(read(new File(app.getFilesDir(), "client_runtime.ini")).contains("LangSelection=Eng"));
    }

    @Test
    public void communityLinksOpenABrowserOrSayThereIsNone() throws Exception {
        LauncherActivity launcher = readyLauncher();
        String[] targets = {"https://examplegame.example/news/", "https://www.examplegame.example",
                "https://forum.examplegame.example/", "https://shop.examplegame.example/",
                "https://discord.gg/examplegame", "https://www.instagram.com/examplegame/",
                "https://www.facebook.com/examplegame/", "https://www.youtube.com/@examplegame"};
        // Each menu entry, in order, must start a view intent for its own target.
        for (int index = 0; index < targets.length; index++) {
            button(launcher, "Comunidade").performClick();
            idle();
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
            Intent browser = shadowOf(launcher).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(targets[index], browser.getDataString());
        }
        // With activity checks on no browser resolves the intent, and the launcher shows a toast
        // instead.
        shadowOf(app).checkActivities(true);
        button(launcher, "Comunidade").performClick();
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(MobileText.get("Nenhum navegador disponível neste celular."), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsSaveCheckAndClearTheLoginThatTheGameReads() throws Exception {
        LauncherActivity launcher = readyLauncher();
        AlertDialog dialog = settings(launcher);
        CheckBox save = find(dialog.getWindow().getDecorView(), CheckBox.class, null);
        save.setChecked(true);
        EditText login = find(dialog.getWindow().getDecorView(), EditText.class, null);
        // The password field is the third child of the login field's parent in the dialog layout.
        EditText password = (EditText) ((ViewGroup) login.getParent()).getChildAt(2);
        login.setText("player1");
        password.setText("secret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Valid entries are saved and the dialog closes.
        assertFalse(dialog.isShowing());

        dialog = settings(launcher);
        save = find(dialog.getWindow().getDecorView(), CheckBox.class, null);
        login = find(dialog.getWindow().getDecorView(), EditText.class, null);
        password = (EditText) ((ViewGroup) login.getParent()).getChildAt(2);
        assertTrue(save.isChecked());
        assertEquals("player1", login.getText().toString());
        assertEquals("secret", password.getText().toString());
        // A login with an accented letter fails the rule, so the dialog stays open with the error
        // on the password field, and cancelling keeps the saved values.
        login.setText("jogadôr");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(MobileText.get("Use até 10 caracteres no login e na senha, sem acentos."), password.getError().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        button(launcher, "JOGAR  ›").performClick();
        MainActivity game = start(MainActivity.class, shadowOf(launcher).getNextStartedActivity());
        // The game started from JOGAR receives the saved login and password.
        assertEquals("player1", game.getSavedLoginFromLauncher());
        assertEquals("secret", game.getSavedPasswordFromLauncher());
        // A game started without the launcher's intent gets empty credentials.
        MainActivity unauthorized = start(MainActivity.class, new Intent(app, MainActivity.class));
        assertEquals("", unauthorized.getSavedLoginFromLauncher());
        assertEquals("", unauthorized.getSavedPasswordFromLauncher());
        cleanup();

        launcher = readyLauncher();
        dialog = settings(launcher);
        // Unticking save and confirming clears the saved login, and the box stays unticked when
        // the dialog reopens.
        find(dialog.getWindow().getDecorView(), CheckBox.class, null).setChecked(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog = settings(launcher);
        assertFalse(find(dialog.getWindow().getDecorView(), CheckBox.class, null).isChecked());
        assertEquals("", find(dialog.getWindow().getDecorView(), EditText.class, null).getText().toString());
    }

    /**
     * Opens the settings dialog and returns it after the main looper has run.
     */
    private static AlertDialog settings(LauncherActivity launcher) {
        button(launcher, "Configurações").performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
