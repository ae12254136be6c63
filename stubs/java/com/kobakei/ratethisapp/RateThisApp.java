/*
 * Small working replacement for RateThisApp (com.kobakei:ratethisapp), with only the members
 * this app calls. onCreate records the install date once and counts launches in
 * SharedPreferences; showRateDialogIfNeeded shows the dialog once both the install days and the
 * launch count of the Config are reached. "Rate now" opens the app's Play store page and stops
 * further asking; "Later" starts the count again.
 */
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

/**
 * Keeps its counters in the private "RateThisApp" preferences, which onCreate writes and
 * showRateDialogIfNeeded reads, so a check sees only the launches recorded before it. init
 * replaces the thresholds for all later checks; without it, 7 days and 10 launches apply. Before
 * any onCreate, the missing install date counts as now, so no time has passed.
 */
public class RateThisApp {
    private static final String PREF_NAME = "RateThisApp";
    private static final String KEY_INSTALL_DATE = "rta_install_date";
    private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    private static final String KEY_OPT_OUT = "rta_opt_out";

    private static Config sConfig = new Config(7, 10);

    public static void init(Config config) {
        sConfig = config;
    }

    public static void onCreate(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (!pref.contains(KEY_INSTALL_DATE)) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, pref.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    public static boolean showRateDialogIfNeeded(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref.getBoolean(KEY_OPT_OUT, false)) {
            return false;
        }
        long installedFor = System.currentTimeMillis() - pref.getLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        if (installedFor >= TimeUnit.DAYS.toMillis(sConfig.installDays)
                && pref.getInt(KEY_LAUNCH_TIMES, 0) >= sConfig.launchTimes) {
            showRateDialog(context);
            return true;
        }
        return false;
    }

    public static void showRateDialog(final Context context) {
        final SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, would you mind taking a moment to rate it? Thanks for your support!")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName()));
                        context.startActivity(intent);
                        pref.edit().putBoolean(KEY_OPT_OUT, true).apply();
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pref.edit()
                                .putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
                                .putInt(KEY_LAUNCH_TIMES, 0)
                                .apply();
                    }
                })
                .show();
    }

    public static class Config {
        private final int installDays;
        private final int launchTimes;

        public Config(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }
    }
}
