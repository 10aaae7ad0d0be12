/*
 * Static helpers for the export app: resolving the export directory, copying an APK into it,
 * writing an index.html that lists the APKs found there, and small package, device and layout
 * utilities. copyApp and copyIndexHtml both locate their folder through getExportDir, so whatever
 * directory is set before those calls decides where files are written and what the index lists.
 * The index is built by filling an HTML item template for each APK and appending the result to the
 * element with id "list" in the bundled assets index.html, parsed with Jsoup. Uninstalling first
 * tries pm uninstall in a root shell and falls back to the system uninstall screen.
 */
package com.yc.exportapk.utils;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.yc.exportapk.model.bean.AppInfo;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class CommonUtils {

    /**
     * Starts as a relative folder name and is replaced by an absolute path the first time
     * getExportDir runs.
     */
    private static String exportDir = "apks";

    public static String getExportDir() {
        // A value not starting with "/" is taken as relative to external storage, and the field is
        // overwritten. For example, "apks" becomes the external storage root plus "/apks", and
        // later calls return that path unchanged. A relative name passed to setExportDir gets the
        // same prefix on the next call.
        if (!exportDir.startsWith("/")) {
            exportDir = Environment.getExternalStorageDirectory() + "/" + exportDir;
        }
        return exportDir;

    }

    public static void setExportDir(String exportDir) {
        CommonUtils.exportDir = exportDir;
    }

    /**
     * Returns false only when the package manager throws NameNotFoundException for the name.
     */
    public static boolean isPackageInstalled(Context c, String packageName) {
        PackageInfo packageInfo;
        try {
            packageInfo = c.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }
        if (packageInfo == null) {
            return false;
        }
        return true;
    }

    public static Uri getUriFromFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getUriFromFileForN(context, file);
        }
        return Uri.fromFile(file);
    }

    private static Uri getUriFromFileForN(Context context, File file) {
        // The authority must match a FileProvider declared in the manifest; otherwise
        // getUriForFile throws.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".GoogleSuitFileProvider", file);
    }

    /**
     * 获取大小显示
     */
    public static String getHrSize(long size) {
        // Example: 1,572,864 bytes is 1536.0 KB, which is over 1024, so the result is "1.50 MB".
        // Exactly 1,048,576 bytes gives 1024.0 KB, which is not over 1024, so the result is
        // "1024.00 KB".
        double kb = size / 1024.0;
        // DecimalFormat("0.00")--->解释一下：0表示小数位数不够补零，自己变更位数，#表示位数不够不会补零
        DecimalFormat df = new DecimalFormat("0.00");
        if (kb > 1024) {
            return df.format(kb / 1024).concat(" MB");
        } else {
            return df.format(kb).concat(" KB");
        }

    }

    public static String md5(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        try {
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            mdTemp.reset();
            mdTemp.update(bytes);
            byte[] md = mdTemp.digest();
            // The MD5 digest has 16 bytes, and each byte becomes two hex characters.
            for (int i = 0; i < md.length; ++i) {
                // Bytes below 0x10 produce a single hex digit, so a leading zero keeps the result
                // at a fixed 32 characters before upper-casing. If MD5 is unavailable, the method
                // returns an empty string.
                if (Integer.toHexString(0xFF & md[i]).length() == 1) {
                    sb.append("0");
                    sb.append(Integer.toHexString(0xFF & md[i]));
                } else {
                    sb.append(Integer.toHexString(0xFF & md[i]));
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sb.toString().toUpperCase();
    }

    public static void openApp(Context cxt, String pkg) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(pkg);
        // 查找该应用的启动页
        PackageManager pm = cxt.getPackageManager();
        // Only the first matching launcher activity is started. When the package has none, the
        // method does nothing.
        List<ResolveInfo> ris = pm.queryIntentActivities(intent, 0);
        if (ris.size() > 0) {
            String className = ris.get(0).activityInfo.name;
            // 创建显示意图
            intent.setComponent(new ComponentName(pkg,
                    className));
            // NEW_TASK is required when cxt is not an Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cxt.startActivity(intent);
        }
    }

    /**
     * Copies the APK to the export folder as the app label plus ".apk", in 1 KB chunks. Because
     * the file is named by label, a second app with the same label is skipped by the existence
     * check below.
     */
    public static void copyApp(Context c, AppInfo appinfo) {

        byte[] data = new byte[1024];
        int len;
        File folder = new File(getExportDir());

        File desc = new File(folder.getAbsolutePath() + "/" + appinfo.getAppName() + ".apk");
        // An existing file counts as already exported; its content is not compared with the
        // source.
        if (desc.exists()) {
            return;
        }
        FileInputStream fileinputstream = null;
        FileOutputStream fileoutputstream = null;
        try {
            File item = new File(appinfo.getApkUrl());
            fileinputstream = new FileInputStream(item);

            // The folder is created only after the source APK opens successfully, so a missing
            // source leaves no empty folder behind.
            if (!folder.exists()) {
                folder.mkdirs();
            }


            fileoutputstream = new FileOutputStream(desc);
            while ((len = fileinputstream.read(data)) != -1) {
                fileoutputstream.write(data, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A copy that failed part way is removed, so the next export tries again.
            desc.delete();
        } finally {
            try {
                if (fileinputstream != null) {
                    fileinputstream.close();
                }
                if (fileoutputstream != null) {
                    fileoutputstream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Rebuilds index.html in the export folder from every .apk file there. The label, icon and
     * version are read from each archive, not from the installed app.
     */
    public static void copyIndexHtml(Context c) {
        File file = new File(getExportDir());
        File[] items = file.listFiles();
        PackageManager pm = c.getPackageManager();
        String template_item = "<a class=\"item\" href=\"${0}\">\n" +
                "                <img src=\"${1}\" ></img>\n" +
                "                 <div class=\"right\">\n" +
                "                      <div class=\"title\">${2}</div>\n" +
                "                      <div class=\"time\">${3}</div>\n" +
                "                      <div class=\"size\">${4}</div>\n" +
                "                 </div>\n" +
                "             </a>";
        String list = "";
        // listFiles returns null when the folder is missing or cannot be read; in that case no
        // index is written.
        if (items == null) {
            return;
        }
        for (File item :
                items) {
            if (item.isDirectory()) {
                continue;
            }
            if (item.getName().endsWith(".apk")) {
                try {
                    // An archive that cannot be parsed yields null here. Dereferencing it throws,
                    // and the catch below leaves that file out of the list.
                    PackageInfo info = pm.getPackageArchiveInfo(item.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                    ApplicationInfo appInfo = info.applicationInfo;
                    // The link target is the label plus ".apk", the same naming copyApp uses, so
                    // it points at the exported file beside index.html.
                    String item_html = template_item.replace("${0}", appInfo.loadLabel(pm) + ".apk");
                    // Icons are stored in an imgs subfolder under the label's name, and a PNG
                    // already there is reused rather than redrawn.
                    File dest = new File(file.getAbsoluteFile() + "/imgs/");

                    File dest_img_icon = new File(dest.getAbsolutePath() + "/" + appInfo.loadLabel(pm) + ".png");

                    if (!dest.exists()) {
                        dest.mkdir();
                    }
                    if (!dest_img_icon.exists()) {
                        // Only BitmapDrawable icons pass this cast; any other drawable type
                        // throws, and the catch leaves the APK out of the list.
                        BitmapDrawable icon = (BitmapDrawable) appInfo.loadIcon(pm);
                        Bitmap bm = icon.getBitmap();
                        FileOutputStream out = new FileOutputStream(dest_img_icon);
                        // PNG is lossless, so Android ignores the quality value of 20.
                        bm.compress(Bitmap.CompressFormat.PNG, 20, out);
                        out.close();
                    }


                    item_html = item_html.replace("${1}", "imgs/" + appInfo.loadLabel(pm) + ".png");
                    item_html = item_html.replace("${2}", appInfo.loadLabel(pm) + "(" + appInfo.packageName + ")");
                    item_html = item_html.replace("${3}", "更新时间:" + new SimpleDateFormat("yyyy年MM月dd日").format(new Date(item.lastModified())));
                    item_html = item_html.replace("${4}", CommonUtils.getHrSize(item.length()) + "  V" + info.versionName);

                    // Items appear in listFiles order, which the platform does not define.
                    list = list + item_html;

                } catch (Exception e) {

                }

            }
        }

        BufferedWriter bw = null;
        try {
            // The template comes from the app's assets. If it has no element with id "list",
            // append throws, the exception is caught, and no index is written. Otherwise the
            // index.html in the export folder is overwritten.
            Document doc = Jsoup.parse(c.getAssets().open("index.html"), "utf-8", "");
            doc.getElementById("list").append(list);

            FileWriter fw = new FileWriter(file.getAbsolutePath() + "/index.html");
            bw = new BufferedWriter(fw);
            bw.write(doc.outerHtml());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (Exception e) {

                }

            }

        }


    }

    /**
     * Falls back to the system uninstall screen whenever the root uninstall does not exit with
     * code 0, including on devices without su.
     */
    public static void uninstallApp(Context c, String packageName) {
        boolean success = uninstall(c, packageName);
        if (!success) {
            uninstallBySystem(c, packageName);
        }
    }


    public static void uninstallBySystem(Context c, String packageName) {


        Uri packageURI = Uri.parse("package:" + packageName);

        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);

        c.startActivity(uninstallIntent);
    }


    /**
     * Runs cmd in a root shell started with su and returns the shell's exit code, or -1 when su
     * cannot start or the wait fails.
     */
    private static int execCmd(String cmd) {
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(cmd + "\n");
            os.flush();
            // Sending exit makes the shell terminate, so waitFor can return instead of blocking.
            os.writeBytes("exit\n");
            os.flush();
            return process.waitFor();
        } catch (Exception e) {

        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                process.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return -1;
    }

    public static boolean uninstall(Context c, String packageName) {


        String cmd = "pm uninstall " + packageName;

        return 0 == execCmd(cmd + "\n");
    }

    public static void openPremissionSetting(Context c, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + packageName));
        c.startActivity(intent);
    }


    /**
     * Returns true when the package manager can parse the file as an APK archive, and false when
     * it returns null or throws.
     */
    public static boolean isApk(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (info != null) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive values to the nearest pixel. For example,
        // 10 dp at density 2.75 gives 27.5 + 0.5, which truncates to 28.
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // For example, 28 px at density 2.75 gives about 10.18 + 0.5, which truncates to 10.
        return (int) (pxValue / scale + 0.5f);
    }

    @SuppressLint("NewApi")
    public static int getWidth(Context c) {

        // Display.getSize exists from API 13; older devices fall back to the width in
        // DisplayMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            return point.x;
        } else {
            return c.getResources().getDisplayMetrics().widthPixels;
        }

    }

    /**
     * Measures the height that the text would take in a temporary TextView, with width as an upper
     * bound and no height limit. Padding is applied only on the left and right.
     */
    public static int getHeight(Context c, CharSequence charSequence, int sp, int width, Typeface typeface, int padding) {
        TextView view = new TextView(c);
        view.setPadding(padding, 0, padding, 0);
        view.setTypeface(typeface);
        view.setText(charSequence, TextView.BufferType.SPANNABLE);

        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }


    /**
     * 获取当前ip地址 IP 返回 null 未开启WIFI
     */
    public static String getIp(Context c) {
        WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        // Returns null when Wi-Fi is off, so callers must handle a missing address.
        if (!wifiManager.isWifiEnabled()) {
            return null;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        return intToIp(ipAddress);
    }

    private static String intToIp(int ipaddress) {
        // WifiInfo stores the IPv4 address with its first octet in the lowest byte, so the bytes
        // are read from low to high. For example, 0x0101A8C0 gives 192.168.1.1. The & 0xFF mask
        // keeps each part within 0 to 255 despite the sign-extending shift.
        return (ipaddress & 0xFF) + "." + (ipaddress >> 8 & 0xFF) + "." + (ipaddress >> 16 & 0xFF)
                + "." + (ipaddress >> 24 & 0xFF);
    }
}
