package ir.pribetra.medicalcouncil;

import static ir.pribetra.medicalcouncil.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Update checks from the account screen, the boot receiver and the scheduled job, against the stub site. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Before public void site() { useSite(); }

    @After public void currentVersion() throws Exception { setting("app_version_code", "6"); }

    /** A newer version: dialog, download of apk_url, then the installer once installs are allowed. */
    @Test public void manualCheckDownloadsAndInstallsNewerVersion() throws Exception {
        setting("app_version_code", "7");
        setting("app_version_name", "5.1.0");
        ActivityController<AccountActivity> controller = checkFromAccount();
        AccountActivity account = controller.get();
        until(() -> dialog() != null);
        assertEquals("نسخه جدید 5.1.0", shadowOf(dialog()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        long id = shadowOf(downloads).getRequestCount() - 1;
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals(SITE + "/uploads/app/medicalcouncil.apk", shadowOf(request).getUri().toString());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(false);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        until(() -> shadowOf(account).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(account).getNextStartedActivity().getAction());
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        Intent install = shadowOf(account).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString().endsWith("/" + id));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void manualCheckOnSameVersionSaysLatest() throws Exception {
        checkFromAccount();
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("آخرین نسخه"));
        assertNull(dialog());
    }

    @Test public void bootSchedulesThePeriodicJob() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        until(() -> !scheduler.getAllPendingJobs().isEmpty());
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(UpdateScheduler.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
    }

    /** The job notifies only when a newer version is advertised. */
    @Test public void jobNotifiesOnlyForNewerVersion() throws Exception {
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        runJob();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        setting("app_version_code", "7");
        runJob();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** Presses the account screen's update button. */
    private static ActivityController<AccountActivity> checkFromAccount() throws Exception {
        signIn("09120000003", "Citizen@12345");
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        untilShown(controller.get(), "بررسی نسخه جدید نرم‌افزار");
        click(controller.get(), "بررسی نسخه جدید نرم‌افزار");
        return controller;
    }

    private static void runJob() {
        UpdateScheduler job = Robolectric.buildService(UpdateScheduler.class).create().get();
        assertTrue(job.onStartJob(null));
        until(() -> shadowOf(job).getIsJobFinished());
    }
}
