/*
 * Installs translated data files shipped in the installer assets. It reads a small catalog, checks
 * its schema and application id, and turns its file list into manifest entries.
 * MobileLanguageOverlay.install then gets those entries, the base manifest's files, an asset
 * opener and MobileDataClient.publish as the step that renames files into place.
 */
package com.cysavia.main.android;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class MobileBundledLanguages {
    private MobileBundledLanguages() {
    }

    static MobileLanguageOverlay.Result install(Context context, MobileDataManifest base)
            throws Exception {
        JSONObject root;
        // The catalog is read through MobileUpdateClient.readLimited with a 65,536-byte limit.
        try (var input = context.getAssets().open("cysavia-languages/catalog.json")) {
            root = new JSONObject(new String(MobileUpdateClient.readLimited(input, 65_536),
                    StandardCharsets.UTF_8));
        }
        JSONArray array;
        // These are the same schema and application-id checks that the MobileDataManifest
        // constructor applies.
        if (root.getInt("schemaVersion") != 1
                || !MobileDataManifest.APP_ID.equals(root.getString("applicationId")))
            throw new SecurityException("Manifesto de arquivos incompatível.");
        array = root.getJSONArray("files");
        List<MobileDataManifest.Entry> files = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // A missing or mistyped field makes getString or getLong throw, which aborts the
            // install.
            files.add(new MobileDataManifest.Entry(item.getString("path"),
                    item.getLong("size"), item.getString("sha256")));
        }
        return MobileLanguageOverlay.install(context.getFilesDir(), base.files, files,
                path -> context.getAssets().open("cysavia-languages/Data/" + path),
                MobileDataClient::publish);
    }
}
