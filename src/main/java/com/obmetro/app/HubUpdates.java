/*
 * The app's side of App Hub updates: the settings that the build writes into hub.properties, the
 * Software Updates screen's preferences, the checks that record their outcome there, the periodic
 * background check and the local update history.
 */
package com.obmetro.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.ellevik.updates.Cel3Updater;
import com.ellevik.updates.UpdateConfig;
import com.ellevik.updates.UpdateRelease;
import com.ellevik.updates.UpdateWorker;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class HubUpdates {
    private HubUpdates() {}

    /** One thread for network work, so that checks and downloads run one after another. */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Properties SETTINGS = settings();

    private static Properties settings() {
        Properties settings = new Properties();
        try (InputStream in = HubUpdates.class.getResourceAsStream("/hub.properties")) { settings.load(in); }
        catch (Exception missing) { throw new IllegalStateException("hub.properties is missing from the build", missing); }
        return settings;
    }

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("software-updates", Context.MODE_PRIVATE); }

    /** Only the stable channel is public; every other channel needs a reader credential. */
    static boolean publicChannel() { return "stable".equals(SETTINGS.getProperty("channel")); }

    static UpdateConfig config(String reader) {
        return new UpdateConfig(SETTINGS.getProperty("origin"), SETTINGS.getProperty("app"), SETTINGS.getProperty("channel"),
            Collections.singletonMap(SETTINGS.getProperty("key-id"), SETTINGS.getProperty("key")), reader == null ? null : () -> reader);
    }

    /**
     * Asks App Hub for a newer release. The outcome goes to "status", unless quiet; a successful
     * check also sets "last-check" and keeps the release found ("found-version", "found-notes").
     */
    static UpdateRelease check(Context c, String reader, boolean quiet) throws Exception {
        SharedPreferences.Editor edit = prefs(c).edit();
        try {
            UpdateRelease release = new Cel3Updater(c, config(reader)).check();
            if (release == null) edit.remove("found-version").remove("found-notes");
            else edit.putLong("found-version", release.versionCode).putString("found-notes", release.notes);
            if (!quiet) edit.putString("status", release == null ? "Up to date" : "Update available: " + release.versionName);
            edit.putLong("last-check", System.currentTimeMillis());
            return release;
        } catch (Exception failed) {
            if (!quiet) edit.putString("status", error(failed));
            throw failed;
        } finally { edit.apply(); }
    }

    /** Arms the 12-hourly check on the public channel while "automatic" is on, else cancels it. */
    static void schedule(Context c) {
        SharedPreferences p = prefs(c);
        try {
            if (p.getBoolean("automatic", true) && publicChannel()) UpdateWorker.schedule(c, config(null), 12, false, p.getBoolean("notifications", true));
            else UpdateWorker.cancel(c);
        } catch (Exception failed) { p.edit().putString("status", error(failed)).apply(); }
    }

    static String error(Exception e) {
        if (e instanceof SecurityException) return "Update refused: " + e.getMessage();
        if (e instanceof UnsupportedOperationException) return "This build is updated through its app store.";
        if (e instanceof IOException) return "Network error: " + e.getMessage() + ". Try again later.";
        return "Update check failed: " + e.getMessage();
    }

    static synchronized void history(Context c, String event) {
        String before = prefs(c).getString("history", "");
        prefs(c).edit().putString("history", (before.isEmpty() ? "" : before + "\n") + new Date() + " · " + event).apply();
    }
}
