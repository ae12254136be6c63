package com.sellevia.hypnosisandroid.feature;

import android.Manifest;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The app as a device starts it: the install grants the normal permissions, and the manifest's
 * providers (Facebook's and lifecycle's initialisers) are created before Application.onCreate.
 */
public class TestAppClass extends AppClass {
    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        // Granted before super.onCreate so the app's start-up code already finds them.
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS);
            // A class that is missing, or a create that fails, stops the app from starting.
            for (ProviderInfo provider : info.providers) {
                Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
    }
}
