/*
 * Stand-in for the host's package manager, where Robolectric lacks signatures: an APK archive
 * reports the signer of its own (v1, jarsigner) signature, and this app, as installed, reports the
 * certificate of the signing key in stubs/keys, as a device reports an installed app's signer.
 * Everything else is Robolectric's own parse of the APK.
 */
package com.cysavia.stubs;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowHostPackageManager extends ShadowApplicationPackageManager {
    private static final int SIGNERS = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;

    @Override
    @Implementation
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~SIGNERS);
        if (info == null || (flags & SIGNERS) == 0) return info;
        try {
            return signed(info, signer(new File(archiveFilePath)));
        } catch (Exception unsigned) {
            return null;
        }
    }

    @Override
    @Implementation
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(packageName, flags);
        if ((flags & SIGNERS) == 0 || !packageName.equals(RuntimeEnvironment.getApplication().getPackageName()))
            return info;
        try (InputStream input = new FileInputStream(new File(System.getProperty("stubs.keys"), "apk-signing.p12"))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(input, "changeit".toCharArray());
            return signed(info, store.getCertificate("cysavia").getEncoded());
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * The DER certificate of the one signer of a jarsigner-signed APK; every entry is read, so a
     * changed entry fails.
     */
    static byte[] signer(File apk) throws Exception {
        byte[] certificate = null;
        try (JarFile jar = new JarFile(apk, true)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                try (InputStream input = jar.getInputStream(entry)) {
                    while (input.read(buffer) != -1) {
                        // Reading to the end verifies the entry against the signature.
                    }
                }
                CodeSigner[] signers = entry.getCodeSigners();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                if (signers == null || signers.length != 1) throw new SecurityException("unsigned " + entry.getName());
                certificate = signers[0].getSignerCertPath().getCertificates().get(0).getEncoded();
            }
        }
        if (certificate == null) throw new SecurityException("unsigned");
        return certificate;
    }

    private static PackageInfo signed(PackageInfo info, byte[] certificate) {
        Signature signature = new Signature(certificate);
        info.signatures = new Signature[]{signature};
        info.signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(info.signatures);
        return info;
    }
}
