/*
 * Reads the bundled manifest JSON from the installer assets, verifies it through
 * MobileDataManifest.verify and indexes its entries by path. MobileDataClient uses contains to
 * decide whether a needed entry can come from the bundle, and uses open to stream it from the
 * "Data/" asset folder. open calls contains first, so a file is served only when its path, size
 * and hash all match. requireConsistent rejects two manifests that share a dataVersion but differ
 * in signed content.
 */
package com.cysavia.main.android;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

/**
 * Verifies the signed manifest of the static content embedded in the installer.
 * Asset bytes are opened on demand rather than kept in memory.
 */
final class MobileBundledData {
    /**
     * Lets callers supply any asset opener. Exceptions it throws propagate out of load and open
     * unchanged.
     */
    interface Assets { InputStream open(String name) throws Exception; }

    /**
     * The raw text is kept so that MobileDataClient can persist the exact signed JSON.
     */
    final String json;
    final MobileDataManifest manifest;
    private final Map<String, MobileDataManifest.Entry> entries = new HashMap<>();
    private final Assets assets;

    private MobileBundledData(String json, MobileDataManifest manifest, Assets assets) {
        this.json = json;
        this.manifest = manifest;
        this.assets = assets;
        // The manifest constructor requires strictly ascending paths, so each path maps to exactly
        // one entry.
        for (MobileDataManifest.Entry entry : manifest.files)
            entries.put(entry.path, entry);
    }

    static MobileBundledData load(Assets assets, PublicKey key) throws Exception {
        InputStream input;
        try {
            input = assets.open("cysavia-bundled-data.json");
        } catch (FileNotFoundException ignored) {
            return null;
        }
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[65_536]; int read;
            while ((read = input.read(buffer)) != -1) {
                // The size is checked before writing, so the buffer never exceeds MAX_JSON_BYTES.
                // 127 full 65,536-byte reads give 8,323,072 bytes, a 128th reaches exactly
                // 8,388,608 and is allowed, and any further byte throws.
                if (output.size() + read > MobileDataManifest.MAX_JSON_BYTES)
                    throw new SecurityException("Manifesto do instalador muito grande.");
                output.write(buffer, 0, read);
            }
            String json = new String(output.toByteArray(), StandardCharsets.UTF_8);
            MobileDataManifest manifest = MobileDataManifest.verify(json, key);
            return new MobileBundledData(json, manifest, assets);
        }
    }

    static void requireConsistent(MobileDataManifest installed, MobileDataManifest bundled) {
        // A null installed manifest or a differing version passes; only the same version with
        // different signed bytes is rejected.
        if (installed != null && installed.dataVersion == bundled.dataVersion
                && !MessageDigest.isEqual(installed.signedBytes(), bundled.signedBytes()))
            throw new SecurityException("A versão de arquivos foi alterada sem uma nova atualização.");
    }

    boolean contains(MobileDataManifest.Entry expected) {
        MobileDataManifest.Entry actual = entries.get(expected.path);
        // The manifest forces lowercase hex hashes, so a plain string comparison is enough here.
        return actual != null && actual.size == expected.size && actual.sha256.equals(expected.sha256);
    }

    InputStream open(MobileDataManifest.Entry expected) throws Exception {
        if (!contains(expected)) throw new SecurityException("Arquivo ausente do instalador assinado.");
        return assets.open("Data/" + expected.path);
    }
}
