/*
 * Tests of the update library's config rules, update checks, downloads, package checks, installs,
 * launch records and background worker, run against the App Hub server held in Host.hub, with
 * Host.start called before every test. Most tests build a Cel3Updater from HubUpdates.config(null)
 * or from an UpdateConfig pointed at Host.hub.origin(), then call check, download, verifyPackage,
 * install or recordLaunch in that order, and assert the exact exception messages. Some tests
 * change state that outlives the call: the hub's settings, read through reflection and reset in
 * finally; the installed version, through Host.installed; and the thread's interrupt flag, cleared
 * in finally.
 */
package com.obmetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.ellevik.updates.Cel3Updater;
import com.ellevik.updates.UpdateConfig;
import com.ellevik.updates.UpdateRelease;
import com.ellevik.updates.UpdateWorker;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update library's jobs against the App Hub replacement. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    private Application app;

    /**
     * Runs before each test, so each test starts with the application set up by Host.start.
     */
    @Before public void host() throws Exception { app = RuntimeEnvironment.getApplication(); Host.start(app); }

    @Test public void configurationAcceptsHttpsOriginsAndRefusesTheRest() {
        // The one accepted config is an https origin with a trailing slash, a lowercase hyphenated
        // app id, the beta channel, one trusted key and no credential supplier.
        new UpdateConfig("https://hub.example/", "project-bounce", "beta", Collections.singletonMap("k", "v"), null);
        // Each row changes one thing from a config that would pass: plain http, an origin with a
        // path, an uppercase app id, and an unknown channel.
        for (String[] bad : new String[][]{{"http://hub.example", "app", "stable"}, {"https://hub.example/api", "app", "stable"},
                {"https://hub.example", "App", "stable"}, {"https://hub.example", "app", "nightly"}}) {
            // The fail message names the triple that got through, so a wrongly accepted row can be
            // found.
            try { new UpdateConfig(bad[0], bad[1], bad[2], Collections.singletonMap("k", "v"), null); fail(bad[0] + " " + bad[1] + " " + bad[2]); }
            catch (IllegalArgumentException refused) {}
        }
        // An empty trusted-key map must be refused too, whatever the other values are.
        try { new UpdateConfig("https://hub.example", "app", "stable", Collections.emptyMap(), null); fail("no key"); }
        catch (IllegalArgumentException refused) {}
    }

    @Test public void releaseIsCheckedDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        Cel3Updater updater = new Cel3Updater(app, HubUpdates.config(null));
        UpdateRelease release = updater.check();
        assertEquals(11, release.versionCode);
        assertEquals("4.2.0", release.versionName);
        AtomicLong seen = new AtomicLong();
        // The callback checks on every call that the reported total is the signed size, and seen
        // keeps the last done count, so after the download it should equal sizeBytes.
        File apk = updater.download(release, (done, total) -> { assertEquals(release.sizeBytes, total); seen.set(done); });
        assertEquals(release.sizeBytes, seen.get());
        assertEquals(release.sizeBytes, apk.length());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With installs from unknown sources not allowed, install is expected to open the system
        // settings page for that permission and not the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        updater.install(activity, apk, release);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        // Once the permission is granted, a second install call is expected to start the installer
        // with the APK MIME type, a content URI and read access granted on that URI.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        updater.install(activity, apk, release);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void checkRefusesUntrustedManifestsAndFindsNothingWhenUpToDate() throws Exception {
        // The first key in the default config's map is the one whose signatures check, as the
        // successful checks in the other tests show.
        String key = HubUpdates.config(null).trustedManifestKeys.values().iterator().next();
        // A key value used only with the hub's own key id, where the expected message shows that
        // it fails to verify the hub's signature.
        String other = "MCowBQYDK2VwAyEAtkGX5x6weADXesugE35xiQX6WbiPi3eIwLjNRQoQP7I=";
        // Each row is key id, key and expected message: a right key under an unknown id is
        // expected to fail on the id lookup, and a wrong key under the right id on the signature.
        for (String[] trust : new String[][]{{"another-key", key, "Unknown manifest signing key"}, {"apphub-local-1", other, "Manifest signature rejected"}}) {
            UpdateConfig config = new UpdateConfig(Host.hub.origin(), "project-bounce", "stable", Collections.singletonMap(trust[0], trust[1]), null);
            try { new Cel3Updater(app, config).check(); fail(trust[2]); } catch (SecurityException refused) { assertEquals(trust[2], refused.getMessage()); }
        }
        // The beta channel needs a bearer credential at the hub, so a supplier that returns a
        // wrong value makes the check fail with an IOException whose message holds the HTTP status
        // 401.
        UpdateConfig beta = new UpdateConfig(Host.hub.origin(), "project-bounce", "beta", Collections.singletonMap("apphub-local-1", key), () -> "wrong");
        try { new Cel3Updater(app, beta).check(); fail("401"); } catch (java.io.IOException refused) { assertTrue(refused.getMessage().contains("401")); }
        beta = new UpdateConfig(Host.hub.origin(), "project-bounce", "beta", Collections.singletonMap("apphub-local-1", key), () -> "reader-7c1e55");
        // With the accepted credential the check finds a beta release, whose id has "beta" from
        // its tenth character on.
        assertEquals("beta", new Cel3Updater(app, beta).check().id.substring(9));
        // Once version 11 is recorded as installed, the hub has no release with a higher
        // versionCode, so check gives null and not a release.
        Host.installed(app, 11);
        assertNull(new Cel3Updater(app, HubUpdates.config(null)).check());
    }

    @Test public void checkRefusesManifestsOutsideTheirTimeAndReleasesForAnotherDevice() throws Exception {
        // The settings field is package-private in apphub.AppHub, so it is opened through
        // reflection; the hub reads manifest-lifetime-seconds on each request, so a change applies
        // to the next check.
        java.lang.reflect.Field field = apphub.AppHub.class.getDeclaredField("settings");
        field.setAccessible(true);
        java.util.Properties settings = (java.util.Properties) field.get(Host.hub);
        // A lifetime of zero and one of 1000 seconds are both expected to be refused with the same
        // message, and the finally block sets 300 back after each pass so later checks are not
        // affected.
        for (String lifetime : new String[]{"0", "1000"}) {
            settings.setProperty("manifest-lifetime-seconds", lifetime);
            try { new Cel3Updater(app, HubUpdates.config(null)).check(); fail(lifetime); }
            catch (SecurityException refused) { assertEquals("Expired or invalid manifest time", refused.getMessage()); }
            finally { settings.setProperty("manifest-lifetime-seconds", "300"); }
        }
        // The same hub serving a release built for another architecture only.
        File stubs = java.nio.file.Files.createTempDirectory("stubs").toFile();
        // A second hub gets its own releases folder holding only the rewritten release, so that
        // release is the only one it can offer.
        new File(stubs, "releases").mkdir();
        java.nio.file.Files.copy(new File("stubs/apphub.properties").toPath(), new File(stubs, "apphub.properties").toPath());
        String json = new String(java.nio.file.Files.readAllBytes(new File("stubs/releases/project-bounce-4.2.0.json").toPath()), "UTF-8");
        // The replace needs the exact text "architectures": [] in the source JSON; if the text
        // differs, nothing changes and the release keeps its original architectures.
        java.nio.file.Files.write(new File(stubs, "releases/mips.json").toPath(), json.replace("\"architectures\": []", "\"architectures\": [\"mips\"]").getBytes("UTF-8"));
        // Binding port 0 and closing the socket finds a free port; start(0) would use the port
        // from the settings file instead.
        int port; try (java.net.ServerSocket free = new java.net.ServerSocket(0)) { port = free.getLocalPort(); }
        // Sharing Host.hub's working folder lets the second hub reuse the same TLS key and built
        // artifact, so the same trust store still covers it.
        apphub.AppHub mips = new apphub.AppHub(stubs, Host.hub.work).start(port);
        try {
            // The keys are the default config's, so trust passes and the expected refusal comes
            // from the release's architecture.
            UpdateConfig config = new UpdateConfig(mips.origin(), "project-bounce", "stable", HubUpdates.config(null).trustedManifestKeys, null);
            new Cel3Updater(app, config).check(); fail("mips");
        } catch (SecurityException refused) { assertEquals("Incompatible release", refused.getMessage()); }
        finally { mips.stop(); }
    }

    @Test public void downloadRefusesAlteredReleasesAndLeavesNoFile() throws Exception {
        Cel3Updater updater = new Cel3Updater(app, HubUpdates.config(null));
        File apk = updater.download(updater.check(), null);
        // The first download is deleted so that the refused downloads below can be shown to leave
        // no file at that path.
        assertTrue(apk.delete());
        // The same signed release whose size is said to be smaller: the download stops past it.
        UpdateRelease release = updater.check();
        // The copy differs only in claiming one byte fewer than the signed size.
        UpdateRelease shorter = smaller(release);
        // The two note lines come back joined by a newline, with the quotes and the backslash kept
        // as they are.
        assertEquals("Say \"hi\"\nC:\\tmp\nend", shorter.notes);
        // The download is expected to stop once more bytes arrive than the claimed size, and to
        // remove what it had written.
        try { updater.download(shorter, null); fail("size"); } catch (SecurityException refused) { assertEquals("Package exceeds signed size", refused.getMessage()); }
        assertTrue(!apk.exists());
        // A download on a thread that is being stopped ends after its first read.
        Thread.currentThread().interrupt();
        // The interrupt flag is set before the call; Thread.interrupted in finally clears it, so
        // later code on this thread does not see it.
        try { updater.download(release, null); fail("cancel"); } catch (java.io.InterruptedIOException cancelled) { assertEquals("Download cancelled", cancelled.getMessage()); }
        finally { Thread.interrupted(); }
        assertTrue(!apk.exists());
    }

    @Test public void verifyPackageRefusesAShortOrAlteredFile() throws Exception {
        Cel3Updater updater = new Cel3Updater(app, HubUpdates.config(null));
        UpdateRelease release = updater.check();
        File apk = updater.download(release, null);
        byte[] bytes = java.nio.file.Files.readAllBytes(apk.toPath());
        // Cutting off the last byte is expected to trip the size check first, since a short file
        // would fail the checksum too.
        java.nio.file.Files.write(apk.toPath(), java.util.Arrays.copyOf(bytes, bytes.length - 1));
        try { updater.verifyPackage(apk, release); fail("size"); } catch (SecurityException refused) { assertEquals("Package size mismatch", refused.getMessage()); }
        // bytes still has its full length because copyOf made a new array; flipping the low bit of
        // the middle byte (index 500 of 1000) keeps the size and changes the hash.
        bytes[bytes.length / 2] ^= 1;
        java.nio.file.Files.write(apk.toPath(), bytes);
        try { updater.verifyPackage(apk, release); fail("checksum"); } catch (SecurityException refused) { assertEquals("Package checksum mismatch", refused.getMessage()); }
    }

    private static UpdateRelease smaller(UpdateRelease release) throws Exception {
        // The constructor is not public, so it is opened through reflection; the three empty
        // strings are passed as they stand.
        java.lang.reflect.Constructor<UpdateRelease> make = UpdateRelease.class.getDeclaredConstructor(org.json.JSONObject.class, String.class, String.class, String.class);
        make.setAccessible(true);
        // The JSON uses the manifest's field names, which differ from some release field names:
        // minimumSdk goes in as minimumSdkVersion, notes as releaseNotes, and the artifact fields
        // sit in a nested object.
        org.json.JSONObject json = new org.json.JSONObject().put("id", release.id).put("versionName", release.versionName).put("versionCode", release.versionCode)
            .put("packageName", release.packageName).put("minimumSdkVersion", release.minimumSdk).put("required", release.required)
            .put("releaseNotes", new org.json.JSONArray().put("Say \"hi\"").put("C:\\tmp\nend")).put("artifact", new org.json.JSONObject().put("downloadUrl", release.downloadUrl)
                .put("sha256", release.sha256).put("signingCertificateSha256", release.certificateSha256).put("sizeBytes", release.sizeBytes - 1));
        return make.newInstance(json, "", "", "");
    }

    @Test public void recordLaunchTellsTheFirstLaunchAfterAnUpdate() throws Exception {
        Cel3Updater updater = new Cel3Updater(app, HubUpdates.config(null));
        // At the current version, recordLaunch is expected to be false; after version 11 is
        // recorded it is true once, and false on the next call.
        assertTrue(!updater.recordLaunch());
        Host.installed(app, 11);
        assertTrue(updater.recordLaunch());
        assertTrue(!updater.recordLaunch());
    }

    @Test public void workerIsScheduledAndCancelledButNotWithACredential() throws Exception {
        // schedule is expected to refuse config("token") with IllegalArgumentException, while
        // config(null) is put in the queue as the unique work "cel3-updates".
        try { UpdateWorker.schedule(app, HubUpdates.config("token"), 12, false, true); fail("credential"); } catch (IllegalArgumentException refused) {}
        UpdateWorker.schedule(app, HubUpdates.config(null), 12, false, true);
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("cel3-updates").get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        // cancel is expected to move that same unique work to CANCELLED.
        UpdateWorker.cancel(app);
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("cel3-updates").get().get(0).getState());
    }

    /**
     * Builds the worker's input by hand, with keys as a JSON map of key id to key and both
     * download and notify on, then calls doWork directly without going through WorkManager.
     */
    private ListenableWorker.Result work(String origin, String keys, int attempt) {
        Data data = new Data.Builder().putString("origin", origin).putString("app", "project-bounce").putString("channel", "stable")
            .putString("keys", keys).putBoolean("download", true).putBoolean("notify", true).build();
        // attempt is passed as the run attempt count, and Runnable::run is a direct executor, so
        // the work runs on the calling thread.
        return new UpdateWorker(app, new WorkerParameters(UUID.randomUUID(), data, Collections.emptyList(), new WorkerParameters.RuntimeExtras(),
            attempt, 0, Runnable::run, null, null, null, null)).doWork();
    }

    @Test public void workerDownloadsAndNotifiesFailsOnARefusalAndRetriesWhileUnreachable() throws Exception {
        // Notification permission is granted first so that the worker can post its notice.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        String keys = new org.json.JSONObject(HubUpdates.config(null).trustedManifestKeys).toString();
        assertEquals(ListenableWorker.Result.success(), work(Host.hub.origin(), keys, 0));
        // After a successful run, notification 3103 is expected to carry the downloaded text, and
        // the APK to be in the cache under cel3-updates/update-11.apk.
        android.app.Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3103);
        assertEquals("Update downloaded. Open the app to review and install.", shadowOf(notice).getContentText().toString());
        assertTrue(new File(app.getCacheDir(), "cel3-updates/update-11.apk").exists());
        // An unknown key id is a refusal and gives failure, not retry.
        assertEquals(ListenableWorker.Result.failure(), work(Host.hub.origin(), "{\"another-key\":\"" + HubUpdates.config(null).trustedManifestKeys.values().iterator().next() + "\"}", 0));
        // Nothing listens on port 1, so the worker is expected to retry on attempt 0 and give
        // failure on attempt 3.
        assertEquals(ListenableWorker.Result.retry(), work("https://localhost:1", keys, 0));
        assertEquals(ListenableWorker.Result.failure(), work("https://localhost:1", keys, 3));
    }
}
