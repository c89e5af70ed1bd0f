/*
 * Serves the "dormetia/updater" method channel, through which the Flutter side gets a cache folder
 * for downloaded updates, starts installing an APK at a given path and reads the installed app's
 * version. configureFlutterEngine registers handleMethodCall as the handler. handleMethodCall
 * switches on the method name and answers each call once, through success, error or
 * notImplemented. Before it opens the system installer, the install branch checks that the file
 * exists and that the app may install packages, and it reports which of these outcomes happened as
 * a status string.
 */
package ru.dormetia.dormetia;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import unnamed.BaseFlutterActivity;
import unnamed.ChannelCall;
import unnamed.ChannelResult;

public final class MainActivity extends BaseFlutterActivity {

    @Override
    protected void configureFlutterEngine() {
        setMethodCallHandler("dormetia/updater", (call, result) -> handleMethodCall(this, call, result));
    }

    // Handles the updater channel: "updatesDir", "installApk" and "appVersion".
    public static void handleMethodCall(MainActivity activity, ChannelCall call, ChannelResult result)
            throws PackageManager.NameNotFoundException {
        switch (call.method) {
            case "updatesDir": {
                File dir = new File(activity.getCacheDir(), "updates");
                // The absolute path is returned whether mkdirs created the folder or it already
                // existed.
                dir.mkdirs();
                result.success(dir.getAbsolutePath());
                return;
            }
            case "installApk": {
                String path = (String) call.argument("path");
                // A missing path gets an error reply, and the early return keeps the call from
                // also reaching the success reply below.
                if (path == null) {
                    result.error("bad_args", "path is required", null);
                    return;
                }
                File file = new File(path);
                String status;
                if (!file.exists()) {
                    status = "missing";
                } else if (!activity.getPackageManager().canRequestPackageInstalls()) {
                    Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                            Uri.parse("package:" + activity.getPackageName()))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    status = "needs_permission";
                } else {
                    // The content URI uses the provider authority packageName + ".updater", and
                    // the read-grant flag lets the installer open it; getUriForFile throws
                    // IllegalArgumentException for a file outside that provider's configured
                    // paths.
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updater", file);
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);
                    status = "started";
                }
                result.success(status);
                return;
            }
            case "appVersion": {
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                // On API 28+ the long version code is used, and below that the int versionCode
                // widened to long.
                long code = Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
                String name = packageInfo.versionName == null ? "" : packageInfo.versionName;
                // The reply is a map with "name" (an empty string when versionName is null) and
                // "code" as a long.
                result.success(MapsKt.mapOf(new Pair<>("name", name), new Pair<>("code", code)));
                return;
            }
            default:
                result.notImplemented();
        }
    }
}
