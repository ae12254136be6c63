/*
 * Starts the image loader and the analytics tracker at launch, and exposes the application through
 * a static accessor so other code can reach these helpers without a Context. The chosen app
 * language and the last notification update time live in Preferences under two fixed keys. The
 * stored language is turned into the locale that an activity uses.
 */
package com.sellevia.hypnosisandroid.feature;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.app.NotificationManagerCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.sellevia.hypnosisandroid.feature.analytics.EventTracker;
import com.sellevia.hypnosisandroid.feature.locale.LocaleManager;
import com.sellevia.hypnosisandroid.feature.utils.KeyConstant;
import com.sellevia.hypnosisandroid.feature.utils.Preferences;

import java.util.Locale;

public class AppClass extends Application {
    private static final String LANGUAGE_KEY = "Language";
    private static final String NOTIFICATION_TIME_KEY = "NotificationUpdatedTime";
    /**
     * Set in onCreate; getContext returns null before the application has been created.
     */
    private static AppClass instance;

    public static AppClass getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Fresco.initialize(this);
        EventTracker.initializeKochava(this);
    }

    public String getSelectedLanguage() {
        // A language stored by setLanguage or setLanguageFromSettings takes priority over the
        // device locale.
        if (Preferences.has_value(LANGUAGE_KEY)) {
            return Preferences.get_string_value(LANGUAGE_KEY);
        }
        // With nothing stored, a device whose language code equals the Arabic system code gets
        // Arabic, and every other locale gets English.
        if (Locale.getDefault().getLanguage().equals(KeyConstant.SYSTEM_LANGUAGE_AR)) {
            return KeyConstant.LANGUAGE_AR;
        }
        return KeyConstant.LANGUAGE_EN;
    }

    /**
     * Maps a system language code to an app language name and stores it; any code other than the
     * Arabic one stores English.
     */
    public void setLanguage(String systemLanguage) {
        if (systemLanguage.equals(KeyConstant.SYSTEM_LANGUAGE_AR)) {
            setLanguageFromSettings(KeyConstant.LANGUAGE_AR);
        } else {
            setLanguageFromSettings(KeyConstant.LANGUAGE_EN);
        }
    }

    public void setLanguageFromSettings(String languageName) {
        Preferences.set_value(LANGUAGE_KEY, languageName);
    }

    public void setAppLanguage(Activity activity) {
        // Converts the stored app language name back to the system code that LocaleManager applies
        // to the activity.
        if (getSelectedLanguage().equals(KeyConstant.LANGUAGE_AR)) {
            LocaleManager.setNewLocale(activity, KeyConstant.SYSTEM_LANGUAGE_AR);
        } else {
            LocaleManager.setNewLocale(activity, KeyConstant.SYSTEM_LANGUAGE_EN);
        }
    }

    public boolean isInternetConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the result is null, which is reported as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean getNotificationStatus(Activity activity) {
        return NotificationManagerCompat.from(activity).areNotificationsEnabled();
    }

    public String getLastNotificationUpdatedTime() {
        if (Preferences.has_value(NOTIFICATION_TIME_KEY)) {
            return Preferences.get_string_value(NOTIFICATION_TIME_KEY);
        }
        // Returns an empty string when no time has been stored yet.
        return "";
    }

    public void setNotificationUpdatedTime(String time) {
        Preferences.set_value(NOTIFICATION_TIME_KEY, time);
    }
}
