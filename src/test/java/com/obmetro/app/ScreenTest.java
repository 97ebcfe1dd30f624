package com.obmetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Software Updates screen against the App Hub replacement, and MainActivity's launch rules. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Application app;
    private SoftwareUpdatesActivity screen;

    @Before public void start() throws Exception { app = RuntimeEnvironment.getApplication(); Host.start(app); screen = open(true); }

    private SoftwareUpdatesActivity open(boolean safe) {
        return Robolectric.buildActivity(SoftwareUpdatesActivity.class, new Intent(app, SoftwareUpdatesActivity.class).putExtra("safe", safe)).setup().get();
    }
    private TextView view(String words) { return Start.find(screen.getWindow().getDecorView(), words); }
    private void click(String label) throws Exception { view(label).performClick(); settle(); }
    /** Runs what a click posted (a dialog's button does), then the network work and the posts that it leaves. */
    private static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        HubUpdates.IO.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void releaseIsShownDownloadedVerifiedAndInstalledAfterConfirmation() throws Exception {
        click("Check for Updates");
        assertTrue(view("Verified update available").isShown());
        long size = new java.io.File(Host.hub.work, "project-bounce-4.2.0.apk").length();
        String details = view("Version ").getText().toString();
        assertTrue(details, details.startsWith("Version 4.2.0 · Build 11\n" + size + " bytes"));
        assertTrue(details, details.contains("Interval timers"));
        click("Update Now");
        assertTrue(view("Package verified").isShown());
        assertTrue(HubUpdates.prefs(app).getString("history", "").contains("Downloaded and verified 4.2.0"));
        assertTrue(view(size + " / " + size + " bytes").getText().toString().endsWith("100%"));
        click("Install verified update");
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNull(shadowOf(screen).getNextStartedActivity());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertTrue(String.valueOf(next), "application/vnd.android.package-archive".equals(next.getType())
            || android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(next.getAction()));
    }

    @Test public void withoutTheSafeExtraNothingDownloads() throws Exception {
        screen = open(false);
        click("Check for Updates");
        assertFalse(view("Update Now").isEnabled());
        assertTrue(view("To download or install").isShown());
    }

    @Test public void upToDateAndUnreachableHubAreSaid() throws Exception {
        Host.installed(app, 11);
        click("Check for Updates");
        assertTrue(view("No compatible newer published release").isShown());
        Host.hub.stop();
        try {
            click("Check for Updates");
            assertTrue(view("Network error").isShown());
        } finally { Host.hub.start(0); }
    }

    @Test public void togglesKeepTheirValuesAndAutomaticArmsOrCancelsTheWorker() throws Exception {
        WorkManager work = WorkManager.getInstance(app);
        click("Automatic checks");
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork("cel3-updates").get().get(0).getState());
        click("Wi-Fi-only");
        screen = open(true);
        assertFalse(((android.widget.CheckBox) view("Automatic checks")).isChecked());
        assertFalse(((android.widget.CheckBox) view("Wi-Fi-only")).isChecked());
        assertTrue(((android.widget.CheckBox) view("Software update notifications")).isChecked());
        click("Automatic checks");
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("cel3-updates").get().get(0).getState());
    }

    @Test public void remindLaterWaitsTwelveHoursAndTheListingOpens() throws Exception {
        click("Open official listing");
        assertEquals("https://listing.example/apps/project-bounce", shadowOf(screen).getNextStartedActivity().getDataString());
        click("Remind Me Later");
        assertTrue(screen.isFinishing());
        long later = HubUpdates.prefs(app).getLong("later", 0) - System.currentTimeMillis();
        assertTrue(later > 43_190_000L && later <= 43_200_000L);
    }

    @Test public void restrictedChannelTakesTheReaderCredential() throws Exception {
        java.lang.reflect.Field field = HubUpdates.class.getDeclaredField("SETTINGS");
        field.setAccessible(true);
        Properties settings = (Properties) field.get(null);
        settings.setProperty("channel", "beta");
        try {
            screen = open(true);
            EditText reader = (EditText) view("Reader credential");
            click("Check for Updates");
            assertTrue(view("Network error").getText().toString().contains("401"));
            reader.setText("reader-7c1e55");
            click("Check for Updates");
            assertTrue(view("Verified update available").isShown());
            assertTrue(view("Version ").getText().toString().contains("Beta:"));
        } finally { settings.setProperty("channel", "stable"); }
    }

    @Test public void launchAfterAnUpdateShowsWhatIsNewAndAFoundUpdateOpensTheScreen() throws Exception {
        HubUpdates.check(app, null, false);
        HubUpdates.prefs(app).edit().putLong("later", System.currentTimeMillis() + 60_000).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
        HubUpdates.prefs(app).edit().remove("later").apply();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SoftwareUpdatesActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("safe"));
        Host.installed(app, 11);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SoftwareUpdatesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(HubUpdates.prefs(app).getString("installed-notes", "").contains("Interval timers"));
        assertTrue(HubUpdates.prefs(app).getString("history", "").contains("Updated to"));
        screen = Robolectric.buildActivity(SoftwareUpdatesActivity.class, next).setup().get();
        assertTrue(view("What's New").getText().toString().contains("Interval timers"));
        assertFalse(HubUpdates.prefs(app).getBoolean("whats-new", true));
    }
}
