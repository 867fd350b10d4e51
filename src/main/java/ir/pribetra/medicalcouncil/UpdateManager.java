package ir.pribetra.medicalcouncil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Checks app_version.php for a newer build, downloads it with DownloadManager and hands the file to
 * the system installer. The owning activity calls register(), onResume() and unregister() from its
 * own lifecycle.
 */
public final class UpdateManager {
    private static final String APK = "application/vnd.android.package-archive";
    private final Activity activity;
    private long downloadId = -1;
    /**
     * A finished download that waits for the user to allow installs from this app.
     */
    private Uri pendingInstall;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id == downloadId) install(downloads().getUriForDownloadedFile(id));
        }
    };

    public UpdateManager(Activity activity) { this.activity = activity; }

    /**
     * An update exists when the advertised version_code is greater than this build's.
     */
    static boolean newer(JSONObject version) { return version.optInt("version_code", 0) > BuildConfig.VERSION_CODE; }

    public void register() {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The download provider sends this broadcast from its own process.
        if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        else activity.registerReceiver(receiver, filter);
    }

    public void unregister() { activity.unregisterReceiver(receiver); }

    /**
     * Goes on with an install that waited for the settings screen, once installs are allowed.
     */
    public void onResume() {
        if (pendingInstall != null && canInstall()) { Uri uri = pendingInstall; pendingInstall = null; install(uri); }
    }

    /**
     * With manual false nothing is shown unless an update exists.
     */
    public void check(boolean manual) {
        ApiClient.get(activity, "api/mobile/app_version.php", new ApiClient.Callback() {
            public void ok(JSONObject json) {
                if (newer(json)) offer(json);
                else if (manual) say("نسخه نصب‌شده (" + BuildConfig.VERSION_NAME + ") آخرین نسخه نرم‌افزار است.");
            }
            public void error(String message) { if (manual) say(message); }
        });
    }

    private void offer(JSONObject json) {
        String name = json.optString("version_name", "");
        new AlertDialog.Builder(activity).setTitle("نسخه جدید " + name).setMessage(json.optString("notes", ""))
                .setPositiveButton("دریافت و نصب", (d, w) -> download(json.optString("apk_url", ""), name)).setNegativeButton("بعداً", null).show();
    }

    private void download(String apkUrl, String name) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(AppConfig.url(activity, apkUrl)));
        request.setTitle(activity.getString(R.string.app_name) + " " + name);
        request.setMimeType(APK);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        downloadId = downloads().enqueue(request);
        say("دریافت نسخه جدید آغاز شد.");
    }

    /**
     * A null uri means the download did not succeed.
     */
    private void install(Uri uri) {
        if (uri == null) { say("دریافت نسخه جدید انجام نشد."); return; }
        if (!canInstall()) {
            pendingInstall = uri;
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    private boolean canInstall() { return Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls(); }

    private DownloadManager downloads() { return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE); }

    private void say(String message) { Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }
}
