/*
 * Stand-in for the App Hub server, which can't be had here: a small HTTPS server on localhost that
 * serves the releases described in stubs/releases as signed update manifests, and their artifacts.
 * It makes its own self-signed TLS certificate (keytool) and writes a trust store holding it, which
 * the JVM running the app is given as javax.net.ssl.trustStore (the device's part). Settings:
 * stubs/apphub.properties; working files (TLS keys, trust store, the built artifact): apphub.dir,
 * target/apphub by default. Start: mvn -q test-compile exec:java (see README).
 */
package apphub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONObject;

public class AppHub {
    static final char[] PASSWORD = "apphub".toCharArray();
    final Properties settings = new Properties();
    public final File stubs, work;
    private HttpsServer server;

    public AppHub(File stubs, File work) throws Exception {
        this.stubs = stubs; this.work = work;
        try (InputStream in = new FileInputStream(new File(stubs, "apphub.properties"))) { settings.load(in); }
    }

    public static void main(String[] args) throws Exception {
        AppHub hub = new AppHub(new File("stubs"), new File(System.getProperty("apphub.dir", "target/apphub"))).start(0);
        System.out.println("App Hub replacement listening on " + hub.origin() + "; trust store " + new File(hub.work, "truststore.p12"));
    }

    /** Listens on the given port, or on the settings' port when it is 0. */
    public AppHub start(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("localhost", port == 0 ? Integer.parseInt(settings.getProperty("port")) : port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/api/v1/apps/", this::handle);
        server.start();
        return this;
    }

    public void stop() { server.stop(0); }

    public String origin() { return "https://localhost:" + server.getAddress().getPort(); }

    /** Makes the TLS key and certificate once, and writes the trust store that holds the certificate. */
    private SSLContext tls() throws Exception {
        File keys = new File(work, "tls.p12"), trust = new File(work, "truststore.p12");
        work.mkdirs();
        if (!keys.isFile()) {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "apphub", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "apphub").inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) { store.load(in, PASSWORD); }
        KeyStore trusted = KeyStore.getInstance("PKCS12"); trusted.load(null, null);
        trusted.setCertificateEntry("apphub", store.getCertificate("apphub"));
        try (OutputStream out = new FileOutputStream(trust)) { trusted.store(out, PASSWORD); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS"); context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** /api/v1/apps/{appId}/updates?… and /api/v1/apps/{appId}/releases/{id}/artifact */
    private void handle(HttpExchange exchange) throws java.io.IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) { String[] kv = pair.split("=", 2); query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : ""); }
            if (path.length == 6 && path[5].equals("updates")) {
                String channel = query.getOrDefault("channel", "");
                if (!authorized(exchange, channel)) { send(exchange, 401, "{\"error\":\"reader credential required\"}".getBytes(StandardCharsets.UTF_8)); return; }
                JSONObject release = newest(path[4], channel, Long.parseLong(query.get("versionCode")), Integer.parseInt(query.get("sdkVersion")));
                JSONObject answer = new JSONObject().put("updateAvailable", release != null);
                if (release != null) {
                    byte[] manifest = manifest(release, Instant.now()).toString().getBytes(StandardCharsets.UTF_8);
                    answer.put("signedManifest", new JSONObject().put("keyId", settings.getProperty("key-id"))
                        .put("payload", Base64.getEncoder().encodeToString(manifest)).put("signature", Base64.getEncoder().encodeToString(sign(manifest))));
                }
                send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.length == 8 && path[5].equals("releases") && path[7].equals("artifact")) {
                JSONObject release = find(path[4], path[6]);
                if (release == null) { send(exchange, 404, new byte[0]); return; }
                if (!authorized(exchange, release.getString("channel"))) { send(exchange, 401, new byte[0]); return; }
                send(exchange, 200, Files.readAllBytes(artifact(release).toPath()));
            } else send(exchange, 404, new byte[0]);
        } catch (Exception failed) {
            send(exchange, 500, String.valueOf(failed).getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean authorized(HttpExchange exchange, String channel) {
        return channel.equals("stable") || ("Bearer " + settings.getProperty("reader-token")).equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        exchange.close();
    }

    private JSONObject[] releases() throws Exception {
        File[] files = new File(stubs, "releases").listFiles((dir, name) -> name.endsWith(".json"));
        JSONObject[] releases = new JSONObject[files == null ? 0 : files.length];
        for (int i = 0; i < releases.length; i++) releases[i] = new JSONObject(new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8));
        return releases;
    }

    private JSONObject find(String appId, String id) throws Exception {
        for (JSONObject release : releases()) if (release.getString("appId").equals(appId) && release.getString("id").equals(id)) return release;
        return null;
    }

    /** The newest release of the app and channel that is newer than versionCode and fits sdkVersion. */
    JSONObject newest(String appId, String channel, long versionCode, int sdkVersion) throws Exception {
        JSONObject best = null;
        for (JSONObject release : releases())
            if (release.getString("appId").equals(appId) && release.getString("channel").equals(channel) && release.getLong("versionCode") > versionCode
                    && release.getInt("minimumSdkVersion") <= sdkVersion && (best == null || release.getLong("versionCode") > best.getLong("versionCode"))) best = release;
        return best;
    }

    File artifact(JSONObject release) throws Exception { return new File(work, release.getString("artifact")); }

    /** The manifest that App Hub signs: schema 1, valid from now for the configured lifetime. */
    JSONObject manifest(JSONObject release, Instant now) throws Exception {
        File file = artifact(release);
        JSONObject artifact = new JSONObject().put("downloadUrl", origin() + "/api/v1/apps/" + release.getString("appId") + "/releases/" + release.getString("id") + "/artifact")
            .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))))
            .put("signingCertificateSha256", hex(MessageDigest.getInstance("SHA-256").digest(signer(file).getEncoded()))).put("sizeBytes", file.length());
        JSONObject signed = new JSONObject();
        for (String key : new String[]{"id", "channel", "versionCode", "versionName", "packageName", "minimumSdkVersion", "required", "architectures", "releaseNotes"})
            signed.put(key, release.get(key));
        return new JSONObject().put("schemaVersion", 1).put("appId", release.getString("appId")).put("platform", "android")
            .put("issuedAt", now.toString()).put("expiresAt", now.plusSeconds(Long.parseLong(settings.getProperty("manifest-lifetime-seconds"))).toString())
            .put("release", signed.put("artifact", artifact));
    }

    byte[] sign(byte[] manifest) {
        byte[] pkcs8 = Base64.getDecoder().decode(settings.getProperty("signing-key"));
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, new Ed25519PrivateKeyParameters(pkcs8, pkcs8.length - 32));
        signer.update(manifest, 0, manifest.length);
        return signer.generateSignature();
    }

    /** The certificate that signed the archive's entries, read from its JAR signature. */
    public static Certificate signer(File archive) throws Exception {
        try (JarFile jar = new JarFile(archive, true)) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) { in.readAllBytes(); }
                if (entry.getCodeSigners() != null) return entry.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0);
            }
        }
        throw new SecurityException("Artifact is not signed");
    }

    static String hex(byte[] bytes) { StringBuilder out = new StringBuilder(); for (byte b : bytes) out.append(String.format("%02x", b & 0xff)); return out.toString(); }
}
