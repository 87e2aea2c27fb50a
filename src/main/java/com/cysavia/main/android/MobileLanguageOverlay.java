/*
 * Decides which bundled language folders (Por, Eng and Spn, twelve files each) to install, then
 * stages, verifies and publishes them into Data. Folders that already appear in the verified
 * manifest are kept, and the rest come from the bundle. Staging follows the same ready-file scheme
 * as MobileDataUpdater, in a separate stage folder. install ends by writing a manifest that merges
 * the verified entries with the bundled ones and returns it.
 */
package com.cysavia.main.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class MobileLanguageOverlay {
    /**
     * Twelve names per folder, so select expects exactly 36 bundled entries.
     */
    static final String[] NAMES = {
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

    /**
     * Opens a bundled file by its manifest path.
     */
    interface Assets {
        InputStream open(String path) throws Exception;
    }

    static final class Result {
        /**
         * Merged entries in path order, matching the lines of nativeManifest.
         */
        final List<MobileDataManifest.Entry> files;
        final String nativeManifest;

        Result(List<MobileDataManifest.Entry> files, String nativeManifest) {
            this.files = files;
            this.nativeManifest = nativeManifest;
        }
    }

    private MobileLanguageOverlay() {}

    /**
     * Validates the bundle and returns the bundled entries for each folder absent from the
     * verified manifest. A bundle passes only with exactly 36 entries, each on an expected path,
     * sized 1 byte to 8 MiB, with a lowercase 64-character hex hash and no duplicate path. Because
     * the count matches and duplicates are rejected, every expected path is then present.
     */
    static List<MobileDataManifest.Entry> select(
            List<MobileDataManifest.Entry> verifiedManifest,
            List<MobileDataManifest.Entry> bundledManifest) {
        // Null values: the map serves only as the set of allowed paths.
        Map<String, MobileDataManifest.Entry> expected = new HashMap<>();
        for (String language : new String[]{"Por", "Eng", "Spn"}) {
            for (String name : NAMES) {
                expected.put("Local/" + language + "/" + name, null);
            }
        }
        if (bundledManifest.size() != expected.size()) {
            throw invalid();
        }
        Map<String, MobileDataManifest.Entry> bundled = new HashMap<>();
        for (MobileDataManifest.Entry entry : bundledManifest) {
            if (!expected.containsKey(entry.path) || entry.size <= 0
                    || entry.size > 8L * 1024L * 1024L
                    || !entry.sha256.matches("[0-9a-f]{64}")
                    || bundled.put(entry.path, entry) != null) {
                throw invalid();
            }
        }
        List<MobileDataManifest.Entry> selected = new ArrayList<>();
        for (String language : new String[]{"Por", "Eng", "Spn"}) {
            String prefix = "Local/" + language + "/";
            Map<String, MobileDataManifest.Entry> current = new HashMap<>();
            boolean installed = false;
            for (MobileDataManifest.Entry entry : verifiedManifest) {
                // Matched case-insensitively, so "local/eng/Item.bmd" marks Eng as installed.
                if (entry.path.toLowerCase(Locale.ROOT).startsWith(
                        prefix.toLowerCase(Locale.ROOT))) {
                    current.put(entry.path, entry);
                    installed = true;
                }
            }
            if (installed) {
                // Não aplica uma sobreposição num prefixo parcialmente atualizado.
                for (String name : NAMES) {
                    // The completeness check uses exact case, so a folder present under different
                    // casing throws instead of being skipped.
                    if (!current.containsKey(prefix + name)) {
                        throw invalid();
                    }
                }
                continue;
            }
            // Folder absent from the verified manifest: all twelve bundled entries are taken, in
            // folder order Por, Eng, Spn.
            for (String name : NAMES) {
                selected.add(bundled.get(prefix + name));
            }
        }
        return selected;
    }

    static Result install(File root, List<MobileDataManifest.Entry> verifiedManifest,
            List<MobileDataManifest.Entry> bundledManifest, Assets assets,
            MobileDataUpdater.Publisher publisher) throws Exception {
        List<MobileDataManifest.Entry> selected = select(verifiedManifest,
                bundledManifest);
        File data = MobileDataUpdater.beneath(root, "Data");
        File stage = MobileDataUpdater.beneath(root, "mobile-language-update");
        ensure(stage);
        List<MobileDataManifest.Entry> pending = new ArrayList<>();
        for (MobileDataManifest.Entry entry : selected) {
            checkInterrupted();
            // Files that already match on disk are neither staged nor republished.
            if (MobileDataUpdater.matches(MobileDataUpdater.beneath(data, entry.path),
                    entry)) {
                continue;
            }
            pending.add(entry);
            File ready = MobileDataUpdater.beneath(stage, entry.sha256 + ".ready");
            // A staged file left by an earlier run is reused without reopening the asset.
            if (MobileDataUpdater.matches(ready, entry)) {
                continue;
            }
            File part = MobileDataUpdater.beneath(stage, entry.sha256 + ".part");
            try (InputStream input = assets.open(entry.path)) {
                // write enforces the exact size; the hash is checked next, and a mismatching part
                // is deleted before failing.
                write(input, part, entry.size);
            }
            if (!MobileDataUpdater.matches(part, entry)) {
                part.delete();
                throw invalid();
            }
            publisher.replace(part, ready);
        }

        if (!pending.isEmpty()) {
            // The marker is removed only when at least one file will be replaced, and before any
            // of them is.
            File verified = MobileDataUpdater.beneath(root, "mu_asset_verified_v2.txt");
            if (verified.exists() && !verified.delete()) {
                throw new IOException("Não foi possível iniciar a atualização dos arquivos.");
            }
        }
        for (MobileDataManifest.Entry entry : pending) {
            checkInterrupted();
            File target = MobileDataUpdater.beneath(data, entry.path);
            ensure(target.getParentFile());
            File ready = MobileDataUpdater.beneath(stage, entry.sha256 + ".ready");
            File copy = MobileDataUpdater.beneath(stage, "publish.part");
            // Copied through write so the size is checked again; the staged file stays until the
            // manifest is published.
            try (InputStream input = new FileInputStream(ready)) {
                write(input, copy, entry.size);
            }
            if (!MobileDataUpdater.matches(copy, entry)) {
                throw invalid();
            }
            publisher.replace(copy, target);
        }

        TreeMap<String, MobileDataManifest.Entry> merged = new TreeMap<>();
        for (MobileDataManifest.Entry entry : verifiedManifest) {
            merged.put(entry.path, entry);
        }
        // Any selected path already present among the verified entries aborts instead of
        // overwriting it.
        for (MobileDataManifest.Entry entry : selected) {
            MobileDataManifest.Entry previous = merged.put(entry.path, entry);
            if (previous != null) {
                throw invalid();
            }
        }
        // A header line, then one path|size|sha256 line per entry, in the TreeMap's case-sensitive
        // path order.
        StringBuilder manifest = new StringBuilder("CYSAVIA-ASSET-MANIFEST|2|SHA-256\n");
        for (MobileDataManifest.Entry entry : merged.values()) {
            manifest.append(entry.path).append('|').append(entry.size)
                    .append('|').append(entry.sha256).append('\n');
        }
        String nativeManifest = manifest.toString();
        // Written and published even when nothing was pending, so the data manifest always lists
        // the merged set.
        File pendingManifest = MobileDataUpdater.beneath(stage, "manifest.pending");
        try (FileOutputStream output = new FileOutputStream(pendingManifest, false)) {
            output.write(nativeManifest.getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        checkInterrupted();
        publisher.replace(pendingManifest, MobileDataUpdater.beneath(data,
                "mu_asset_manifest.txt"));
        for (MobileDataManifest.Entry entry : pending) {
            MobileDataUpdater.beneath(stage, entry.sha256 + ".ready").delete();
        }
        return new Result(new ArrayList<>(merged.values()), nativeManifest);
    }

    /**
     * Truncates target and copies the stream, failing as soon as it exceeds expectedSize or if it
     * ends short; a 1000-byte entry fed 999 bytes fails after the loop.
     */
    private static void write(InputStream input, File target, long expectedSize)
            throws Exception {
        try (FileOutputStream output = new FileOutputStream(target, false)) {
            byte[] buffer = new byte[128 * 1024];
            int read;
            long total = 0;
            while ((read = input.read(buffer)) != -1) {
                checkInterrupted();
                total += read;
                if (total > expectedSize) {
                    throw invalid();
                }
                output.write(buffer, 0, read);
            }
            if (total != expectedSize) {
                throw invalid();
            }
            output.getFD().sync();
        }
    }

    private static void ensure(File directory) throws Exception {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Não foi possível preparar a pasta de arquivos.");
        }
    }

    private static void checkInterrupted() throws Exception {
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("Atualização interrompida. Abra o launcher para continuar.");
        }
    }

    /**
     * Returned rather than thrown so callers can write "throw invalid()"; every validation failure
     * carries the same message.
     */
    private static SecurityException invalid() {
        return new SecurityException("A atualização não contém todos os arquivos necessários.");
    }
}
