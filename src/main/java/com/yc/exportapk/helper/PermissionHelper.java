/*
 * Keeps one shared list of required permissions and one pending callback.
 * checkAndRequestPermission stores the callback, then either reports success at once or asks the
 * system for only the missing permissions. The activity must pass the system's answer to
 * onRequestPermissionsResult, which checks the grant state again to choose success or error.
 */
package com.yc.exportapk.helper;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the permissions the app cannot work without and requests the missing ones; the activity
 * forwards the system's answer to onRequestPermissionsResult.
 */
public class PermissionHelper {
    /**
     * Tags the system request; onRequestPermissionsResult drops any answer that carries another
     * code.
     */
    private static final int REQUEST_CODE = 1;
    private static final PermissionHelper instance = new PermissionHelper();

    /**
     * Empty until setMustPermissions is called, so with none set nothing is ever missing and
     * success fires at once.
     */
    private String[] mustPermissions = new String[0];
    private OnRequestPermissionsCallback callback;

    public static PermissionHelper getInstance() {
        return instance;
    }

    public void setMustPermissions(String[] mustPermissions) {
        this.mustPermissions = mustPermissions;
    }

    /**
     * Calls onRequestPermissionSuccess at once, on the caller's thread, when nothing is missing.
     */
    public void checkAndRequestPermission(Activity activity, OnRequestPermissionsCallback callback) {
        // Only the latest callback is kept, so a second check made before the first answer arrives
        // replaces it.
        this.callback = callback;
        List<String> missing = getMissingPermissions(activity);
        if (missing.isEmpty()) {
            callback.onRequestPermissionSuccess();
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        // Reads the live grant state rather than the results in the answer, so if any one
        // permission is still denied the whole request ends in error.
        if (getMissingPermissions(activity).isEmpty()) {
            callback.onRequestPermissionSuccess();
        } else {
            callback.onRequestPermissionError();
        }
    }

    private List<String> getMissingPermissions(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : mustPermissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public interface OnRequestPermissionsCallback {
        void onRequestPermissionSuccess();

        void onRequestPermissionError();
    }
}
