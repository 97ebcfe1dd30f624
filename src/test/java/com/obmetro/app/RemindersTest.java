package com.obmetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** MainActivity's controls and ReminderReceiver's alarms and notifications. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private Application app;
    private MainActivity main;

    @Before public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.start(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void type(String hint, String value) { Start.<EditText>find(main.getWindow().getDecorView(), hint).setText(value); }
    private void click(String label) { Start.find(main.getWindow().getDecorView(), label).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    /** Reminders on, with the given preferences JSON. */
    private void remindersOn(String preferences) {
        type("Morning check-in", "08:00"); type("Workout time", "18:00"); type("Preferences JSON", preferences);
        click("Reminders on"); click("Save reminder times");
    }

    private ScheduledAlarm alarm(int kind) {
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("kind", 0) == kind) return a;
        return null;
    }

    private void fire(int kind) { shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm(kind)); shadowOf(Looper.getMainLooper()).idle(); }

    private Notification posted(int id) {
        for (android.service.notification.StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) if (n.getId() == id) return n.getNotification();
        return null;
    }

    @Test public void notificationsOpenTheirDestination() {
        assertTrue(Start.find(main.getWindow().getDecorView(), "Today").isShown());
        remindersOn("{\"quietStart\":\"00:00\",\"quietEnd\":\"00:00\"}");
        fire(1);
        Intent open = shadowOf(posted(1).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertTrue(Start.find(opened.getWindow().getDecorView(), "Log:").isShown());
        opened.onNewIntent(new Intent(app, MainActivity.class).putExtra("screen", "performance"));
        assertTrue(Start.find(opened.getWindow().getDecorView(), "Performance Lab").isShown());
    }

    @Test public void remindersAreArmedAtTheirTimesAndPostedWhenTheyFire() throws Exception {
        remindersOn("{\"quietStart\":\"00:00\",\"quietEnd\":\"00:00\"}");
        assertEquals(LocalDate.now().toString(), app.getSharedPreferences(ReminderReceiver.PREF, 0).getString("start", ""));
        ZonedDateTime now = ZonedDateTime.now(), check = LocalDate.now().atTime(8, 0).atZone(now.getZone());
        if (!check.isAfter(now)) check = check.plusDays(1);
        assertEquals(check.toInstant().toEpochMilli(), alarm(1).getTriggerAtMs());
        for (int kind : new int[]{2, 4, 5}) assertTrue("kind " + kind, alarm(kind) != null);
        fire(2);
        assertEquals("Your training session is ready", posted(2).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ReminderReceiver.DAILY, posted(2).getChannelId());
        assertTrue(alarm(2).getTriggerAtMs() > System.currentTimeMillis());
        click("Reminders on");
        assertEquals(null, alarm(1));
    }

    @Test public void quietHoursMoveAlarmsAndSilenceNotificationsAndDaysChooseTheDates() throws Exception {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate monday = LocalDate.of(2026, 12, 21);
        app.getSharedPreferences(ReminderReceiver.PREF, 0).edit().putString("categories", "{\"quietStart\":\"22:00\",\"quietEnd\":\"07:00\"}").apply();
        assertEquals(monday.plusDays(1).atTime(7, 0).atZone(zone), ReminderReceiver.afterQuiet(app, monday.atTime(23, 30).atZone(zone)));
        assertEquals(monday.atTime(7, 0).atZone(zone), ReminderReceiver.afterQuiet(app, monday.atTime(6, 0).atZone(zone)));
        assertEquals(monday.atTime(12, 0).atZone(zone), ReminderReceiver.afterQuiet(app, monday.atTime(12, 0).atZone(zone)));
        assertTrue(ReminderReceiver.trainingDay(new JSONObject(), monday));
        assertFalse(ReminderReceiver.trainingDay(new JSONObject().put("days", new JSONArray()), monday));
        assertTrue(ReminderReceiver.trainingDay(new JSONObject().put("days", new JSONArray().put(1)), monday));
        // Quiet around now: the reminder goes out silent and still.
        LocalTime now = LocalTime.now();
        remindersOn(new JSONObject().put("quietStart", now.minusHours(1).withNano(0).withSecond(0).toString()).put("quietEnd", now.plusHours(1).withSecond(0).withNano(0).toString()).toString());
        fire(2);
        assertEquals(ReminderReceiver.DAILY + "_silent_still", posted(2).getChannelId());
        // Only Sundays: the workout alarm falls on a Sunday.
        type("Preferences JSON", "{\"quietStart\":\"00:00\",\"quietEnd\":\"00:00\",\"days\":[7]}"); click("Save reminder times");
        assertEquals(7, java.time.Instant.ofEpochMilli(alarm(2).getTriggerAtMs()).atZone(zone).getDayOfWeek().getValue());
    }

    @Test public void snoozeRepostsFifteenMinutesLater() throws Exception {
        remindersOn("{\"quietStart\":\"00:00\",\"quietEnd\":\"00:00\"}");
        fire(2);
        posted(2).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, posted(2));
        ScheduledAlarm retry = alarm(1002);
        assertTrue(Math.abs(retry.getTriggerAtMs() - System.currentTimeMillis() - 15 * 60_000) < 5_000);
        fire(1002);
        assertEquals("Your training session is ready", posted(1002).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void restTimerArmsAndCompletes() throws Exception {
        type("Rest seconds", "90"); click("Start rest timer");
        assertTrue(Math.abs(alarm(3).getTriggerAtMs() - System.currentTimeMillis() - 90_000) < 5_000);
        type("Rest seconds", "1"); click("Start rest timer");
        Thread.sleep(1_100);
        fire(3);
        assertEquals("Rest timer complete", posted(3).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(null, alarm(3));
        assertEquals(0, app.getSharedPreferences(ReminderReceiver.PREF, 0).getLong("restEnd", 0));
    }

    @Test public void intervalTimerNotifiesEachTransitionAndStops() throws Exception {
        type("Interval work", "40"); type("Interval rest", "20"); type("Interval total", "600");
        click("Start interval timer");
        assertTrue(Math.abs(alarm(3).getTriggerAtMs() - System.currentTimeMillis() - 40_000) < 5_000);
        fire(3);
        assertEquals("Interval transition", posted(3).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(alarm(3) != null);
        click("Stop timer");
        assertEquals(null, alarm(3));
        assertEquals(null, posted(3));
    }

    @Test public void bootRearmsRemindersAndTheRunningTimer() {
        remindersOn("{\"quietStart\":\"00:00\",\"quietEnd\":\"00:00\"}");
        type("Rest seconds", "90"); click("Start rest timer");
        AlarmManager am = app.getSystemService(AlarmManager.class);
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) am.cancel(a.operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        for (int kind : new int[]{1, 2, 3, 4, 5}) assertTrue("kind " + kind, alarm(kind) != null);
    }
}
