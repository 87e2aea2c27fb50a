/*
 * Parses and authenticates the update manifest. The private constructor rejects any field outside
 * strict formats. verify then checks an RSA SHA-256 signature over a canonical newline-joined
 * rendering of those fields rather than over the raw JSON text.
 */
package com.cysavia.main.android;

import android.util.Base64;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;

import org.json.JSONObject;

final class MobileUpdateManifest {
    static final String HOST = "updates.example";
    static final String APP_ID = "com.cysavia.main.android";

    final int versionCode;
    final String versionName;
    final String file;
    final String url;
    final String sha256;
    final String certificateSha256;
    final long size;

    /**
     * Validation runs before the signature check, so malformed input fails with a format error.
     * versionCode is read as a long, so values above Integer.MAX_VALUE are rejected rather than
     * truncated by the cast.
     */
    private MobileUpdateManifest(JSONObject object) throws Exception {
        if (object.getInt("schemaVersion") != 1 ||
                !APP_ID.equals(object.getString("applicationId")))
            throw new SecurityException("Manifesto incompatível.");
        long parsedVersionCode = object.getLong("versionCode");
        if (parsedVersionCode < 1 || parsedVersionCode > Integer.MAX_VALUE)
            throw new SecurityException("Versão inválida.");
        versionCode = (int) parsedVersionCode;
        versionName = object.getString("versionName");
        JSONObject item = object.getJSONObject("package");
        file = item.getString("file");
        url = item.getString("url");
        sha256 = item.getString("sha256");
        certificateSha256 = item.getString("certificateSha256");
        size = item.getLong("size");
        if (!versionName.matches("[0-9]+\\.[0-9]+\\.[0-9]+") ||
                !file.matches("[A-Za-z0-9][A-Za-z0-9._-]*\\.apk") || file.length() > 128 ||
                !sha256.matches("[0-9a-f]{64}") ||
                !certificateSha256.matches("[0-9a-f]{64}") || size < 1024 ||
                size > Integer.MAX_VALUE)
            throw new SecurityException("Pacote de atualização inválido.");
        // The URL must be https to HOST on the default port, with a path of exactly "/" + file; a
        // file named game.apk allows only the path /game.apk.
        URI uri = new URI(url);
        if (!"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost()) ||
                uri.getPort() != -1 || uri.getRawUserInfo() != null ||
                uri.getRawQuery() != null || uri.getRawFragment() != null ||
                !("/" + file).equals(uri.getRawPath()))
            throw new SecurityException("Endereço de atualização inválido.");
    }

    /**
     * The field order, the leading tag and the format number are all part of what is signed, so
     * changing any of them invalidates every existing signature.
     */
    byte[] signedBytes() {
        return ("CYSAVIA-MOBILE\n1\n" + APP_ID + "\n" + versionCode + "\n" + versionName
                + "\n" + file + "\n" + url + "\n" + sha256 + "\n" + size + "\n"
                + certificateSha256).getBytes(StandardCharsets.UTF_8);
    }

    static MobileUpdateManifest verify(String json, PublicKey key) throws Exception {
        // Length is checked in characters before parsing to bound the work on oversized input. The
        // signature field is Base64 without line breaks.
        if (json.length() > 65536) throw new SecurityException("Manifesto muito grande.");
        JSONObject object = new JSONObject(json);
        MobileUpdateManifest manifest = new MobileUpdateManifest(object);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(manifest.signedBytes());
        if (!verifier.verify(Base64.decode(object.getString("signature"), Base64.NO_WRAP)))
            throw new SecurityException("Assinatura da atualização inválida.");
        return manifest;
    }
}
