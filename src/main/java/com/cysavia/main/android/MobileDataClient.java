/*
 * Chooses which signed data manifest to trust and brings the files under the app's files directory
 * into line with it. update first collects the manifest cached by an earlier run and the one
 * bundled in the APK, and prefers the bundle when its version is not lower. It then fetches the
 * server manifest, falls back to the local one when offline, and never moves to a lower version.
 * The chosen JSON is saved atomically before MobileDataUpdater.apply installs the entries. Each
 * entry comes from the bundle when it matches there, and is otherwise downloaded by its hash.
 * publish is the rename-and-fsync step that other classes share.
 */
package com.cysavia.main.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;

import javax.net.ssl.HttpsURLConnection;

final class MobileDataClient {
    private static final String MANIFEST_URL =
            "https://updates.example/data-manifest.json";

    static final class Result {
        final MobileDataManifest manifest;
        final MobileDataUpdater.Result files;
        /**
         * True when the server could not be reached or offered an older version, so a locally held
         * manifest was used.
         */
        final boolean cached;

        Result(MobileDataManifest manifest, MobileDataUpdater.Result files,
               boolean cached) {
            this.manifest = manifest;
            this.files = files;
            this.cached = cached;
        }
    }

    private final File root;
    private final PublicKey key;
    private final AssetManager assets;

    MobileDataClient(Context context, PublicKey key) {
        root = context.getFilesDir();
        this.key = key;
        assets = context.getAssets();
    }

    Result update(long installedApkVersionCode,
                  MobileDataUpdater.Progress progress) throws Exception {
        File meta = MobileDataUpdater.beneath(root, "mobile-data-update");
        File lastManifest = MobileDataUpdater.beneath(meta, "last-manifest.json");
        MobileDataManifest cached = null;
        String cachedJson = null;
        if (lastManifest.isFile()) {
            try (InputStream input = new FileInputStream(lastManifest)) {
                cachedJson = new String(MobileUpdateClient.readLimited(input,
                        MobileDataManifest.MAX_JSON_BYTES), StandardCharsets.UTF_8);
                // Any failure here (too large, bad JSON, bad signature) leaves cached null, so
                // this run proceeds as if nothing were cached.
                cached = MobileDataManifest.verify(cachedJson, key);
            } catch (Exception ignored) {
                // Unreadable or unverified cached metadata is ignored.
            }
        }
        MobileBundledData bundled = MobileBundledData.load(name -> assets.open(name), key);
        // For example, with a cache at v5, a bundle at v5 or v6 replaces it, and a bundle at v4 is
        // ignored. When both are v5, requireConsistent demands identical signed content.
        if (bundled != null && (cached == null || bundled.manifest.dataVersion >= cached.dataVersion)) {
            MobileBundledData.requireConsistent(cached, bundled.manifest);
            cached = bundled.manifest;
            cachedJson = bundled.json;
        }
        String json;
        boolean offline = false;
        try {
            // Only an IOException leads to the fallback below. Other exceptions from fetching
            // propagate.
            HttpsURLConnection connection = MobileUpdateClient.connect(MANIFEST_URL);
            try (InputStream input = connection.getInputStream()) {
                json = new String(MobileUpdateClient.readLimited(input,
                        MobileDataManifest.MAX_JSON_BYTES), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException offlineFailure) {
            // Without network, fall back to the cached or bundled manifest.
            if (cached == null)
                throw new IOException("Não foi possível verificar os arquivos. Confira a conexão e tente novamente.",
                        offlineFailure);
            json = cachedJson;
            offline = true;
        }
        MobileDataManifest manifest = MobileDataManifest.verify(json, key);
        if (cached != null) {
            // For example, if the server offers v6 while the local copy is v7, v7 is kept and the
            // result is flagged as cached.
            if (manifest.dataVersion < cached.dataVersion) {
                json = cachedJson;
                manifest = cached;
                offline = true;
            } else if (manifest.dataVersion == cached.dataVersion
                    && !MessageDigest.isEqual(manifest.signedBytes(), cached.signedBytes()))
                throw new SecurityException("A versão de arquivos foi alterada sem uma nova atualização.");
        }
        if (!meta.isDirectory() && !meta.mkdirs())
            throw new IOException("Não foi possível salvar a verificação dos arquivos.");
        File pending = MobileDataUpdater.beneath(meta, "last-manifest.pending");
        // The JSON is written and fsynced to a side file first, then renamed, so
        // last-manifest.json always holds either the old or the new complete text.
        try (FileOutputStream output = new FileOutputStream(pending, false)) {
            output.write(json.getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        // The manifest is saved before the APK-version check, so one that needs a newer APK is
        // still remembered as the latest version seen.
        publish(pending, lastManifest);
        // For example, a minApkVersionCode of 20,700 with an installed 20,650 throws before any
        // file is touched.
        if (manifest.minApkVersionCode > installedApkVersionCode)
            throw new IOException("Atualize o aplicativo para receber estes arquivos do jogo.");
        MobileBundledData staticData = bundled;
        MobileDataUpdater.Result result = MobileDataUpdater.apply(root, manifest,
                new MobileDataUpdater.Source() {
                    @Override
                    public String phase(MobileDataManifest.Entry entry) {
                        return staticData != null && staticData.contains(entry)
                                ? "Instalando arquivos do APK"
                                : "Baixando arquivos necessários";
                    }

                    @Override
                    public InputStream open(MobileDataManifest.Entry entry) throws Exception {
                        if (staticData != null && staticData.contains(entry))
                            return staticData.open(entry);
                        HttpsURLConnection connection = MobileUpdateClient.connect(
                                "https://updates.example/data/" + entry.sha256 + ".dat");
                        try {
                            long length = connection.getContentLengthLong();
                            // -1 means the server sent no length and is accepted. A known length
                            // that differs from the entry is rejected before the body is read.
                            if (length != -1 && length != entry.size)
                                throw new SecurityException("Tamanho de arquivo inválido no servidor.");
                            InputStream input = connection.getInputStream();
                            // The caller owns the returned stream, and closing it also disconnects
                            // the connection.
                            return new FilterInputStream(input) {
                                @Override
                                public void close() throws IOException {
                                    try {
                                        super.close();
                                    } finally {
                                        connection.disconnect();
                                    }
                                }
                            };
                        } catch (Exception failure) {
                            // No stream was handed out, so the connection is released here before
                            // the failure is rethrown.
                            connection.disconnect();
                            throw failure;
                        }
                    }
                }, MobileDataClient::publish, progress);
        return new Result(manifest, result, offline);
    }

    static void publish(File source, File destination) throws Exception {
        // rename(2) replaces the destination atomically when both paths are on the same
        // filesystem.
        Os.rename(source.getAbsolutePath(), destination.getAbsolutePath());
        // Fsyncing the parent directory makes the renamed entry durable across a crash.
        syncDirectory(destination.getParentFile());
        // The source directory also changed because its entry was removed, so it needs its own
        // sync when it is a different directory.
        if (!source.getParentFile().equals(destination.getParentFile()))
            syncDirectory(source.getParentFile());
    }

    private static void syncDirectory(File directory) throws Exception {
        FileDescriptor value = Os.open(directory.getAbsolutePath(),
                OsConstants.O_RDONLY, 0);
        try {
            Os.fsync(value);
        } finally {
            Os.close(value);
        }
    }
}
