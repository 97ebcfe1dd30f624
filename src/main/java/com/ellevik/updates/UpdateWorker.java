/*
 * Runs Cel3Updater.check() on a WorkManager schedule, and can also download the release and post a
 * notification. schedule() flattens an UpdateConfig into string and boolean input data, with the
 * key map as a JSON string. doWork() rebuilds the config from that data, which runs its validation
 * again, and keeps the updater in active so onStopped() can cancel its download. Only one job
 * exists under the unique name, and cancel() removes it.
 */
package com.ellevik.updates;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Optional, unique periodic update check/download orchestrated by WorkManager. */
public final class UpdateWorker extends Worker {
    /**
     * Set once doWork() has built the updater; while it is still null, a stop cancels nothing.
     */
    private volatile Cel3Updater active;

    public UpdateWorker(Context context, WorkerParameters params) { super(context, params); }

    /**
     * Schedules periodic work. Configurations carrying a reader credential are rejected.
     */
    public static void schedule(Context context, UpdateConfig config, long intervalHours, boolean downloadOnUnmeteredNetwork, boolean notify) throws Exception {
        // Input data holds only simple values, so a credential cannot be carried along.
        // Configurations with one are refused, and doWork() always rebuilds with a null
        // credential.
        if (config.credential != null) throw new IllegalArgumentException("Private background updates require a host Worker with a refreshed reader credential");
        JSONObject keys = new JSONObject(config.trustedManifestKeys);
        Data data = new Data.Builder().putString("origin", config.origin).putString("app", config.appId).putString("channel", config.channel)
            .putString("keys", keys.toString()).putBoolean("download", downloadOnUnmeteredNetwork).putBoolean("notify", notify).build();
        // Downloading waits for an unmetered network; check-only work accepts any connection.
        NetworkType network = downloadOnUnmeteredNetwork ? NetworkType.UNMETERED : NetworkType.CONNECTED;
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(network).build();
        // Intervals below one hour are raised to one hour, and failed runs back off exponentially
        // starting at 30 seconds.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(UpdateWorker.class, Math.max(1, intervalHours), TimeUnit.HOURS)
            .setInputData(data).setConstraints(constraints).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build();
        // The UPDATE policy replaces the settings of an existing job with the same name instead of
        // adding a second job.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("cel3-updates", ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    public static void cancel(Context context) { WorkManager.getInstance(context).cancelUniqueWork("cel3-updates"); }

    /** Cancels the active download when WorkManager stops the job. */
    @Override public void onStopped() { Cel3Updater updater = active; if (updater != null) updater.cancelDownload(); }

    @Override
    public ListenableWorker.Result doWork() {
        try {
            // A job that is already stopped when it starts does nothing.
            if (isStopped()) return Result.failure();
            JSONObject storedKeys = new JSONObject(getInputData().getString("keys"));
            Map<String, String> keys = new HashMap<>();
            for (Iterator<String> it = storedKeys.keys(); it.hasNext();) { String id = it.next(); keys.put(id, storedKeys.getString(id)); }
            // Building UpdateConfig validates the stored values again; a bad value throws
            // IllegalArgumentException, which lands in the retry branch below.
            UpdateConfig config = new UpdateConfig(getInputData().getString("origin"), getInputData().getString("app"), getInputData().getString("channel"), keys, null);
            Cel3Updater updater = new Cel3Updater(getApplicationContext(), config);
            active = updater;
            UpdateRelease release = updater.check();
            if (release == null) return Result.success();
            String text = "Update available: " + release.versionName;
            if (getInputData().getBoolean("download", false) && Installer.supportsDirectUpdates()) {
                // The file is only left in the cache; nothing is installed from the background.
                updater.download(release, null); text = "Update downloaded. Open the app to review and install.";
            }
            if (getInputData().getBoolean("notify", false)) notifyUpdate(text);
            return Result.success();
        } catch (SecurityException failed) {
            return Result.failure(); // A signed-scope violation is not a transient network condition.
        } catch (Exception failed) {
            // Run attempt counts start at 0, so runs 0, 1 and 2 retry, and the fourth failing run
            // in a row returns failure.
            return getRunAttemptCount() < 3 ? Result.retry() : Result.failure();
        }
    }

    private void notifyUpdate(String text) {
        Context context = getApplicationContext();
        // On API 33 and above, the notice is skipped silently when POST_NOTIFICATIONS is not
        // granted.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on every notice; creating an existing channel id again does not
        // add a second channel.
        manager.createNotificationChannel(new NotificationChannel("cel3-updates", "Application updates", NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent the notification would have nothing to open, so none is posted.
        if (intent == null) return;
        // The pending intent is immutable, and FLAG_UPDATE_CURRENT refreshes an earlier one with
        // the same request code.
        PendingIntent launch = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "cel3-updates").setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager())).setContentText(text).setContentIntent(launch).setAutoCancel(true);
        // A fixed id means a newer update notice replaces the previous one instead of stacking
        // below it.
        manager.notify(3103, builder.build());
    }
}
