/*
 * Checks for, downloads and vets app updates against an RSA public key bundled as a raw resource.
 * check fetches a signed manifest over HTTPS and verifies it through MobileUpdateManifest.verify.
 * It rejects downgrades relative to the last stored manifest and persists the accepted JSON in
 * private shared preferences, falling back to that stored copy when the network fails. download
 * then streams the APK named by the manifest into a part file while hashing and counting bytes.
 * The file moves to a fixed verified path only after verifyPackage has matched its size, hash,
 * package identity, version and signing certificate.
 */
package com.cysavia.main.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

final class MobileUpdateClient {
    private final Context context;
    private final PublicKey key;

    /**
     * Stores the application context rather than the caller's. The key resource is read with an 8
     * KiB cap and parsed as an X.509-encoded RSA public key, so a missing or malformed resource
     * makes construction throw.
     */
    MobileUpdateClient(Context context) throws Exception {
        this.context = context.getApplicationContext();
        try (InputStream stream = context.getResources().openRawResource(R.raw.mobile_update_public_key)) {
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(readLimited(stream, 8192)));
        }
    }

    /**
     * Result of check: cached is true when the manifest came from shared preferences, either
     * because the server was unreachable or because the server offered a lower versionCode than
     * the stored one.
     */
    static final class Check {
        final MobileUpdateManifest manifest;
        final boolean cached;

        Check(MobileUpdateManifest manifest, boolean cached) {
            this.manifest = manifest;
            this.cached = cached;
        }
    }

    interface Progress {
        void onProgress(long downloaded, long total);
    }

    /**
     * Uses the full long version code on API 28 and later and the legacy int versionCode below
     * that, so archive and installed packages are compared on the same scale.
     */
    static long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode()
                : info.versionCode;
    }

    long installedVersion() throws Exception {
        return version(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
    }

    PublicKey verificationKey() { return key; }

    /**
     * Re-verifies the stored manifest with the key on every read. A missing entry, a bad signature
     * or any parse error yields null, so an altered preference counts as having no fallback.
     */
    private MobileUpdateManifest cached() {
        try {
            String json = context.getSharedPreferences("mobile_update", Context.MODE_PRIVATE)
                    .getString("manifest", null);
            return json == null ? null : MobileUpdateManifest.verify(json, key);
        } catch (Exception error) { return null; }
    }

    /**
     * The stored manifest is loaded before the request so it can serve both as the offline
     * fallback and as the floor for the downgrade check.
     */
    Check check() throws Exception {
        MobileUpdateManifest fallback = cached();
        String json;
        try {
            HttpsURLConnection connection = connect(
                    "https://" + MobileUpdateManifest.HOST + "/manifest.json");
            try (InputStream stream = connection.getInputStream()) {
                json = new String(readLimited(stream, 65536), StandardCharsets.UTF_8);
            } finally { connection.disconnect(); }
        } catch (IOException error) {
            // Fall back to the last verified manifest when the server can't be reached.
            if (fallback != null) return new Check(fallback, true);
            throw new IOException(
                    "Não foi possível verificar a atualização. Confira a conexão e tente novamente.",
                    error);
        }
        // Validation and signature failures are not IOExceptions, so they propagate instead of
        // falling back to the stored manifest.
        MobileUpdateManifest manifest = MobileUpdateManifest.verify(json, key);
        // Downgrade guard: if the server now lists versionCode 5 while the stored manifest says 7,
        // the stored one is returned and the older JSON is not saved.
        if (fallback != null && manifest.versionCode < fallback.versionCode)
            return new Check(fallback, true);
        // commit writes synchronously and reports success, so a fresh manifest is returned only
        // after it has been persisted as the next fallback.
        if (!context.getSharedPreferences("mobile_update", Context.MODE_PRIVATE)
                .edit().putString("manifest", json).commit())
            throw new IOException("Não foi possível salvar a verificação.");
        return new Check(manifest, false);
    }

    /**
     * Returns the verified APK for manifest, reusing an earlier download when it still passes
     * verifyPackage. progress is invoked on the thread running download after each chunk.
     */
    File download(MobileUpdateManifest manifest, Progress progress) throws Exception {
        File target = verifiedFile(context);
        if (target.isFile()) {
            // A file left from an older manifest fails the hash or version checks here and is
            // deleted so it can be replaced.
            try { verifyPackage(target, manifest); return target; }
            catch (Exception alreadyFailed) {
                if (!target.delete()) throw new IOException(
                        "Não foi possível substituir a atualização anterior.");
            }
        }
        File directory = target.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Não foi possível preparar o download.");
        // Requires the package size plus 64 MiB of headroom; for example, a 100 MiB APK needs 164
        // MiB of usable space.
        if (directory.getUsableSpace() < manifest.size + 64L * 1024 * 1024)
            throw new IOException("Libere espaço no celular para baixar a atualização.");
        // Bytes go to a separate part file, so the verified path receives a file only after it
        // passes verifyPackage.
        File part = new File(directory, "download.part");
        try {
            HttpsURLConnection connection = connect(manifest.url);
            try {
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(part, false)) {
                    // A value of -1 means the server sent no length; any declared length must
                    // match the manifest size exactly.
                    long length = connection.getContentLengthLong();
                    if (length != -1L && length != manifest.size)
                        throw new SecurityException("Tamanho da atualização inválido.");
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    byte[] buffer = new byte[128 * 1024];
                    long total = 0;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Checking the interrupt flag on each chunk lets a cancelling thread stop
                        // a long download; the outer catch then deletes the part file.
                        if (Thread.currentThread().isInterrupted())
                            throw new IOException("Download interrompido.");
                        total += read;
                        // Stops as soon as the stream exceeds the declared size instead of writing
                        // an oversized file.
                        if (total > manifest.size)
                            throw new SecurityException("Tamanho da atualização inválido.");
                        digest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                        progress.onProgress(total, manifest.size);
                    }
                    // Syncs to disk before the final check and rename so the promoted file holds
                    // the bytes that were hashed.
                    output.getFD().sync();
                    // A stream that ends early, say at 900 of 1000 bytes, fails the total check
                    // even when no Content-Length was sent.
                    if (total != manifest.size || !hex(digest.digest()).equals(manifest.sha256))
                        throw new SecurityException("A atualização chegou incompleta ou alterada. Tente novamente.");
                }
            } finally {
                connection.disconnect();
            }
            // verifyPackage re-hashes the file from disk and inspects it as an APK; the rename
            // happens only if it passes.
            verifyPackage(part, manifest);
            if (!part.renameTo(target))
                throw new IOException("Não foi possível concluir o download.");
            return target;
        } catch (Throwable error) {
            // Drop the partial download on any failure.
            part.delete();
            throw error;
        }
    }

    /**
     * Throws unless file is exactly the manifest's package: same size, SHA-256, versionCode and
     * versionName, and this app's package id. It must also be strictly newer than the installed
     * build, not debuggable or test-only, and signed by the single certificate the manifest names,
     * which must also be the installed app's certificate.
     */
    void verifyPackage(File file, MobileUpdateManifest manifest) throws Exception {
        if (file.length() != manifest.size)
            throw new SecurityException("Tamanho da atualização inválido.");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[128 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) throw new IOException("Verificação interrompida.");
                digest.update(buffer, 0, read);
            }
        }
        if (!hex(digest.digest()).equals(manifest.sha256))
            throw new SecurityException("Arquivo de atualização inválido.");
        // GET_SIGNING_CERTIFICATES exists only from API 28, so older systems read the legacy
        // signatures array instead.
        PackageManager manager = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), flags);
        // The update must be strictly newer than the installed build, so an equal versionCode,
        // such as a second copy of the current build, is rejected.
        if (archive == null || !MobileUpdateManifest.APP_ID.equals(archive.packageName)
                || version(archive) != manifest.versionCode
                || !manifest.versionName.equals(archive.versionName)
                || version(archive) <= version(installed))
            throw new SecurityException("Pacote incompatível com o jogo instalado.");
        if (archive.applicationInfo == null || (archive.applicationInfo.flags
                & (ApplicationInfo.FLAG_DEBUGGABLE | ApplicationInfo.FLAG_TEST_ONLY)) != 0)
            throw new SecurityException("Esta atualização não é uma versão de distribuição do CYSAVIA.");
        String signer = certificate(archive);
        String current = certificate(installed);
        // Both matches are required: the manifest pins the signer, and the installed app's
        // certificate must equal that signer too.
        if (!manifest.certificateSha256.equals(signer) || !current.equals(signer))
            throw new SecurityException("O pacote não pertence à mesma instalação do CYSAVIA.");
    }

    /**
     * Returns the lowercase hex SHA-256 of the sole signing certificate, using the current APK
     * content signers on API 28 and later. Zero or several signers are rejected rather than
     * picking one.
     */
    private static String certificate(PackageInfo info) throws Exception {
        Signature[] signers = Build.VERSION.SDK_INT >= 28 ?
                info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()
                : info.signatures;
        if (signers == null || signers.length != 1)
            throw new SecurityException("Assinatura do aplicativo inválida.");
        return hex(MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray()));
    }

    /**
     * Fixed location inside the app's internal files directory where the verified APK is kept.
     */
    static File verifiedFile(Context context) {
        return new File(context.getFilesDir(), "mobile-update/verified-update.apk");
    }

    /**
     * getResponseCode below sends the request before the connection is returned. Redirects are not
     * followed, so any non-200 reply, including a 3xx, becomes an IOException after the connection
     * is closed.
     */
    static HttpsURLConnection connect(String address) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // Asks for the body unencoded, so the bytes read and the Content-Length can be compared
        // directly with the manifest size and hash.
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
                throw new IOException("O servidor de atualização está indisponível.");
            return connection;
        } catch (IOException error) { connection.disconnect(); throw error; }
    }

    /**
     * Reads the whole stream into memory and throws once the total would pass limit. With limit
     * 8192, two 4096-byte reads fit, but any further byte fails.
     */
    static byte[] readLimited(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > limit)
                throw new IOException("Resposta de atualização muito grande.");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Writes two lowercase hex digits per byte; for example, byte -1 masks to 255 and becomes
     * "ff", matching the lowercase form the manifest requires.
     */
    static String hex(byte[] value) {
        StringBuilder text = new StringBuilder(value.length * 2);
        for (byte item : value) text.append(String.format(Locale.ROOT, "%02x",
                item & 0xff));
        return text.toString();
    }
}
