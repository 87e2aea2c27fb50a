/*
 * Runs MobileDataUpdater.apply on a temporary folder with stub callbacks that record each entry
 * path fetched and each file name published, then checks the files left on disk. The tests also
 * check the free-space formula and MobileLanguageOverlay.select. The data and files helpers come
 * from ManifestRulesTest.
 */
package com.cysavia.main.android;

import static com.cysavia.main.android.ManifestRulesTest.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of installing the data files and the bundled languages.
 */
public class DataRulesTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final List<String> opened = new ArrayList<>();
    private final List<String> published = new ArrayList<>();

    /**
     * When undamaged, the fetcher returns each entry's own path as its bytes, which the first test
     * shows pass verification. When damaged, it returns "x", which must be refused.
     */
    private MobileDataUpdater.Result apply(File root, MobileDataManifest manifest, boolean damaged) throws Exception {
        return MobileDataUpdater.apply(root, manifest, entry -> {
            opened.add(entry.path);
            return new ByteArrayInputStream((damaged ? "x" : entry.path).getBytes(StandardCharsets.UTF_8));
        }, (temporary, target) -> {
            published.add(target.getName());
            // The move replaces any existing target, because later runs publish over files from
            // earlier ones. The published list keeps the order of publishing.
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }, (state, current, total) -> { });
    }

    @Test
    public void applyFetchesOnlyChangedFilesAndPublishesTheManifestLast() throws Exception {
        File root = folder.getRoot();
        MobileDataManifest manifest = data(1, files("Local/Por/Item.bmd"));
        // The marker is created before the run, and the first run must delete it because it
        // downloads files.
        File verified = new File(root, "mu_asset_verified_v2.txt");
        assertTrue(verified.createNewFile());
        MobileDataUpdater.Result first = apply(root, manifest, false);
        // The manifest built here gives 5 downloads on a first run, so files yields more entries
        // than the one path it is given.
        assertEquals(5, first.downloadedFiles);
        assertFalse(verified.exists());
        // The manifest is published last, so an interrupted run never leaves a manifest describing
        // files that are not yet in place.
        assertEquals("mu_asset_manifest.txt", published.get(published.size() - 1));
        assertEquals(manifest.nativeManifest(), read(new File(root, "Data/mu_asset_manifest.txt")));
        assertEquals("Local/Por/Item.bmd", read(new File(root, "Data/Local/Por/Item.bmd")));

        // Current files are reused, and nothing removes the marker when nothing changes.
        opened.clear();
        assertTrue(verified.createNewFile());
        MobileDataUpdater.Result second = apply(root, manifest, false);
        assertEquals(0, second.downloadedFiles);
        assertEquals(5, second.reusedFiles);
        assertTrue(opened.isEmpty());
        assertTrue(verified.exists());

        // A file staged by an interrupted run is used without fetching it again.
        Files.write(new File(root, "Data/Enc1.dat").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // Index 2 is the Enc1.dat entry, as the final read confirms.
        MobileDataManifest.Entry enc = manifest.files.get(2);
        // A file named after the entry's hash with ".ready" in the staging folder, holding the
        // right bytes, is published without calling the fetcher.
        Files.write(new File(root, "mobile-data-update/" + enc.sha256 + ".ready").toPath(),
                enc.path.getBytes(StandardCharsets.UTF_8));
        opened.clear();
        apply(root, manifest, false);
        assertTrue(opened.isEmpty());
        assertEquals("Enc1.dat", read(new File(root, "Data/Enc1.dat")));
    }

    @Test
    public void aWrongDownloadIsRefusedAndLeavesNothingBehind() throws Exception {
        File root = folder.getRoot();
        SecurityException error = assertThrows(SecurityException.class,
                () -> apply(root, data(1, files()), true));
        assertEquals("Um arquivo chegou incompleto ou alterado. Tente novamente.", error.getMessage());
        // The staging folder still exists but is empty, and Data was never created, so a refused
        // download publishes nothing.
        assertArrayEquals(new String[0], new File(root, "mobile-data-update").list());
        assertFalse(new File(root, "Data").exists());
    }

    @Test
    public void freeSpaceCoversDownloadsGrowthTheLargestCopyAndSlack() {
        long mebibyte = 1024L * 1024L;
        // Downloads of 100 MiB, growth of 60 MiB and a largest file of 40 MiB sum to 200 MiB. The
        // expected 232 MiB therefore adds 32 MiB of slack.
        assertEquals(232 * mebibyte, MobileDataUpdater.requiredFreeSpace(100 * mebibyte, 60 * mebibyte, 40 * mebibyte));
    }

    @Test
    public void bundledLanguagesFillOnlyLanguagesTheManifestLacks() {
        List<MobileDataManifest.Entry> bundled = new ArrayList<>();
        List<MobileDataManifest.Entry> english = new ArrayList<>();
        for (String language : new String[]{"Por", "Eng", "Spn"}) {
            for (String name : MobileLanguageOverlay.NAMES) {
                MobileDataManifest.Entry entry = new MobileDataManifest.Entry("Local/" + language + "/" + name, 1,
                        "ab".repeat(32));
                bundled.add(entry);
                if (language.equals("Eng")) english.add(entry);
            }
        }
        List<MobileDataManifest.Entry> selected = MobileLanguageOverlay.select(english, bundled);
        // The manifest already has English, so only Portuguese and Spanish are filled in. A result
        // of 24 means NAMES holds 12 names, which matches the 36-entry bundle that subList trims
        // below.
        assertEquals(24, selected.size());
        for (MobileDataManifest.Entry entry : selected) assertFalse(entry.path.startsWith("Local/Eng/"));

        // A language the manifest holds only in part is refused, as is a partial bundle.
        assertThrows(SecurityException.class, () -> MobileLanguageOverlay.select(english.subList(1, 12), bundled));
        assertThrows(SecurityException.class, () -> MobileLanguageOverlay.select(List.of(), bundled.subList(1, 36)));
    }
}
