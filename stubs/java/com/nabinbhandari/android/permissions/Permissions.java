/*
 * Small working replacement for the nabinbhandari Android Permissions library
 * (com.nabinbhandari.android:permissions), with only the members this app calls.
 * check() calls onGranted when every permission is already granted; otherwise, as the real
 * library does, it starts its own transparent PermissionsActivity, which asks for them and
 * reports the result to the handler.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class Permissions {

    public static void check(Context context, String[] permissions, String rationale, Options options,
                             PermissionHandler handler) {
        boolean allGranted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if (allGranted) {
            handler.onGranted();
        } else {
            PermissionsActivity.permissionHandler = handler;
            Intent intent = new Intent(context, PermissionsActivity.class)
                    .putStringArrayListExtra(PermissionsActivity.EXTRA_PERMISSIONS, new ArrayList<>(Arrays.asList(permissions)))
                    .putExtra(PermissionsActivity.EXTRA_RATIONALE, rationale)
                    .putExtra(PermissionsActivity.EXTRA_OPTIONS, options);
            context.startActivity(intent);
        }
    }

    public static class Options implements Serializable {
        String rationaleDialogTitle = "Permissions Required";
        String settingsDialogTitle = "Permissions Required";

        public Options setRationaleDialogTitle(String rationaleDialogTitle) {
            this.rationaleDialogTitle = rationaleDialogTitle;
            return this;
        }

        public Options setSettingsDialogTitle(String settingsDialogTitle) {
            this.settingsDialogTitle = settingsDialogTitle;
            return this;
        }
    }
}
