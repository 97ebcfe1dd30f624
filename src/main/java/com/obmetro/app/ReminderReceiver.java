/*
 * Schedules recurring reminder alarms and workout timers through AlarmManager, and turns the fired
 * alarms into notifications. All state lives in one SharedPreferences file: a JSON "categories"
 * object (per-category toggles, training days, quiet hours, sound and vibration) plus flat keys
 * such as "enabled", "start" and the active timer spec. schedule arms one inexact alarm for each
 * recurring kind (1, 2, 4, 5). The timer path (configureTimer, scheduleRest, finishRest) owns
 * alarm kind 3 and notification id 3. onReceive dispatches snooze, timer, snoozed-retry and
 * recurring firings, and a recurring firing ends by calling schedule again to arm the next
 * occurrence.
 */
package com.obmetro.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;

public class ReminderReceiver extends BroadcastReceiver {
    private static final String ACTION = "com.obmetro.app.REMINDER";
    private static final String SNOOZE = "com.obmetro.app.SNOOZE";
    /**
     * PREF names the SharedPreferences file; the other constants are notification channel ids,
     * which category and channelName map to preference keys and labels.
     */
    static final String PREF = "reminders", DAILY = "bounce_daily", RECOVERY = "bounce_recovery";
    static final String REST = "bounce_rest", NEXT = "bounce_next";
    static final String ACHIEVEMENTS = "bounce_achievements";
    static final String WEEKLY = "bounce_weekly", ASSESSMENT = "bounce_assessment";

