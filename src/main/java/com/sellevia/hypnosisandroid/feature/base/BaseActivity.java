/*
 * Supplies a shared base for activities: it wraps the base context with a locale chosen from the
 * app's selected language, inflates an optional layout, binds views, reads cached settings and
 * login data from the AppManager singleton, then calls the subclass hooks initView, initViewModel,
 * initController and subscribeLiveData in that fixed order before setting the window's layout
 * direction. It also offers a permission helper in which requestPermission stores a callback that
 * either fires at once when nothing is missing or fires later from onRequestPermissionsResult. The
 * stored callback is the only state those two methods share, so a second request made before the
 * first result arrives replaces it.
 */
package com.sellevia.hypnosisandroid.feature.base;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewAnimationUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.PermissionChecker;

import butterknife.ButterKnife;

import com.sellevia.hypnosisandroid.feature.AppClass;
import com.sellevia.hypnosisandroid.feature.locale.LocaleManager;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.model.SettingsResponse;
import com.sellevia.hypnosisandroid.feature.utils.KeyConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity {
    public AppManager appManagerInstance;
    public SettingsResponse appSettings;
    /**
     * Request code shared by requestPermission and onRequestPermissionsResult; results carrying
     * any other code fall through the switch and are ignored.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 0;
    /**
     * Stays 0 when no login response is cached at creation time.
     */
    public long userId;
    private PermissionRequestCallback callback;
    /**
     * Set once in onCreate from AppClass; nothing in this class refreshes it afterwards.
     */
    protected boolean internetConnected = false;

    @Override
    protected void attachBaseContext(Context base) {
        // Defaults to the English system language; only the Arabic selection switches it, so any
        // other selected value falls back to English.
        String localLanguage = KeyConstant.SYSTEM_LANGUAGE_EN;
        if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_AR)) {
            localLanguage = KeyConstant.SYSTEM_LANGUAGE_AR;
        }
        // Runs before onCreate, so resources loaded by the activity already use the chosen locale.
        super.attachBaseContext(LocaleManager.updateResources(base, localLanguage));
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations disables the transition when the activity closes.
        overridePendingTransition(0, 0);
    }

    public int getTargetSdkVersion() {
        // Fallback returned if the package lookup fails.
        int targetSdkVersion = 26;
        try {
            final PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return targetSdkVersion;
    }

    /**
     * Subclasses override this to return a layout resource id; -1 makes onCreate skip
     * setContentView, leaving the subclass to set its own content.
     */
    public int getLayoutXML() {
        return -1;
    }

    @SuppressLint("NewApi")
    public boolean selfPermissionGranted(String permission) {
        // For Android < Android M, self permissions are always granted.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Apps targeting M or later use the platform check; older targets go through
            // PermissionChecker, which also consults the app-op state that the plain check ignores
            // for legacy-target apps.
            if (getTargetSdkVersion() >= Build.VERSION_CODES.M) {
                if (this.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                }
            } else {
                if (PermissionChecker.checkSelfPermission(this, permission) != PermissionChecker.PERMISSION_GRANTED) {
                    result = false;
                }
            }
        }

        return result;
    }

    @SuppressLint("NewApi")
    public void requestPermission(List<String> list, PermissionRequestCallback callback) {
        // Stored before any check so onRequestPermissionsResult can reach it; a later call
        // overwrites it.
        this.callback = callback;
        List<String> missingPermissions = new ArrayList<String>();
        for (String permission : list) {
            // Null entries are skipped rather than checked.
            if (permission == null) {
                continue;
            }
            if (!selfPermissionGranted(permission)) {
                missingPermissions.add(permission);
            }
        }
        // Only missing permissions are requested; e.g. a list of CAMERA and RECORD_AUDIO with
        // CAMERA already granted asks just for RECORD_AUDIO. If none are missing, the callback
        // fires synchronously with true.
        if (missingPermissions.size() > 0) {
            requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]),
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        } else {
            this.callback.permissionRequestCompleted(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        int permissionCount = 0;
        boolean permissionAccepted;
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                // Any single denial sets the flag, so the result is true only when every entry is
                // granted; an empty grantResults array also yields true.
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        permissionCount = 1;
                    }
                }
                permissionAccepted = permissionCount == 0;
                // Reports the combined outcome to the callback stored by the latest
                // requestPermission call.
                callback.permissionRequestCompleted(permissionAccepted);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getLayoutXML() != -1) {
            setContentView(getLayoutXML());
        }

        // Binding comes after setContentView so the annotated views exist in the inflated
        // hierarchy.
        ButterKnife.bind(this);
        AppClass.getContext().getNotificationStatus(BaseActivity.this);
        internetConnected = AppClass.getContext().isInternetConnected();
        appManagerInstance = AppManager.getInstance();

        // appSettings keeps its previous value, null on a fresh instance, when no settings
        // response is cached.
        if (appManagerInstance.getSettingsResponseCache() != null) {
            appSettings = appManagerInstance.getSettingsResponseCache();
        }
        if (appManagerInstance.getLoginResponseCache() != null) {
            userId = appManagerInstance.getLoginResponseCache().getData().getUserId();
        }

        // The subclass hooks run in this order after the cached state above is loaded, so each
        // hook can read appManagerInstance, appSettings and userId.
        initView();
        initViewModel();
        initController();
        subscribeLiveData();
        updateLayoutDirection();
    }

    private void updateLayoutDirection() {
        // Direction follows the process default locale: RTL for Arabic, LTR for everything else.
        if (Locale.getDefault().getLanguage().equals(KeyConstant.SYSTEM_LANGUAGE_AR)) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
    }

    /**
     * Plays a circular reveal of the view supplied by setParentLayout, centred on its right and
     * bottom coordinates.
     */
    public void setAnimation() {
        final View parentLayout = setParentLayout();
        // Posted so it runs after layout, when the view's size and position are known; before
        // that, width and height would be 0.
        parentLayout.post(new Runnable() {
            @Override
            public void run() {

                int cx = parentLayout.getRight();
                int cy = parentLayout.getBottom();

                // The radius is the view's diagonal; e.g. 1080 by 1920 gives about 2202, enough to
                // cover the view from a corner.
                int radius = (int) Math.hypot(parentLayout.getWidth(), parentLayout.getHeight());
                // Circular reveal needs API 21, the level just after KITKAT_WATCH; on older
                // devices no animation runs.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                    Animator anim = ViewAnimationUtils.createCircularReveal(parentLayout, cx, cy, 0, radius);
                    anim.setDuration(1000);
                    anim.start();
                }
            }
        });

    }

    /**
     * Supplies the view that setAnimation reveals.
     */
    public abstract View setParentLayout();

    public abstract void initView();

    public abstract void initViewModel();

    public abstract void initController();

    public abstract void subscribeLiveData();

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Records the language of the changed configuration through AppClass.
        String lang = newConfig.locale.getLanguage();
        AppClass.getContext().setLanguage(lang);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Reapplied on every start, so returning to the activity re-runs AppClass's language
        // setup.
        AppClass.getContext().setAppLanguage(this);
    }


    /**
     * Receives true only when every requested permission is granted or none needed requesting.
     */
    public interface PermissionRequestCallback {
        void permissionRequestCompleted(boolean permissionAccepted);
    }
}
