/*
 * Plain holder that AppUtils fills for each installed app and the list adapter shows. Besides the
 * app's details it carries isSelect, the row's checked state in selection mode, which is set and
 * read on the same object the adapter keeps.
 */
package com.yc.exportapk.model.bean;

import android.graphics.drawable.Drawable;

import java.nio.file.attribute.FileTime;

/**
 * One installed app as AppUtils reads it, with the row's selection flag.
 */
public class AppInfo {
    private String appName;
    private Drawable appIcon;
    private String packageName;
    private String apkUrl;
    /**
     * Install time is kept both as a number and as the ready-made text in installTime; the two are
     * set separately and nothing here keeps them in step.
     */
    private long installTimestamp;
    private String installTime;
    /**
     * Size in bytes; a 3000-byte file shows in its row as 2.93 KB, that is 3000 / 1024.
     */
    private long size;
    private FileTime createTime;
    private String versionName;
    private String signature;
    /**
     * Flipped by row clicks in selection mode and read by the batch export and uninstall buttons.
     */
    private boolean isSelect;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public long getInstallTimestamp() {
        return installTimestamp;
    }

    public void setInstallTimestamp(long installTimestamp) {
        this.installTimestamp = installTimestamp;
    }

    public String getInstallTime() {
        return installTime;
    }

    public void setInstallTime(String installTime) {
        this.installTime = installTime;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public FileTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(FileTime createTime) {
        this.createTime = createTime;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }
}