    /**
     * Creates all seven base channels on each call; only the timer channel gets high importance.
     */
    static void channel(Context c) {
        NotificationManager m = c.getSystemService(NotificationManager.class);
        for (String[] v : new String[][]{{DAILY, "Workout reminders"}, {RECOVERY, "Recovery reminders"}, {REST, "Exercise timers"}, {NEXT, "Next exercise reminders"}, {ACHIEVEMENTS, "Milestone celebrations"}, {WEEKLY, "Weekly progress reports"}, {ASSESSMENT, "Performance assessments"}})
            m.createNotificationChannel(new NotificationChannel(v[0], v[1], v[0].equals(REST) ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT));
    }
    /**
     * Returns an empty object when the stored JSON is missing or malformed, so callers fall back
     * to their opt* defaults.
     */
    static org.json.JSONObject prefs(Context c) {
        try { return new org.json.JSONObject(c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("categories", "{}")); }
        catch (Exception exception) { return new org.json.JSONObject(); }
    }
    /**
     * Stores the JSON only when it parses and both quiet-hour times parse as LocalTime; any
     * failure is silently ignored and nothing is rescheduled. On success, schedule runs so that
     * new days and quiet hours take effect at once.
     */
    static void preferences(Context c, String json) {
        try {
            org.json.JSONObject value = new org.json.JSONObject(json);
            LocalTime.parse(value.getString("quietStart")); LocalTime.parse(value.getString("quietEnd"));
            c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("categories", value.toString()).apply();
            schedule(c);
        } catch (Exception ignored) {}
    }
    /**
     * True only when the runtime notification permission is granted (always assumed below API 33)
     * and the app's notifications are enabled.
     */
    static boolean allowed(Context c) {
        return (Build.VERSION.SDK_INT < 33 || c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            && c.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }
    /**
     * Any unrecognised channel, DAILY included, maps to the "workout" key.
     */
    static String category(String channel) {
        return channel.equals(RECOVERY) ? "recovery" : channel.equals(REST) ? "timer" : channel.equals(NEXT) ? "next" : channel.equals(ACHIEVEMENTS) ? "milestone" : channel.equals(WEEKLY) ? "weekly" : channel.equals(ASSESSMENT) ? "assessment" : "workout";
    }
    /**
     * The request code equals kind, so each kind owns one PendingIntent. An identical call for the
     * same kind matches it, which lets am.cancel clear it, and FLAG_UPDATE_CURRENT replaces its
     * extras.
     */
    static PendingIntent alarm(Context c, int kind) {
        Intent i = new Intent(c, ReminderReceiver.class).setAction(ACTION).putExtra("kind", kind);
        return PendingIntent.getBroadcast(c, kind, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    // Moves a time that falls inside the quiet hours to the end of the quiet period.
    static ZonedDateTime afterQuiet(Context c, ZonedDateTime target) {
        try {
            org.json.JSONObject p = prefs(c); LocalTime start = LocalTime.parse(p.optString("quietStart", "22:00")), end = LocalTime.parse(p.optString("quietEnd", "07:00"));
            LocalTime tt = target.toLocalTime();
            // Equal start and end means there is no quiet period at all.
            if (start.equals(end)) return target;
            boolean wrap = start.isAfter(end);
            // With the defaults 22:00 to 07:00 the window wraps midnight: 23:30 and 06:00 are
            // quiet, 12:00 is not.
            boolean quiet = wrap ? !tt.isBefore(start) || tt.isBefore(end) : !tt.isBefore(start) && tt.isBefore(end);
            if (!quiet) return target;
            // A time on the evening side of a wrapped window ends on the next day: 23:30 Monday
            // becomes 07:00 Tuesday, while 06:00 Tuesday becomes 07:00 Tuesday. Unparsable times
            // reach the catch and leave the target unchanged.
            LocalDate date = target.toLocalDate().plusDays(wrap && !tt.isBefore(start) ? 1 : 0);
            return date.atTime(end).atZone(target.getZone());
        } catch (Exception exception) { return target; }
    }
    static boolean trainingDay(org.json.JSONObject p, LocalDate date) {
        // Entries are ISO day numbers (1 is Monday, 7 is Sunday). A missing array allows every
        // day; an empty array allows none.
        org.json.JSONArray days = p.optJSONArray("days"); if (days == null) return true;
        for (int i = 0; i < days.length(); i++) if (days.optInt(i) == date.getDayOfWeek().getValue()) return true;
        return false;
    }
    static void schedule(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREF, Context.MODE_PRIVATE); AlarmManager am = c.getSystemService(AlarmManager.class);
        org.json.JSONObject cat = prefs(c);
        for (int kind : new int[]{1,2,4,5}) {
            // Cancels first, so a kind that is now disabled loses any pending alarm.
            PendingIntent pi = alarm(c, kind); am.cancel(pi);
            // The category key chosen per kind defaults to true when absent.
            if (!p.getBoolean("enabled", false) || !cat.optBoolean(kind == 1 ? "recovery" : kind == 2 ? "workout" : kind == 4 ? "weekly" : "assessment", true)) continue;
            try {
                // Kind 1 uses "check" (default 08:00); every other kind uses "work" (default
                // 18:00). A missing "start" makes the parse of "" throw, so that kind gets no
                // alarm.
                LocalDate date = LocalDate.parse(p.getString("start", "")); LocalTime time = LocalTime.parse(p.getString(kind == 1 ? "check" : "work", kind == 1 ? "08:00" : "18:00"));
                // A start date in the past is replaced by today, while a future start date is
                // kept.
                ZonedDateTime now = ZonedDateTime.now(); if (!now.toLocalDate().isBefore(date)) date = now.toLocalDate();
                // Scans at most 370 days from that date; if no matching future slot turns up in
                // that window, no alarm is armed.
                for (int i = 0; i < 370; i++) {
                    boolean finalDay = kind == 4 && date.getDayOfWeek() == java.time.DayOfWeek.SUNDAY;
                    boolean monthly = kind == 5 && date.getDayOfMonth() == 1;
                    // Kinds 1 and 2 fire on training days, kind 4 on Sundays and kind 5 on the
                    // first of the month.
                    if (kind <= 2 ? trainingDay(cat, date) : finalDay || monthly) {
                        ZonedDateTime scheduled = afterQuiet(c, date.atTime(time).atZone(now.getZone()));
                        // Only the first slot after now is armed, so a slot already past today
                        // moves on to the next matching day. The alarm is inexact.
                        if (scheduled.isAfter(now)) { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduled.toInstant().toEpochMilli(), pi); break; }
                    }
                    date = date.plusDays(1);
                }
            } catch (Exception ignored) {}
        }
    }
    static void notifyUser(Context c, int id, String channel, String title, String text, String destination) {
        org.json.JSONObject cat = prefs(c);
        // Returns before creating channels when notifications are blocked or the category is
        // switched off.
        if (!allowed(c) || !cat.optBoolean(category(channel), true)) return; channel(c);
        Intent open = new Intent(c, MainActivity.class).putExtra("screen", destination).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent tap = PendingIntent.getActivity(c, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ZonedDateTime computed = afterQuiet(c, ZonedDateTime.now());
        // If now lies inside quiet hours, afterQuiet pushes it forward past the one-second margin,
        // and both sound and vibration are then suppressed.
        boolean quiet = computed.isAfter(ZonedDateTime.now().plusSeconds(1));
        boolean effectiveSound = !quiet && cat.optBoolean("sound", true);
        boolean effectiveVibration = cat.optBoolean("vibration", true) && !quiet;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        NotificationChannel existing = nm.getNotificationChannel(channel);
        // Respects a channel the user has switched off in the system settings.
        if (existing != null && existing.getImportance() == NotificationManager.IMPORTANCE_NONE) return;
        String notificationChannel = channel;
        if (!effectiveSound || !effectiveVibration) {
            // Sound and vibration on a created channel cannot be changed later, so each
            // combination gets its own id. For example, quiet hours give
            // "bounce_daily_silent_still".
            notificationChannel = channel + "_" + (effectiveSound ? "sound" : "silent") + "_" + (effectiveVibration ? "vibrate" : "still");
            // The group is named after the base channel so the variant channels appear under it.
            nm.createNotificationChannelGroup(new NotificationChannelGroup(channel, channelName(channel)));
            NotificationChannel overlay = new NotificationChannel(notificationChannel, channelName(channel) + " settings",
                    existing == null ? NotificationManager.IMPORTANCE_DEFAULT : existing.getImportance());
            overlay.setGroup(channel);
            // Vibrates only when it is wanted and the base channel vibrates, or when no base
            // channel exists.
            overlay.enableVibration(effectiveVibration && (existing == null || existing.shouldVibrate()));
            // Copies the base channel's sound and audio attributes, or uses the default
            // notification sound when there is no base channel.
            overlay.setSound(effectiveSound ? (existing == null ? Settings.System.DEFAULT_NOTIFICATION_URI : existing.getSound()) : null,
                    existing == null ? null : existing.getAudioAttributes());
            nm.createNotificationChannel(overlay);
        }
        Notification.Builder n = new Notification.Builder(c, notificationChannel).setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle(title).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(tap).setAutoCancel(true);
        // Timer and milestone notifications get no snooze action.
        if (!channel.equals(REST) && !channel.equals(ACHIEVEMENTS)) {
            Intent sn = new Intent(c, ReminderReceiver.class).setAction(SNOOZE).putExtra("title", title).putExtra("body", text).putExtra("channel", channel).putExtra("screen", destination).putExtra("id", id);
            // Request code id + 1000 keeps the snooze intent apart from the recurring alarms,
            // whose request codes are their kinds.
            PendingIntent snooze = PendingIntent.getBroadcast(c, id + 1000, sn, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            n.addAction(new Notification.Action.Builder(null, "Snooze 15 min", snooze).build());
        }
        // Posting with the same id replaces an earlier notification of that id.
        nm.notify(id, n.build());
    }
    static String channelName(String channel) {
        // ACHIEVEMENTS and any unknown channel both fall through to "Milestones".
        return channel.equals(DAILY) ? "Workout reminders" : channel.equals(RECOVERY) ? "Recovery reminders" :
            channel.equals(REST) ? "Exercise timers" : channel.equals(NEXT) ? "Next exercises" :
            channel.equals(WEEKLY) ? "Weekly reports" : channel.equals(ASSESSMENT) ? "Assessments" : "Milestones";
    }
    static void startRest(Context c, int sec) {
        // Accepts 1 to 86400 seconds; for example, 90 seconds gives an end of now plus 90000 ms.
        if (sec < 1 || sec > 86400) return; long now = System.currentTimeMillis();
        try { configureTimer(c, new org.json.JSONObject().put("mode", "rest").put("label", "Rest timer").put("start", now).put("end", now + (long) sec * 1000).put("paused", false).toString()); }
        catch (Exception exception) {}
    }
    static void configureTimer(Context c, String spec) {
        try {
            // Always cancels the current timer first, so a paused spec or one without "end" simply
            // stops the timer.
            org.json.JSONObject value = new org.json.JSONObject(spec); cancelRest(c);
            if (!value.has("end") || value.optBoolean("paused", false)) return;
            long now = System.currentTimeMillis(), end = value.getLong("end");
            // The end must be in the future and no more than 48 hours (172,800,000 ms) ahead.
            if (end <= now || end > now + 172_800_000L) return;
            // Both keys are written before scheduleRest reads them back.
            c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("timerSpec", value.toString()).putLong("restEnd", end).apply();
            scheduleRest(c);
        } catch (Exception ignored) {}
    }
    static void scheduleRest(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREF, Context.MODE_PRIVATE); long end = p.getLong("restEnd", 0); if (end <= 0) return;
        // An end already in the past is handled as a finished timer instead of being armed.
        if (end <= System.currentTimeMillis()) { finishRest(c); return; }
        try {
            org.json.JSONObject spec = new org.json.JSONObject(p.getString("timerSpec", "{}"));
            if (spec.optString("mode").equals("interval")) {
                long now = System.currentTimeMillis(), start = spec.getLong("start");
                long work = spec.getLong("work") * 1000, rest = spec.getLong("rest") * 1000;
                long cycle = work + rest;
                if (cycle > 0) {
                    // Interval mode arms the next phase boundary, capped by the overall end. With
                    // work 40 s and rest 20 s the cycle is 60000 ms: at 70 s the phase is 10000,
                    // giving now plus 30000; at 50 s the phase is 50000, giving now plus 10000.
                    long phase = Math.max(0, now - start) % cycle;
                    end = Math.min(end, now + (phase < work ? work - phase : cycle - phase));
                }
            }
        } catch (Exception ignored) {}
        AlarmManager am = c.getSystemService(AlarmManager.class); PendingIntent pi = alarm(c, 3);
        // Uses an exact alarm when it is permitted; otherwise, or on SecurityException, it falls
        // back to an inexact alarm.
        try { if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, end, pi); else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, end, pi); }
        catch (SecurityException denied) { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, end, pi); }
    }
    static void cancelRest(Context c) {
        // Clears the stored timer, its alarm and its notification; all three use id 3.
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove("restEnd").remove("timerSpec").apply(); c.getSystemService(AlarmManager.class).cancel(alarm(c, 3));
        c.getSystemService(NotificationManager.class).cancel(3);
    }
    static void finishRest(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREF, Context.MODE_PRIVATE); long end = p.getLong("restEnd", 0); if (end <= 0) return;
        // An end more than 500 ms away means this firing was an interval boundary, so it notifies
        // and arms the next boundary.
        if (end > System.currentTimeMillis() + 500) { notifyUser(c, 3, REST, "Interval transition", "The next interval is due. Continue only when appropriate.", "today"); scheduleRest(c); return; }
        String label = "Timer";
        // The label is read before cancelRest removes the spec.
        try { label = new org.json.JSONObject(p.getString("timerSpec", "{}")).optString("label", "Timer"); } catch (Exception ignored) {}
        cancelRest(c); notifyUser(c, 3, REST, label + " complete", "Take more time if needed. Continue only when comfortable.", "today");
    }
    @Override public void onReceive(Context c, Intent i) {
        if (SNOOZE.equals(i.getAction())) {
            // The id defaults to 2. The snooze time is pushed past quiet hours, just like the
            // recurring alarms.
            int sourceId = i.getIntExtra("id", 2); long at = afterQuiet(c, ZonedDateTime.now().plusMinutes(15)).toInstant().toEpochMilli();
            // kind = sourceId + 1000 routes the retry to the replay branch below, which posts it
            // under that id.
            Intent retry = new Intent(c, ReminderReceiver.class).setAction(ACTION).putExtra("kind", sourceId + 1000)
                .putExtra("title", i.getStringExtra("title")).putExtra("body", i.getStringExtra("body"))
                .putExtra("channel", i.getStringExtra("channel")).putExtra("screen", i.getStringExtra("screen"));
            // Request code sourceId + 2000 stays distinct from the snooze button (id + 1000) and
            // from the recurring alarms.
            PendingIntent pi = PendingIntent.getBroadcast(c, sourceId + 2000, retry, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            c.getSystemService(AlarmManager.class).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            // Dismisses the original notification so that only the retry remains.
            c.getSystemService(NotificationManager.class).cancel(sourceId); return;
        }
        // Any action other than the reminder action rearms all recurring alarms and any active
        // timer.
        if (!ACTION.equals(i.getAction())) { schedule(c); scheduleRest(c); return; }
        int kind = i.getIntExtra("kind", 1);
        if (kind == 3) { finishRest(c); return; }
        if (kind >= 1000) {
            String channel = i.getStringExtra("channel"), title = i.getStringExtra("title"),
                body = i.getStringExtra("body"), screen = i.getStringExtra("screen");
            // The retry is dropped unless all four extras are present.
            if (channel != null && title != null && body != null && screen != null)
                notifyUser(c, kind, channel, title, body, screen);
            return;
        }
        // Recurring reminders post only while "enabled" is set. Kind 1 opens "log", kinds 4 and 5
        // open "performance", and kind 2 or any other kind uses DAILY and opens "today".
        if (c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("enabled", false))
            notifyUser(c, kind, kind == 1 ? RECOVERY : kind == 4 ? WEEKLY : kind == 5 ? ASSESSMENT : DAILY,
                kind == 1 ? "Morning recovery check-in" : kind == 4 ? "Your weekly training review" : kind == 5 ? "Review your assessment plan" : "Your training session is ready",
                kind == 1 ? "Record yesterday\u2019s activity and this morning\u2019s recovery." : kind == 4 ? "Open Performance Lab to review your actual logged progress." : kind == 5 ? "Review your goals and discuss appropriate testing with your clinician. No automatic impact tests." : "Progress is built one session at a time. Follow your approved plan and respect recovery.",
                kind == 1 ? "log" : kind >= 4 ? "performance" : "today");
        // Rearms every recurring kind so the next occurrence follows the one that just fired.
        schedule(c);
    }
}
