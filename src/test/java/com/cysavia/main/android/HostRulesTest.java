package com.cysavia.main.android;

import static com.cysavia.main.android.ManifestRulesTest.refused;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.text.SpannedString;

import com.cysavia.stubs.UpdateServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The rules that need the Android host: the launch gate, the language check before play, the chat
 * limit and the package verification.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRulesTest extends HostedTest {
    @Test
    public void theGateRefusesStaleTokensAndKeepsUpdatesAndGamesApart() throws Exception {
        // A full launcher run comes first and cleanup closes it; the gate is process-wide, so the
        // direct calls below act on the state that run left.
        Harness.readyLauncher();
        Harness.cleanup();
        Intent late = LauncherGate.createGameIntent(app);
        // A game intent held for 31 s of shadow clock time must be refused when it is consumed.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        assertFalse(LauncherGate.consumeLaunch(late));

        assertTrue(LauncherGate.consumeLaunch(LauncherGate.createGameIntent(app)));
        // While the game from that intent runs, a data update may not begin; gameStopped frees the
        // gate again.
        assertFalse(LauncherGate.beginDataUpdate());
        LauncherGate.gameStopped();

        // An intent that was issued but not consumed does not block an update, but during the
        // update no new intent can be made, and completing the update voids the pending one.
        Intent pending = LauncherGate.createGameIntent(app);
        assertTrue(LauncherGate.beginDataUpdate());
        assertThrows(IllegalStateException.class, () -> LauncherGate.createGameIntent(app));
        LauncherGate.completeDataUpdate("manifest");
        assertFalse(LauncherGate.consumeLaunch(pending));
    }

    @Test
    public void theChosenLanguagesFilesMustBeInPlaceBeforePlay() throws Exception {
        // The TreeSet gives the sorted order that the data manifest requires, and it merges the
        // required files with every English overlay name.
        TreeSet<String> paths = new TreeSet<>(List.of(ManifestRulesTest.REQUIRED));
        for (String name : MobileLanguageOverlay.NAMES) paths.add("Local/Eng/" + name);
        JSONArray files = new JSONArray();
        for (String path : paths) {
            byte[] content = path.getBytes(StandardCharsets.UTF_8);
            files.put(UpdateServer.entry(path, content));
            File target = new File(app.getFilesDir(), "Data/" + path);
            target.getParentFile().mkdirs();
            // Every listed file is written with its path as content except the English Text.bmd,
            // which the manifest lists but the disk lacks.
            if (!path.equals("Local/Eng/Text.bmd")) Files.write(target.toPath(), content);
        }
        MobileDataManifest manifest = ManifestRulesTest.data(1, files);
        MobileText.setLocale("en");
        // With English chosen, prepareGame must fail on that absent file with the localized
        // message instead of letting the game start.
        IOException error = assertThrows(IOException.class, () -> MobileLanguage.prepareGame(app, manifest));
        assertEquals(MobileText.get("Os arquivos deste idioma ainda não estão disponíveis. Atualize os dados do jogo para continuar."),
                error.getMessage());
    }

    @Test
    public void chatLinesStopAtTheirMaximumWithoutSplittingAPair() {
        SpannedString almost = new SpannedString("a".repeat(ChatTextLimit.MAX_LENGTH - 1));
        int end = almost.length();
        // The line is one short of its cap, so of "bcd" only "b" is kept; "b" alone returns null,
        // which keeps the input as typed.
        assertEquals("b", ChatTextLimit.filter("bcd", 0, 3, almost, end, end).toString());
        assertNull(ChatTextLimit.filter("b", 0, 1, almost, end, end));
        // A surrogate pair needs two slots, so with one left nothing is inserted rather than half
        // of the pair.
        assertEquals("", ChatTextLimit.filter("\uD83D\uDE00", 0, 2, almost, end, end).toString());
        SpannedString full = new SpannedString("a".repeat(ChatTextLimit.MAX_LENGTH));
        assertEquals("", ChatTextLimit.filter("x", 0, 1, full, 0, 0).toString());
        // A full line refuses an insert, but replacing two characters with two keeps it at the
        // cap, so that edit passes.
        assertNull(ChatTextLimit.filter("xy", 0, 2, full, 0, 2));
    }

    @Test
    public void onlyANewerBuildOfThisAppFromItsSignerIsAccepted() throws Exception {
        MobileUpdateClient client = new MobileUpdateClient(app);
        File installed = new File(UpdateServer.site(), "cysavia-20625.apk");
        MobileUpdateManifest same = ManifestRulesTest.app(20625, "2.6.25", UpdateServer.packageItem(installed));
        // A package whose version code equals the installed 20625 is refused even though its file
        // and digests match.
        refused("Pacote incompatível com o jogo instalado.", () -> client.verifyPackage(installed, same));

        File next = new File(UpdateServer.site(), "cysavia-20626.apk");
        // Each later refusal changes one field of an otherwise matching item: first the
        // certificate digest, then the size by one byte.
        JSONObject other = UpdateServer.packageItem(next).put("certificateSha256", "0".repeat(64));
        MobileUpdateManifest signer = ManifestRulesTest.app(20626, "2.6.26", other);
        refused("O pacote não pertence à mesma instalação do CYSAVIA.", () -> client.verifyPackage(next, signer));
        JSONObject longer = UpdateServer.packageItem(next).put("size", next.length() + 1);
        MobileUpdateManifest size = ManifestRulesTest.app(20626, "2.6.26", longer);
        refused("Tamanho da atualização inválido.", () -> client.verifyPackage(next, size));
    }

    @Test
    public void theUpdateProviderServesOnlyItsFileForReading() throws Exception {
        // Only the verified update file is served: reads give its bytes, writes are refused, any
        // other path is not found and has no type, and deletes are unsupported.
        File update = MobileUpdateClient.verifiedFile(app);
        update.getParentFile().mkdirs();
        Files.write(update.toPath(), new byte[]{1, 2});
        try (InputStream input = app.getContentResolver().openInputStream(ApkUpdateProvider.URI)) {
            assertArrayEquals(new byte[]{1, 2}, input.readAllBytes());
        }
        assertThrows(SecurityException.class, () -> app.getContentResolver().openOutputStream(ApkUpdateProvider.URI));
        Uri other = ApkUpdateProvider.URI.buildUpon().path("other.apk").build();
        assertThrows(FileNotFoundException.class, () -> app.getContentResolver().openInputStream(other));
        assertNull(app.getContentResolver().getType(other));
        assertThrows(UnsupportedOperationException.class, () -> app.getContentResolver().delete(ApkUpdateProvider.URI, null, null));
    }
}
