/*
 * Runs one app's update cycle against a single HTTPS origin. check() asks for a newer release,
 * verifies the signed manifest and returns an UpdateRelease; download() streams the artifact into
 * the cache and passes it through verifyPackage(); install() verifies the file again and then
 * hands it to Installer. Every request goes through connect(), which ties it to the configured
 * origin's host and port, turns off redirects and adds a bearer token when a credential gives one.
 * The cancelled flag is the only mutable state, shared by download() and cancelDownload().
 * recordLaunch() keeps the last seen version code in shared preferences.
 */
package com.ellevik.updates;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Checks, downloads, verifies, and installs App Hub releases for one app. */
public final class Cel3Updater {
    /**
     * Called after each written chunk; total is always the signed sizeBytes of the release, not a
     * length reported by the server.
     */
    public interface Progress { void changed(long downloaded, long total); }
    /**
     * The application context is stored instead of the caller's, so the updater does not hold on
     * to an Activity. cancelled is atomic so that cancelDownload() can be called from another
     * thread while download() runs.
     */
    private final Context context; private final UpdateConfig config; private final AtomicBoolean cancelled = new AtomicBoolean();

    public Cel3Updater(Context context, UpdateConfig config) {
        this.context = context.getApplicationContext(); this.config = config;
    }

    /** Cancels an in-progress download between bounded network reads. */
    public void cancelDownload() { cancelled.set(true); }

    /**
     * Reads the running app's own package with signer data. It uses the signing-certificate flag
     * from API 28 and the older signatures flag below it, so verifyPackage() can compare signers
     * on either path.
     */
    private PackageInfo installed() throws Exception {
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
    }
    /**
     * From API 28 the long version code is used; older platforms only offer the int versionCode
     * field.
     */
    private long code(PackageInfo info) { return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode; }

