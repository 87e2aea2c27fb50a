/*
 * Stand-in for the real update server, https://updates.example, which can't be had here: an HTTPS
 * server on 127.0.0.1:443 (the test JVM's hosts file maps the name here). It serves the site
 * folder named by the updates.site property: data-manifest.json built from the files under data/,
 * manifest.json built from the APK that settings.properties publishes, both signed with the
 * update-signing key in stubs/keys; each data file by its SHA-256, the APK by its name; anything
 * else is 404. Everything is read from disk at each request, so the manifests follow the files.
 */
package com.cysavia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateServer {
    private static final String APP_ID = "com.cysavia.main.android";
    /**
     * The running server is kept in the system properties, so that it is started once per JVM
     * whichever Robolectric sandbox asks.
     */
    private static final String RUNNING = "com.cysavia.stubs.UpdateServer";

    private UpdateServer() {}

    public static File site() {
        return new File(System.getProperty("updates.site"));
    }

    private static File keys() {
        return new File(System.getProperty("stubs.keys"));
    }

    public static void start() throws Exception {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(RUNNING) != null) return;
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream input = new FileInputStream(new File(keys(), "tls.p12"))) {
                store.load(input, "changeit".toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", UpdateServer::handle);
            server.start();
            System.getProperties().put(RUNNING, server);
        }
    }

    public static void stop() {
        synchronized (System.getProperties()) {
            Object server = System.getProperties().remove(RUNNING);
            if (server != null) ((HttpServer) server).stop(0);
        }
    }

    /**
     * Publishes the build that the Maven build made for this version code, under this version
     * name.
     */
    public static void publish(int versionCode, String versionName) throws IOException {
        Properties settings = settings();
        settings.setProperty("versionCode", Integer.toString(versionCode));
        settings.setProperty("versionName", versionName);
        settings.setProperty("apk", "cysavia-" + versionCode + ".apk");
        try (OutputStream output = new FileOutputStream(new File(site(), "settings.properties"))) {
            settings.store(output, null);
        }
    }

    private static Properties settings() throws IOException {
        Properties settings = new Properties();
        try (InputStream input = new FileInputStream(new File(site(), "settings.properties"))) {
            settings.load(input);
        }
        return settings;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Properties settings = settings();
            byte[] body = null;
            if (path.equals("/manifest.json")) {
                body = appManifest(settings);
            } else if (path.equals("/data-manifest.json")) {
                body = dataManifest(settings, dataFiles());
            } else if (path.equals("/" + settings.getProperty("apk"))) {
                body = Files.readAllBytes(new File(site(), settings.getProperty("apk")).toPath());
            } else if (path.startsWith("/data/") && path.endsWith(".dat")) {
                for (File file : dataFiles().values()) {
                    byte[] content = Files.readAllBytes(file.toPath());
                    if (path.equals("/data/" + sha256(content) + ".dat")) {
                        body = content;
                        break;
                    }
                }
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception error) {
            exchange.sendResponseHeaders(500, -1);
        }
    }

    /**
     * The files under data/, by their path with "/" separators, in ascending order.
     */
    private static TreeMap<String, File> dataFiles() throws IOException {
        Path root = new File(site(), "data").toPath();
        try (Stream<Path> walk = Files.walk(root)) {
            List<Path> files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            TreeMap<String, File> result = new TreeMap<>();
            for (Path file : files)
                result.put(root.relativize(file).toString().replace(File.separatorChar, '/'), file.toFile());
            return result;
        }
    }

    private static byte[] dataManifest(Properties settings, TreeMap<String, File> data) throws Exception {
        JSONArray files = new JSONArray();
        for (var item : data.entrySet()) files.put(entry(item.getKey(), Files.readAllBytes(item.getValue().toPath())));
        return signedDataManifest(Long.parseLong(settings.getProperty("dataVersion")),
                Integer.parseInt(settings.getProperty("minApkVersionCode")), files).toString()
                .getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] appManifest(Properties settings) throws Exception {
        return signedAppManifest(Integer.parseInt(settings.getProperty("versionCode")),
                settings.getProperty("versionName"), packageItem(new File(site(), settings.getProperty("apk"))))
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A data manifest's entry for a file with this content.
     */
    public static JSONObject entry(String path, byte[] content) throws Exception {
        return new JSONObject().put("path", path).put("size", content.length).put("sha256", sha256(content));
    }

    /**
     * A data manifest listing these entries in their order, signed over its canonical bytes.
     */
    public static JSONObject signedDataManifest(long dataVersion, int minApkVersionCode, JSONArray files)
            throws Exception {
        StringBuilder signed = new StringBuilder("CYSAVIA-MOBILE-DATA\n1\n" + APP_ID + "\n" + dataVersion + "\n"
                + minApkVersionCode);
        for (int index = 0; index < files.length(); index++) {
            JSONObject file = files.getJSONObject(index);
            signed.append('\n').append(file.getString("path")).append('|').append(file.getLong("size"))
                    .append('|').append(file.getString("sha256"));
        }
        return new JSONObject().put("schemaVersion", 1).put("applicationId", APP_ID)
                .put("dataVersion", dataVersion).put("minApkVersionCode", minApkVersionCode).put("files", files)
                .put("signature", sign(signed.toString()));
    }

    /**
     * The package item that manifest.json gives for this APK, published under its name.
     */
    public static JSONObject packageItem(File apk) throws Exception {
        return new JSONObject().put("file", apk.getName()).put("url", "https://updates.example/" + apk.getName())
                .put("size", apk.length()).put("sha256", sha256(Files.readAllBytes(apk.toPath())))
                .put("certificateSha256", sha256(ShadowHostPackageManager.signer(apk)));
    }

    /**
     * An update manifest for this package item, signed over its canonical bytes.
     */
    public static JSONObject signedAppManifest(int versionCode, String versionName, JSONObject item)
            throws Exception {
        String signed = "CYSAVIA-MOBILE\n1\n" + APP_ID + "\n" + versionCode + "\n" + versionName + "\n"
                + item.getString("file") + "\n" + item.getString("url") + "\n" + item.getString("sha256") + "\n"
                + item.getLong("size") + "\n" + item.getString("certificateSha256");
        return new JSONObject().put("schemaVersion", 1).put("applicationId", APP_ID)
                .put("versionCode", versionCode).put("versionName", versionName).put("package", item)
                .put("signature", sign(signed));
    }

    private static String sign(String message) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Files.readAllBytes(new File(keys(), "update-signing.pk8").toPath()))));
        signer.update(message.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
