/*
 * Parses a data manifest, checks its rules and verifies its signature. The constructor enforces
 * the schema, application id, version ranges, file count, path rules, strict path order,
 * case-insensitive uniqueness, hash format, size limits and required files. verify then checks an
 * RSA signature with SHA-256 over the canonical text built by signedBytes rather than over the
 * JSON, so JSON formatting does not affect the signature. nativeManifest renders the entries in a
 * separate line format with its own header.
 */
package com.cysavia.main.android;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MobileDataManifest {
    static final String APP_ID = "com.cysavia.main.android";
    /**
     * The limit is 8 MiB, or 8,388,608 bytes, and readers use it to cap what they load.
     */
    static final int MAX_JSON_BYTES = 8 * 1024 * 1024;
    static final int MAX_FILES = 20_000;
    /**
     * The caps are 512 MiB per file and 8 GiB in total.
     */
    static final long MAX_FILE_BYTES = 512L * 1024L * 1024L;
    static final long MAX_TOTAL_BYTES = 8L * 1024L * 1024L * 1024L;

    static final class Entry {
        final String path;
        final long size;
        final String sha256;

        Entry(String path, long size, String sha256) {
            this.path = path;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    final long dataVersion;
    final int minApkVersionCode;
    final List<Entry> files;

    private MobileDataManifest(JSONObject value) throws Exception {
        if (value.getInt("schemaVersion") != 1
                || !APP_ID.equals(value.getString("applicationId")))
            throw new SecurityException("Manifesto de arquivos incompatível.");
        dataVersion = value.getLong("dataVersion");
        long minimum = value.getLong("minApkVersionCode");
        // 9,007,199,254,740,991 is 2^53−1, the largest integer a double holds exactly.
        if (dataVersion < 1 || dataVersion > 9_007_199_254_740_991L
                || minimum < 20_625 || minimum > Integer.MAX_VALUE)
            throw new SecurityException("Versão de arquivos inválida.");
        // The cast cannot overflow because the value was already checked to be at most
        // Integer.MAX_VALUE.
        minApkVersionCode = (int) minimum;
        JSONArray array = value.getJSONArray("files");
        // At least four entries are needed because four files are required below.
        if (array.length() < 4 || array.length() > MAX_FILES)
            throw new SecurityException("Quantidade de arquivos inválida.");
        List<Entry> values = new ArrayList<>();
        Set<String> folded = new HashSet<>();
        String previous = "";
        long total = 0;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String path = item.getString("path");
            String hash = item.getString("sha256");
            long size = item.getLong("size");
            // The compareTo check requires strictly ascending paths, which rules out exact
            // duplicates and fixes the order used by signedBytes. The lowercase set also catches
            // case variants: "Data/x" sorts before "data/x" and passes the order check, but fails
            // the set check.
            if (!safePath(path) || path.compareTo(previous) <= 0
                    || !folded.add(path.toLowerCase(Locale.ROOT))
                    || !hash.matches("[0-9a-f]{64}")
                    || size < 0 || size > MAX_FILE_BYTES)
                throw new SecurityException("Arquivo inválido no manifesto.");
            // Overflow is impossible: 20,000 files of 512 MiB each stay far below the long range.
            total += size;
            if (total > MAX_TOTAL_BYTES)
                throw new SecurityException("Atualização de arquivos muito grande.");
            values.add(new Entry(path, size, hash));
            previous = path;
        }
        for (String required : new String[]{"Enc1.dat", "Dec2.dat",
                "Configs/Configs.xtm", "Local/Mix.bmd"}) {
            boolean found = false;
            for (Entry entry : values)
                if (required.equals(entry.path) && entry.size > 0) found = true;
            if (!found)
                throw new SecurityException("A atualização não contém todos os arquivos necessários.");
        }
        files = Collections.unmodifiableList(values);
    }

    static boolean safePath(String path) {
        // A path must be 1 to 240 characters long, and one reserved name is refused.
        if (path.length() < 1 || path.length() > 240
                || path.equals("mu_asset_manifest.txt")) return false;
        // The -1 limit keeps trailing empty pieces, so "a/", "/a" and "a//b" yield an empty
        // segment that fails the one-or-more regex.
        for (String segment : path.split("/", -1)) {
            if (!segment.matches("[A-Za-z0-9_!(). +@-]+")
                    || segment.equals(".") || segment.equals("..")
                    || segment.endsWith(".") || segment.endsWith(" ")) return false;
        }
        // Extensions are matched case-insensitively, so "Lib/x.SO" is rejected.
        return !path.toLowerCase(Locale.ROOT)
                .matches(".*\\.(apk|dex|jar|so|dll|exe|bat|cmd|ps1|sh|js|class)$");
    }

    byte[] signedBytes() {
        StringBuilder builder = new StringBuilder();
        // This is the canonical signed form: a fixed header and schema line, then the application
        // id, dataVersion and minApkVersionCode, then one "path|size|sha256" line per entry in
        // manifest order.
        builder.append("CYSAVIA-MOBILE-DATA\n1\n").append(APP_ID).append('\n')
                .append(dataVersion).append('\n').append(minApkVersionCode);
        for (Entry entry : files)
            builder.append('\n').append(entry.path).append('|')
                    .append(entry.size).append('|').append(entry.sha256);
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }

    String nativeManifest() {
        StringBuilder builder = new StringBuilder();
        builder.append("CYSAVIA-ASSET-MANIFEST|2|SHA-256\n");
        for (Entry entry : files)
            builder.append(entry.path).append('|').append(entry.size).append('|')
                    .append(entry.sha256).append('\n');
        return builder.toString();
    }

    static MobileDataManifest verify(String json, PublicKey key) throws Exception {
        if (json.length() > MAX_JSON_BYTES)
            throw new SecurityException("Manifesto de arquivos muito grande.");
        JSONObject root = new JSONObject(json);
        // Structure is checked before any signature work, so malformed input fails early.
        MobileDataManifest manifest = new MobileDataManifest(root);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(manifest.signedBytes());
        // The signature is Base64 without line breaks. Malformed Base64 makes decode throw
        // IllegalArgumentException.
        if (!verifier.verify(Base64.decode(root.getString("signature"), Base64.NO_WRAP)))
            throw new SecurityException("Assinatura dos arquivos inválida.");
        return manifest;
    }
}