    private HttpURLConnection connect(String url) throws Exception {
        URL target = new URL(url); URI origin = URI.create(config.origin);
        // A URL without an explicit port counts as 443. So a target with no port matches an origin
        // written with :443, but not one written with :8443.
        int targetPort = target.getPort() == -1 ? 443 : target.getPort(); int originPort = origin.getPort() == -1 ? 443 : origin.getPort();
        // Only same-host HTTPS without user info passes. Because redirects are turned off below, a
        // 3xx answer shows up as a non-200 code and never leads to another host.
        if (!"https".equals(target.getProtocol()) || !origin.getHost().equals(target.getHost()) || targetPort != originPort
                || target.getUserInfo() != null) throw new SecurityException("Cross-origin download refused");
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15_000); connection.setReadTimeout(30_000);
        if (config.credential != null) {
            String token = config.credential.getToken();
            // A null or empty token sends no Authorization header at all, rather than a bare
            // Bearer prefix.
            if (token != null && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return connection;
    }

    /** Returns a signed, scoped, compatible newer release, or null. */
    public UpdateRelease check() throws Exception {
        // Only the device's primary ABI is sent, and later only it is matched against the
        // release's architectures.
        String abi = Build.SUPPORTED_ABIS[0]; PackageInfo current = installed();
        // appId and channel go in without encoding because UpdateConfig limits them to lowercase
        // letters, digits and hyphens; only the ABI string is URL-encoded.
        String url = config.origin + "/api/v1/apps/" + config.appId + "/updates?platform=android"
            + "&versionCode=" + code(current) + "&channel=" + config.channel + "&sdkVersion=" + Build.VERSION.SDK_INT
            + "&architecture=" + URLEncoder.encode(abi, "UTF-8");
        HttpURLConnection connection = connect(url);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Update check failed: " + connection.getResponseCode());
            // The response body is capped at 128 KiB before it is parsed.
            JSONObject root = new JSONObject(new String(readBounded(connection.getInputStream(), 128 * 1024), StandardCharsets.UTF_8));
            // From the unsigned outer object only updateAvailable and signedManifest are read;
            // every release field comes from the verified payload.
            if (!root.getBoolean("updateAvailable")) return null;
            JSONObject signed = root.getJSONObject("signedManifest"); String keyId = signed.getString("keyId");
            String trustedKey = config.trustedManifestKeys.get(keyId);
            // The key is chosen by keyId from the configured map, so a manifest that names any
            // other key fails before its signature is checked.
            if (trustedKey == null) throw new SecurityException("Unknown manifest signing key");
            String payload = signed.getString("payload"), sig = signed.getString("signature");
            byte[] payloadBytes = ManifestVerifier.verify(payload, sig, trustedKey);
            // The manifest is parsed from the bytes the verifier returned, which are exactly the
            // signed bytes.
            JSONObject manifest = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
            if (manifest.getInt("schemaVersion") != 1 || !config.appId.equals(manifest.getString("appId"))
                    || !"android".equals(manifest.getString("platform"))) throw new SecurityException("Manifest scope mismatch");
            Instant now = Instant.now(); Instant issued = Instant.parse(manifest.getString("issuedAt"));
            Instant expires = Instant.parse(manifest.getString("expiresAt"));
            // Three rules apply: the manifest has not expired, it was issued at most 120 s in the
            // future, and it lives at most 15 minutes. Example: issued 10:00:00 and expiring
            // 10:20:00 is rejected even at 10:05, because 10:20 is later than 10:15.
            if (!expires.isAfter(now) || issued.isAfter(now.plusSeconds(120)) || expires.isAfter(issued.plusSeconds(15 * 60)))
                throw new SecurityException("Expired or invalid manifest time");
            JSONObject r = manifest.getJSONObject("release");
            if (!config.channel.equals(r.getString("channel"))) throw new SecurityException("Channel mismatch");
            // An empty architectures list accepts every ABI.
            JSONArray arches = r.getJSONArray("architectures"); boolean archOk = arches.length() == 0;
            for (int index = 0; index < arches.length(); index++) if (abi.equals(arches.getString(index))) archOk = true;
            UpdateRelease release = new UpdateRelease(r, payload, sig, keyId);
            // The installed version code is read again here, so a release equal to or older than
            // the current install is rejected.
            if (!archOk || release.minimumSdk > Build.VERSION.SDK_INT || release.versionCode <= code(installed())
                    || !release.packageName.equals(context.getPackageName())) throw new SecurityException("Incompatible release");
            return release;
        } finally { connection.disconnect(); }
    }

