/*
 * Small working replacement for the nabinbhandari Android Permissions library's PermissionHandler,
 * with only the members this app calls.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;

import java.util.ArrayList;

public abstract class PermissionHandler {

    public abstract void onGranted();

    /**
     * Does nothing here; the real handler shows a short "denied" toast.
     */
    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
    }
}
