/*
 * Small working replacement for the nabinbhandari Android Permissions library's own transparent
 * activity: it asks for the missing permissions (after a rationale dialog when the system says one
 * should be shown), offers the app's settings page for permissions the user has blocked, and
 * reports the result to the PermissionHandler given to Permissions.check.
 */
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionsActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_RATIONALE = "rationale";
    static final String EXTRA_OPTIONS = "options";
    private static final int RC_PERMISSION = 6937;
    private static final int RC_SETTINGS = 6739;

    static PermissionHandler permissionHandler;

    private ArrayList<String> allPermissions;
    private final ArrayList<String> noRationaleList = new ArrayList<>();
    private Permissions.Options options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        allPermissions = intent.getStringArrayListExtra(EXTRA_PERMISSIONS);
        options = (Permissions.Options) intent.getSerializableExtra(EXTRA_OPTIONS);
        String rationale = intent.getStringExtra(EXTRA_RATIONALE);

        final ArrayList<String> deniedPermissions = new ArrayList<>();
        boolean showRationale = false;
        for (String permission : allPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    showRationale = true;
                } else {
                    noRationaleList.add(permission);
                }
            }
        }

        if (deniedPermissions.isEmpty()) {
            grant();
        } else if (showRationale && rationale != null) {
            dialogBuilder(deniedPermissions)
                    .setTitle(options.rationaleDialogTitle)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            request(deniedPermissions);
                        }
                    })
                    .show();
        } else {
            request(deniedPermissions);
        }
    }

    private void request(ArrayList<String> permissions) {
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), RC_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != RC_PERMISSION) {
            return;
        }
        final ArrayList<String> deniedPermissions = new ArrayList<>();
        boolean blocked = false;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permissions[i]);
                // No rationale before and after a refusal: the user had blocked it earlier.
                if (noRationaleList.contains(permissions[i])
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    blocked = true;
                }
            }
        }
        if (deniedPermissions.isEmpty()) {
            grant();
        } else if (blocked) {
            dialogBuilder(deniedPermissions)
                    .setTitle(options.settingsDialogTitle)
                    .setMessage("Required permission(s) have been set not to ask again! Please provide them from settings.")
                    .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", getPackageName(), null));
                            startActivityForResult(intent, RC_SETTINGS);
                        }
                    })
                    .show();
        } else {
            deny(deniedPermissions);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_SETTINGS) {
            return;
        }
        ArrayList<String> deniedPermissions = new ArrayList<>();
        for (String permission : allPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }
        if (deniedPermissions.isEmpty()) {
            grant();
        } else {
            deny(deniedPermissions);
        }
    }

    /** A dialog whose cancel button, like cancelling it, denies the given permissions. */
    private AlertDialog.Builder dialogBuilder(final ArrayList<String> deniedPermissions) {
        return new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deny(deniedPermissions);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        deny(deniedPermissions);
                    }
                });
    }

    private void grant() {
        PermissionHandler handler = permissionHandler;
        permissionHandler = null;
        finish();
        if (handler != null) {
            handler.onGranted();
        }
    }

    private void deny(ArrayList<String> deniedPermissions) {
        PermissionHandler handler = permissionHandler;
        permissionHandler = null;
        finish();
        if (handler != null) {
            handler.onDenied(this, deniedPermissions);
        }
    }
}