    /** Downloads and validates bytes only. Play builds never install themselves. */
    public File download(UpdateRelease release, Progress progress) throws Exception {
        // When Installer.supportsDirectUpdates() is false, the method throws before any network
        // access.
        if (!Installer.supportsDirectUpdates()) throw new UnsupportedOperationException("Use Google Play update APIs in Play builds");
        // Clearing the flag here means a cancel left over from an earlier download does not stop
        // this one; a cancel that arrives before this line is lost.
        cancelled.set(false);
        File directory = new File(context.getCacheDir(), "cel3-updates"); if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create update cache");
        // The name depends only on the version code, so downloading the same release again
        // overwrites the earlier file.
        File target = new File(directory, "update-" + release.versionCode + ".apk");
        HttpURLConnection connection = connect(release.downloadUrl);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Download failed: " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536]; long total = 0; int read;
                while ((read = in.read(buffer)) != -1) {
                    // Cancellation is tested only after a read returns, so a stalled read ends
                    // only when the 30 s read timeout fires.
                    if (cancelled.get() || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Download cancelled");
                    // The download stops as soon as the stream goes past the signed size. With
                    // sizeBytes 1000, the read that brings total to 1001 aborts. A stream that is
                    // too short is caught by the size check in verifyPackage().
                    total += read; if (total > release.sizeBytes) throw new SecurityException("Package exceeds signed size");
                    out.write(buffer, 0, read); if (progress != null) progress.changed(total, release.sizeBytes);
                }
            }
            // On any failure, including a rejected verification, the file is deleted before the
            // exception is rethrown.
            verifyPackage(target, release); return target;
        } catch (Exception error) { target.delete(); throw error; }
        finally { connection.disconnect(); }
    }

    /** Validates the downloaded file against the signed size, checksum, identity, version, and signer. */
    public void verifyPackage(File file, UpdateRelease release) throws Exception {
        // Size is checked first, so a file of the wrong length is rejected without being hashed.
        if (file.length() != release.sizeBytes) throw new SecurityException("Package size mismatch");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) { byte[] buffer = new byte[65536]; int read; while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read); }
        // release.sha256 is already limited to lowercase hex, which is the same form hex()
        // produces.
        if (!hex(digest.digest()).equals(release.sha256)) throw new SecurityException("Package checksum mismatch");
        PackageManager pm = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo apk = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        // The archive must be this same package, with exactly the signed version code and name,
        // and strictly newer than the installed app.
        if (apk == null || !context.getPackageName().equals(apk.packageName) || !release.packageName.equals(apk.packageName)
                || code(apk) != release.versionCode || !release.versionName.equals(apk.versionName)
                || code(apk) <= code(installed())) throw new SecurityException("APK identity/version mismatch");
        // Debuggable builds, builds that need a higher SDK than this device, and archives without
        // applicationInfo are refused.
        if (apk.applicationInfo == null || (apk.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                || apk.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) throw new SecurityException("APK compatibility rejected");
        // Exactly one signer is required, and the SHA-256 of its certificate must equal the signed
        // certificateSha256.
        Signature[] signers = Build.VERSION.SDK_INT >= 28 && apk.signingInfo != null ? apk.signingInfo.getApkContentsSigners() : apk.signatures;
        if (signers == null || signers.length != 1 || !hex(MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray())).equals(release.certificateSha256))
            throw new SecurityException("APK signer mismatch");
        PackageInfo current = installed(); Signature[] installedSigners = Build.VERSION.SDK_INT >= 28 && current.signingInfo != null
                ? current.signingInfo.getApkContentsSigners() : current.signatures;
        // The new signer must also equal the running app's single signer, so a manifest naming a
        // different certificate still cannot change the signing identity.
        if (installedSigners == null || installedSigners.length != 1 || !installedSigners[0].equals(signers[0])) throw new SecurityException("Update signing identity differs from installed application");
    }

    /** Revalidates the file immediately before handing it to Android's installer. */
    public void install(Activity activity, File file, UpdateRelease release) throws Exception {
        // Verifying again just before install catches a cached file changed after download, or an
        // installed version that moved forward in the meantime.
        verifyPackage(file, release); Installer.install(activity, file);
    }

    /** Returns true after the first launch following an update. */
    public boolean recordLaunch() throws Exception {
        long current = code(installed()); SharedPreferences prefs = context.getSharedPreferences("cel3-updates", Context.MODE_PRIVATE);
        // On the first call, previous defaults to current, so the result is false. Example: stored
        // 41 and installed 42 returns true and stores 42; the next call then returns false.
        long previous = prefs.getLong("installed-version", current); prefs.edit().putLong("installed-version", current).apply(); return current > previous;
    }

    public static String hex(byte[] bytes) {
        // Masking with 0xff maps each byte to 0–255, so every byte gives exactly two lowercase
        // digits; -1 becomes ff and 10 becomes 0a.
        StringBuilder output = new StringBuilder(); for (byte item : bytes) output.append(String.format("%02x", item & 0xff)); return output.toString();
    }

    private static byte[] readBounded(InputStream source, int maximum) throws IOException {
        // The source stream is closed by this method in every case.
        try (InputStream in = source; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The limit is tested before writing, so a body of exactly maximum bytes is accepted
            // and one byte more fails.
            byte[] buffer = new byte[4096]; int read; while ((read = in.read(buffer)) != -1) { if (out.size() + read > maximum) throw new IOException("Response too large"); out.write(buffer, 0, read); }
            return out.toByteArray();
        }
    }
}
