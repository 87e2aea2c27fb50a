/*
 * Stores the chosen game language in shared preferences and applies it to MobileText. Before
 * launch, prepareGame installs the bundled language files and checks every required file of the
 * selected locale against the data folder. It then writes the locale into client_runtime.ini and
 * returns the native manifest text from the install.
 */
package com.cysavia.main.android;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class MobileLanguage {
    private static final String PREFS = "cysavia_language";
    /**
     * Each name must exist under the selected locale's folder and match its manifest entry before
     * the game starts.
     */
    private static final String[] REQUIRED = {
            "BuffEffect.bmd",
            "Dialog.bmd",
            "Item.bmd",
            "ItemSetOption.bmd",
            "JewelOfHarmonyOption.bmd",
            "movereq.bmd",
            "NpcName.txt",
            "Quest.bmd",
            "Skill.bmd",
            "Slide.bmd",
            "Text.bmd",
            "language.manifest"
    };

    private MobileLanguage() {}

    /**
     * Uses the saved locale when one exists; otherwise a present client_runtime.ini means an
     * earlier install and selects "pt", and a fresh install uses the device language.
     */
    static void initialize(Context context) {
        // Sem idioma salvo, uma instalação existente continua em português.
        boolean existingInstall =
                new File(context.getFilesDir(), "client_runtime.ini").isFile();
        String fallback = existingInstall
                ? "pt" : MobileText.canonical(Locale.getDefault().getLanguage());
        MobileText.setLocale(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("locale", fallback));
    }

    static void choose(Context context, String requestedLocale) throws Exception {
        String locale = MobileText.canonical(requestedLocale);
        // commit writes synchronously and reports failure, so the in-memory locale changes only
        // after the choice is stored.
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("locale", locale).commit()) {
            throw new IOException(MobileText.get("Não foi possível salvar o idioma. "
                    + "Tente novamente."));
        }
        MobileText.setLocale(locale);
    }

    static String prepareGame(Context context, MobileDataManifest verifiedManifest)
            throws Exception {
        MobileLanguageOverlay.Result applied = MobileBundledLanguages.install(
                context, verifiedManifest);
        String selectedPrefix = "Local/" + MobileText.folder(MobileText.locale()) + "/";
        // Keyed by exact path, so lookups for required files are case-sensitive.
        Map<String, MobileDataManifest.Entry> paths = new HashMap<>();
        for (MobileDataManifest.Entry entry : applied.files) {
            paths.put(entry.path, entry);
        }

        // Confere cada arquivo obrigatório do idioma escolhido antes de o jogo
        // carregar qualquer texto.
        for (String name : REQUIRED) {
            MobileDataManifest.Entry entry = paths.get(selectedPrefix + name);
            // A missing entry, a non-positive size, or a file on disk whose size or hash differs
            // all fail with the same message.
            if (entry == null || entry.size <= 0 || !MobileDataUpdater.matches(
                    MobileDataUpdater.beneath(new File(context.getFilesDir(), "Data"),
                            entry.path), entry)) {
                throw new IOException(MobileText.get("Os arquivos deste idioma ainda "
                        + "não estão disponíveis. Atualize os dados do jogo para continuar."));
            }
        }

        File runtime = MobileDataUpdater.beneath(context.getFilesDir(),
                "client_runtime.ini");
        String text;
        // Uses the copy in the files directory when present, otherwise the bundled asset, reading
        // at most 64 KiB through readLimited.
        try (InputStream input = runtime.isFile()
                ? new FileInputStream(runtime)
                : context.getAssets().open("client_runtime.ini")) {
            text = new String(MobileUpdateClient.readLimited(input, 64 * 1024),
                    StandardCharsets.UTF_8);
        }
        String updated = RuntimeLanguageSettings.apply(text, MobileText.locale());
        // Also written when the file did not exist, so the first run stores a local copy;
        // failWrite discards the partial write and leaves the previous file intact.
        if (!updated.equals(text) || !runtime.isFile()) {
            AtomicFile atomic = new AtomicFile(runtime);
            FileOutputStream output = null;
            try {
                output = atomic.startWrite();
                output.write(updated.getBytes(StandardCharsets.UTF_8));
                atomic.finishWrite(output);
            } catch (Exception error) {
                if (output != null) {
                    atomic.failWrite(output);
                }
                throw error;
            }
        }
        return applied.nativeManifest;
    }
}
