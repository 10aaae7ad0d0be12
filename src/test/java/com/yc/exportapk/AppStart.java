/*
 * Runs one long-lived test method that seeds the Robolectric environment before MainActivity is
 * created, then drives the main looper by hand. The activity's results land only when the loop is
 * idled, so every wait here sleeps and idles in turn. install turns each archive path into an
 * installed package whose source is that file, and text reads one label from a bound row.
 */
package com.yc.exportapk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/**
 * Starts the app under Robolectric, its host on these machines, and does the phone's part only:
 * grants the permissions MainActivity asks for, installs the APK files named by -Dapks (comma
 * separated) as apps, puts Wi-Fi on this machine's loopback address, prints the rows and the WLAN
 * dialog, and keeps the app and its HTTP server running for -Dseconds. Not part of the test run:
 * see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so its permission check finds nothing missing and
        // it loads straight away instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // With -Dapks unset, the default empty string splits into one empty entry, which the blank
        // check skips.
        for (String path : System.getProperty("apks", "").split(",")) {
            if (!path.trim().isEmpty()) {
                install(app, path.trim());
            }
        }
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // Loopback Wi-Fi makes the WLAN dialog's address point at this machine.
        shadowOf(wifiInfo).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Loading is done once appInfos is set and the adapter holds that very list instance.
        while (activity.appInfos == null || activity.appListAdpater.getData() != activity.appInfos) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        for (int i = 0; i < activity.appListAdpater.getData().size(); i++) {
            // Rows are created and bound straight through the adapter, so every row prints without
            // laying out the list.
            BaseViewHolder row = activity.appListAdpater.createViewHolder(activity.recyclerView, 0);
            activity.appListAdpater.bindViewHolder(row, i);
            System.out.println(text(row, R.id.tv_local_app_name) + "  " + text(row, R.id.tv_local_app_install_time)
                    + "  " + text(row, R.id.tv_local_app_size) + "  " + text(row, R.id.tv_local_app_version_V));
        }

        shadowOf(activity).clickMenuItem(R.id.action_wlan);
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(com.afollestad.materialdialogs.R.id.md_text_message);
        System.out.println(message.getText());

        // A missing -Dseconds means zero, so the loop is skipped and the app shuts down at once.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 0);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        controller.pause().stop().destroy();
    }

    private static void install(Application app, String path) {
        PackageInfo info = app.getPackageManager().getPackageArchiveInfo(path, 0);
        // The archive info does not point back at its file, so the path is set here for the app to
        // read the size, the date and the bytes to export.
        info.applicationInfo.sourceDir = path;
        info.applicationInfo.publicSourceDir = path;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static CharSequence text(BaseViewHolder row, int id) {
        return ((TextView) row.getView(id)).getText();
    }
}
