/*
 * Decides whether the legacy storage write permission is still needed, and requests it;
 * HtmlViewFragment matches PERMISSION_REQUEST_CODE in onRequestPermissionsResult to resume a
 * parked download.
 */
package com.talnolia.z1securemailviewerjava.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

public class PermissionUtil {
    public static final int PERMISSION_REQUEST_CODE = 1;

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean checkIfWritePermissionIsNeededAndMissing(@NonNull Context context) {
        // From Android Q on, files are written through MediaStore, so this returns false and the
        // permission is never requested there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    public static void requestExternalWritePermission(@NonNull Fragment fragment) {
        fragment.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_REQUEST_CODE);
    }
}
