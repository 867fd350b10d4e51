package ir.pribetra.medicalcouncil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONObject;

/**
 * Background update check: schedule() sets one periodic job that needs a network, and this class
 * is also the JobService that runs it and posts a notification when a newer version is advertised.
 */
public final class UpdateScheduler extends JobService {
    private static final int JOB_ID = 7301;
    private static final String CHANNEL = "app_updates";

    public static void schedule(Context context) {
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, UpdateScheduler.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(12 * 60 * 60 * 1000L).build();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    }

    /**
     * Without a usable site address there is nothing to ask, so the job ends at once.
     */
    @Override public boolean onStartJob(JobParameters params) {
        if (!AppConfig.hasSite(this)) return false;
        ApiClient.get(this, "api/mobile/app_version.php", new ApiClient.Callback() {
            public void ok(JSONObject json) { if (UpdateManager.newer(json)) notifyUpdate(json.optString("version_name", "")); jobFinished(params, false); }
            public void error(String message) { jobFinished(params, false); }
        });
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) { return false; }

    private void notifyUpdate(String name) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "نسخه جدید نرم‌افزار", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL);
        } else builder = new Notification.Builder(this);
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        manager.notify(JOB_ID, builder.setSmallIcon(R.drawable.ic_update).setContentTitle("نسخه جدید نرم‌افزار")
                .setContentText("نسخه " + name + " آماده دریافت و نصب است.").setContentIntent(open).setAutoCancel(true).build());
    }
}
