/*
 * Builds AppInfo records for installed applications, filtered by a numeric type. getAppInfos asks
 * the PackageManager for installed applications, including those matched by
 * GET_UNINSTALLED_PACKAGES, keeps entries by their flag bits, and passes each one to getAppInfo.
 * getAppInfo fills the label, icon, package name, APK path, file times, size and version name,
 * plus an MD5 of the first signing certificate computed by CommonUtils.md5. Failures while reading
 * the creation time or the package info are caught, and the fields they would have set stay unset.
 */
package com.yc.exportapk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.yc.exportapk.model.bean.AppInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppUtils {
    /**
     * app信息
     * <p>
     * 0. 全部应用
     * </p>
     * <p>
     * 1. 系统应用
     * </p>
     * <p>
     * 2. 非系统应用
     * </p>
     * 其他类型返回 null
     */
    public static List<AppInfo> getAppInfos(Context c, int type) {
        PackageManager pm = c.getPackageManager();
        List<ApplicationInfo> appInfoList = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        List<AppInfo> infoList = new ArrayList<>();

        // Type 0 keeps every entry, type 1 keeps entries flagged as system or updated system apps,
        // and type 2 keeps entries without the system flag or installed on external storage. Types
        // 1 and 2 can both include the same app, for example a system app on external storage. Any
        // other type returns null, so callers must check for it.
        switch (type) {
            case 0:// 全部应用
                infoList.clear();
                for (ApplicationInfo appinfo : appInfoList) {
                    infoList.add(getAppInfo(appinfo, pm));
                }
                return infoList;
            case 1:// 系统应用
                infoList.clear();
                for (ApplicationInfo appinfo : appInfoList) {
                    // 是系统应用，或被用户更新的系统应用
                    if ((appinfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                            || (appinfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                        infoList.add(getAppInfo(appinfo, pm));
                    }

                }
                return infoList;
            case 2:// 非系统应用
                infoList.clear();
                for (ApplicationInfo appinfo : appInfoList) {
                    // 非系统应用，或安装在sdcard上的应用
                    if ((appinfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0
                            || (appinfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                        infoList.add(getAppInfo(appinfo, pm));
                    }

                }
                return infoList;
            default:
                return null;
        }
    }

    /**
     * 获取应用信息
     */
    private static AppInfo getAppInfo(ApplicationInfo appinfo, PackageManager pm) {

        AppInfo bean = new AppInfo();
        bean.setAppName(appinfo.loadLabel(pm).toString());// 初始化名称
        bean.setAppIcon(appinfo.loadIcon(pm));// 初始化图标
        bean.setPackageName(appinfo.packageName);// 初始化包名
        bean.setApkUrl(appinfo.sourceDir);// 初始化应用的路径

        File file = new File(appinfo.sourceDir);

        // The install time is taken from the APK file's last-modified time. File.lastModified
        // returns 0 when the file cannot be read.
        long installTimestamp = file.lastModified();// 初始化安装时间
        bean.setInstallTimestamp(installTimestamp);

        // Formats the date as year, month and day with Chinese unit characters, in the device's
        // default time zone.
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
        String installTime = simpleDateFormat.format(new Date(installTimestamp));

        bean.setInstallTime(installTime);

        // The size is in bytes, and 0 when the file is missing.
        long size = file.length();
        bean.setSize(size);


        // java.nio.file exists only from API 26, so on older devices createTime stays unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                BasicFileAttributes attrs = Files.readAttributes(Paths.get(file.getPath()), BasicFileAttributes.class);
                FileTime fileTime = attrs.creationTime();//直接获得文件创建时间
                bean.setCreateTime(fileTime);

            } catch (Exception e) {

            }
        }


        try {
            // GET_SIGNATURES makes the signatures array available, and only its first entry is
            // hashed. versionName is stored before the hash, so if the signature step throws, the
            // version is still kept and only the signature stays unset.
            PackageInfo packageInfo = pm.getPackageInfo(appinfo.packageName, PackageManager.GET_SIGNATURES);
            String appVersionName = packageInfo.versionName;
            bean.setVersionName(appVersionName);


            String sig = CommonUtils.md5(packageInfo.signatures[0].toByteArray());
            bean.setSignature(sig);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;

    }
}
