package com.cysavia.main.android;

import static org.junit.Assert.*;

import com.cysavia.stubs.UpdateServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * The rules of the signed update and data manifests, and of the installer's bundled data.
 */
public class ManifestRulesTest {
    /**
     * The key is read from the DER file in the app's raw resources, so verification uses the key
     * that ships with the app.
     */
    static final PublicKey KEY = key();
    /**
     * Listed in sorted order, which the data manifest requires.
     */
    static final String[] REQUIRED = {"Configs/Configs.xtm", "Dec2.dat", "Enc1.dat", "Local/Mix.bmd"};

    private static PublicKey key() {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                    Files.readAllBytes(Paths.get("src/main/res/raw/mobile_update_public_key.der"))));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * The four required files, then the extra paths, each holding its own path as content.
     */
    static JSONArray files(String... extra) throws Exception {
        JSONArray files = new JSONArray();
        // Each file's content is its path, so its size is the path's byte length, 19 for
        // Configs/Configs.xtm.
        for (String path : REQUIRED) files.put(UpdateServer.entry(path, path.getBytes(StandardCharsets.UTF_8)));
        for (String path : extra) files.put(UpdateServer.entry(path, path.getBytes(StandardCharsets.UTF_8)));
        return files;
    }

    static MobileDataManifest data(long version, JSONArray files) throws Exception {
        // Signed for app version 20625, the version the harness publishes as installed.
        return MobileDataManifest.verify(UpdateServer.signedDataManifest(version, 20625, files).toString(), KEY);
    }

    static MobileUpdateManifest app(int versionCode, String versionName, JSONObject item) throws Exception {
        return MobileUpdateManifest.verify(UpdateServer.signedAppManifest(versionCode, versionName, item).toString(), KEY);
    }

    static String read(File file) throws Exception {
        return Files.readString(file.toPath());
    }

    static void refused(String message, ThrowingRunnable action) {
        // Asserts a SecurityException whose message is exactly the given text.
        assertEquals(message, assertThrows(SecurityException.class, action).getMessage());
    }

    @Test
    public void updateManifestNeedsItsSignatureAndTheFileOnTheUpdateHost() throws Exception {
        JSONObject item = new JSONObject().put("file", "cysavia-20626.apk")
                .put("url", "https://updates.example/cysavia-20626.apk").put("size", 2048)
                .put("sha256", "ab".repeat(32)).put("certificateSha256", "cd".repeat(32));
        MobileUpdateManifest manifest = app(20626, "2.6.26", item);
        assertEquals(20626, manifest.versionCode);
        assertEquals(2048, manifest.size);

        // Changing a signed field after signing must break the signature.
        JSONObject forged = UpdateServer.signedAppManifest(20626, "2.6.26", item).put("versionCode", 20627);
        refused("Assinatura da atualização inválida.", () -> MobileUpdateManifest.verify(forged.toString(), KEY));
        // Another host, a port, a subdirectory or plain HTTP each make the package URL invalid.
        for (String url : new String[]{"https://other.example/cysavia-20626.apk",
                "https://updates.example:8443/cysavia-20626.apk", "https://updates.example/x/cysavia-20626.apk",
                "http://updates.example/cysavia-20626.apk"}) {
            JSONObject moved = new JSONObject(item.toString()).put("url", url);
            refused("Endereço de atualização inválido.", () -> app(20626, "2.6.26", moved));
        }
        // A size of 1023 is refused where 2048 passed.
        JSONObject small = new JSONObject(item.toString()).put("size", 1023);
        refused("Pacote de atualização inválido.", () -> app(20626, "2.6.26", small));
    }

    @Test
    public void dataPathsMustBeSafe() {
        assertTrue(MobileDataManifest.safePath("Local/Mix.bmd"));
        // Spaces, parentheses and symbols inside a name are allowed.
        assertTrue(MobileDataManifest.safePath("Data (1)/a+b@c_d!.bmd"));
        // Refused: empty, parent or absolute paths, an empty segment, a trailing slash, a segment
        // ending in a dot or a space, the native manifest's own name, library and shell files
        // whatever their case, backslashes and non-ASCII letters.
        for (String path : new String[]{"", "../x.dat", "a/../b.dat", "/a.dat", "a//b.dat", "a/", "a./b.dat",
                "a /b.dat", "mu_asset_manifest.txt", "lib.SO", "x/run.sh", "a\\b.dat", "é.dat"})
            assertFalse(path, MobileDataManifest.safePath(path));
    }

    @Test
    public void dataManifestListsEachFileOnceInOrderWithTheRequiredFourAndSizesInBounds() throws Exception {
        MobileDataManifest manifest = data(3, files("Local/Por/Item.bmd"));
        assertEquals(5, manifest.files.size());
        // The native form starts with its header line; 19 is the byte length of the first file's
        // path used as content.
        assertTrue(manifest.nativeManifest().startsWith("CYSAVIA-ASSET-MANIFEST|2|SHA-256\nConfigs/Configs.xtm|19|"));

        // A.dat after Local/Mix.bmd breaks the order; a repeated path, one differing only in case,
        // and a disallowed file type are refused alike.
        JSONArray unordered = files("A.dat");
        refused("Arquivo inválido no manifesto.", () -> data(3, unordered));
        refused("Arquivo inválido no manifesto.", () -> data(3, files("Local/Mix.bmd")));
        refused("Arquivo inválido no manifesto.", () -> data(3, files("Local/mix.bmd")));
        JSONArray unsafe = files("x.dll");
        refused("Arquivo inválido no manifesto.", () -> data(3, unsafe));

        JSONArray missing = files();
        // Index 1 is Dec2.dat, so removing it drops a required file.
        missing.remove(1);
        missing.put(UpdateServer.entry("Other.dat", new byte[1]));
        refused("A atualização não contém todos os arquivos necessários.", () -> data(3, missing));
        JSONArray empty = files();
        // A required file of zero bytes counts as missing.
        empty.put(1, UpdateServer.entry("Dec2.dat", new byte[0]));
        refused("A atualização não contém todos os arquivos necessários.", () -> data(3, empty));

        JSONArray oversized = files();
        oversized.getJSONObject(0).put("size", MobileDataManifest.MAX_FILE_BYTES + 1);
        refused("Arquivo inválido no manifesto.", () -> data(3, oversized));
        JSONArray large = files();
        // Sixteen extra entries, each at the per-file maximum, pass the per-file check but exceed
        // the total allowed; their Z/ paths sort after the required ones, so the order holds.
        for (int index = 0; index < 16; index++)
            large.put(new JSONObject().put("path", "Z/" + (char) ('a' + index))
                    .put("size", MobileDataManifest.MAX_FILE_BYTES).put("sha256", "0".repeat(64)));
        refused("Atualização de arquivos muito grande.", () -> data(3, large));

        // A data manifest made for app version 20624 is refused.
        refused("Versão de arquivos inválida.", () -> MobileDataManifest.verify(
                UpdateServer.signedDataManifest(3, 20624, files()).toString(), KEY));
        JSONObject forged = UpdateServer.signedDataManifest(3, 20625, files()).put("dataVersion", 4);
        refused("Assinatura dos arquivos inválida.", () -> MobileDataManifest.verify(forged.toString(), KEY));
    }

    @Test
    public void bundledDataServesOnlyItsOwnEntriesAndKeepsEachVersionsContent() throws Exception {
        // A missing bundled manifest means there is no bundled data, not an error.
        assertNull(MobileBundledData.load(name -> {
            throw new FileNotFoundException(name);
        }, KEY));
        String json = UpdateServer.signedDataManifest(2, 20625, files()).toString();
        // The opener returns the manifest for its own name and, for any other name, that name's
        // text.
        MobileBundledData bundled = MobileBundledData.load(name -> name.equals("cysavia-bundled-data.json")
                ? new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))
                : new ByteArrayInputStream(name.getBytes(StandardCharsets.UTF_8)), KEY);
        MobileDataManifest.Entry enc = bundled.manifest.files.get(2);
        assertTrue(bundled.contains(enc));
        // Index 2 is Enc1.dat, and opening it reads the asset under Data/.
        assertEquals("Data/Enc1.dat", new String(bundled.open(enc).readAllBytes(), StandardCharsets.UTF_8));
        // An entry with a different digest is not the bundled file and cannot be opened.
        MobileDataManifest.Entry changed = new MobileDataManifest.Entry(enc.path, enc.size, "0".repeat(64));
        assertFalse(bundled.contains(changed));
        refused("Arquivo ausente do instalador assinado.", () -> bundled.open(changed));

        // No installed manifest, or one of another version, passes; the same version number with
        // different files is refused as a change without a new update.
        MobileBundledData.requireConsistent(null, bundled.manifest);
        MobileBundledData.requireConsistent(data(1, files("X.dat")), bundled.manifest);
        refused("A versão de arquivos foi alterada sem uma nova atualização.",
                () -> MobileBundledData.requireConsistent(data(2, files("X.dat")), bundled.manifest));
        // A manifest larger than the JSON bound is refused.
        byte[] huge = new byte[MobileDataManifest.MAX_JSON_BYTES + 1];
        refused("Manifesto do instalador muito grande.",
                () -> MobileBundledData.load(name -> new ByteArrayInputStream(huge), KEY));
    }
}
