/*
 * Hands a verified package to Android's installer. supportsDirectUpdates() reads the build's
 * direct-updates setting: builds distributed through App Hub install their own updates, Play builds
 * never do. install() opens the unknown-sources settings while the app may not yet install
 * packages, and otherwise the system installer with a content URI from the app's FileProvider.
 */
package com.ellevik.updates;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

/** Opens Android's package installer for a verified update. */
public final class Installer {
    private Installer() {}

    /** Read once from the build's com/ellevik/updates/build.properties; a missing setting means no. */
    private static final boolean DIRECT = direct();

    private static boolean direct() {
        try (InputStream in = Installer.class.getResourceAsStream("build.properties")) {
            Properties settings = new Properties(); if (in != null) settings.load(in);
            return Boolean.parseBoolean(settings.getProperty("direct-updates"));
        } catch (Exception unreadable) { return false; }
    }

    /** Whether this build may download and install its own updates. */
    public static boolean supportsDirectUpdates() { return DIRECT; }

    /** The FileProvider's authority is the app's package name followed by .cel3-updates. */
    public static void install(Activity activity, File file) {
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
            return;
        }
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".cel3-updates", file);
        activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }
}
