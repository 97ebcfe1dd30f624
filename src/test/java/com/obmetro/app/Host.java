/*
 * The host's part, done as the device and platform would: starts the App Hub replacement, gives
 * the installed app the signing certificate that its updates carry and the archive details that
 * the package manager reads from a downloaded update, a Wi-Fi connection, and WorkManager its start
 * (Robolectric creates no manifest content providers, so InitializationProvider never runs).
 */
package com.obmetro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import apphub.AppHub;

import java.io.File;

import org.robolectric.shadows.ShadowNetworkCapabilities;

final class Host {
    private Host() {}
    static AppHub hub;
    /** What the package manager keeps of the app, so that installing it again drops none of its parts. */
    static final int WHOLE = PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES
        | PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA | PackageManager.GET_PERMISSIONS;

    static AppHub start(Context c) throws Exception {
        if (hub == null) hub = new AppHub(new File("stubs"), new File(System.getProperty("apphub.dir", "target/apphub"))).start(0);
        try { WorkManager.initialize(c, new Configuration.Builder().build()); } catch (IllegalStateException startedByAnEarlierTest) {}
        // Each test gets its own data folder, which a device never does, and FileProvider keeps the first one's roots.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        File update = new File(hub.work, "project-bounce-4.2.0.apk");
        Signature signer = new Signature(AppHub.signer(update).getEncoded());
        PackageManager pm = c.getPackageManager();
        PackageInfo installed = pm.getPackageInfo(c.getPackageName(), WHOLE);
        installed.signatures = new Signature[]{signer};
        shadowOf(pm).installPackage(installed);
        PackageInfo archive = pm.getPackageArchiveInfo(update.getPath(), 0);
        if (archive == null) throw new IllegalStateException("unreadable archive " + update);
        archive.signatures = new Signature[]{signer};
        shadowOf(pm).setPackageArchiveInfo(new File(c.getCacheDir(), "cel3-updates/update-" + archive.getLongVersionCode() + ".apk").getAbsolutePath(), archive);
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        return hub;
    }

    /** Installs the app again under another version code, as an update or a downgrade would. */
    static void installed(Context c, long versionCode) throws Exception {
        PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), WHOLE);
        info.setLongVersionCode(versionCode);
        shadowOf(c.getPackageManager()).installPackage(info);
    }
}
