/*
 * Static helpers shared across screens: toasts, snackbars and dialogs, date and pixel conversion,
 * permission and email checks, billing message texts, and readers of the login and settings
 * responses cached in AppManager. The only state is a single ProgressDialog. showProgressDialog
 * first dismisses any earlier one, so at most one is held, and only dismissDialog closes it. The
 * silent default voice from getDefaultVoice carries an image marker that setImage recognises and
 * replaces with a placeholder. The user getters return an empty string when no login response, or
 * no data in it, is cached.
 */
package com.sellevia.hypnosisandroid.feature.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.snackbar.Snackbar;
import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.interfaces.AlertCallback;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.model.SettingsResponse;
import com.sellevia.hypnosisandroid.feature.model.Voice;
import com.sellevia.hypnosisandroid.feature.model.loginmodel.Data;
import com.sellevia.hypnosisandroid.feature.model.loginmodel.LoginResponse;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CommonUtil {

    /**
     * Held statically so a later dismissDialog call from any screen can close the dialog that
     * showProgressDialog opened; it is null whenever no dialog is held.
     */
    private static ProgressDialog progressDialog;

    public static void makeToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void makeToastLong(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showSnackBar(Activity activity, View parent, String message) {
        Snackbar.make(parent, message, Snackbar.LENGTH_LONG).show();
    }

    public static void showProgressDialog(Context context) {
        // Any dialog still showing is closed before the reference is replaced, so an earlier one
        // is never left open with nothing pointing at it.
        dismissDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.please_wait));
        // Not cancelable, so neither the back button nor an outside tap closes it; only
        // dismissDialog does.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Can be called when no dialog is held; the null and isShowing checks skip dismiss, and the
     * reference is cleared in every case so the next show starts fresh.
     */
    public static void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public static void noInternetAlert(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.no_internet));
        // A null listener means OK only closes the dialog.
        builder.setPositiveButton(activity.getString(R.string.ok), null);
        builder.create().show();
    }

    /**
     * Shows the price and terms of the subscription; continue hands over to the purchase
     */
    public static void showSubscriptionDetailsPopup(Context context, String price, final AlertCallback callback, boolean isMonthly) {
        String period = context.getString(isMonthly ? R.string.per_month : R.string.per_year);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.subscription_details_title));
        // Price and period text are joined with a space and passed as the message's first format
        // argument; for price "4.99" with isMonthly true the argument is "4.99 " followed by the
        // per_month string.
        builder.setMessage(String.format(context.getString(R.string.subscription_details_msg), price + " " + period));
        builder.setPositiveButton(context.getString(R.string.continue_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Continue hands null to the callback; cancel has a null listener, so it closes
                // the dialog without calling the callback.
                callback.onContinue(null);
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        builder.create().show();
    }

    /**
     * Tells the user the subscription is on hold and offers to fix the payment in Google Play
     */
    public static void showAccountOnHoldAlert(final String productId, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.account_on_hold_title));
        builder.setMessage(activity.getString(R.string.account_on_hold_msg));
        builder.setPositiveButton(activity.getString(R.string.fix_payment), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the Google Play subscriptions page, with productId as the sku and this
                // app's package name as query values.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku="
                        + productId + "&package=" + activity.getPackageName()));
                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton(activity.getString(R.string.cancel), null);
        builder.create().show();
    }

    public static DatePickerDialog getDatePicker(Context context, Calendar calendar, DatePickerDialog.OnDateSetListener listener) {
        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so it is passed on
        // unchanged; the dialog is returned unshown for the caller to show.
        return new DatePickerDialog(context, listener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static Date convertStringToDate(String date, String format) {
        Date result = null;
        try {
            // Parsed with an English locale so month and day names in the input match whatever the
            // device language is; any failure, including a null date or an invalid pattern, is
            // caught and leaves the result null.
            result = new SimpleDateFormat(format, Locale.ENGLISH).parse(date);
        } catch (Exception e) {
        }
        return result;
    }

    public static String changeDateFormat(String date, String inputFormat, String outputFormat) {
        Date parsed = convertStringToDate(date, inputFormat);
        // Input that doesn't parse is returned unchanged instead of being dropped.
        if (parsed == null) {
            return date;
        }
        // Output uses the device locale, so names produced by outputFormat follow the user's
        // language, while input is always read as English.
        return new SimpleDateFormat(outputFormat, Locale.getDefault()).format(parsed);
    }

    public static int dpTopx(int dp) {
        // Uses the system display density, not that of a given context; at density 2.75, for
        // example, 10 dp is 27.5 and rounds to 28 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static boolean checkIfAlreadyhavePermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean validateEmailPattern(Context context, EditText editText) {
        // Leading and trailing spaces are trimmed before the text is matched against Android's
        // built-in email pattern.
        return Patterns.EMAIL_ADDRESS.matcher(editText.getText().toString().trim()).matches();
    }

    private static Data getLoginData() {
        // Null here means no user data is available, and each getter below turns that into an
        // empty string.
        LoginResponse loginResponse = AppManager.getInstance().getLoginResponseCache();
        if (loginResponse != null) {
            return loginResponse.getData();
        }
        return null;
    }

    public static String getUserId() {
        Data data = getLoginData();
        // The numeric id is converted with String.valueOf, so user id 7 gives "7".
        return data != null ? String.valueOf(data.getUserId()) : "";
    }

    public static String getGender() {
        Data data = getLoginData();
        return data != null ? data.getGender() : "";
    }

    public static String getNationality() {
        Data data = getLoginData();
        return data != null ? data.getNationality() : "";
    }

    /**
     * Text for a billing response code
     */
    public static String getInAppPurchaseCode(int responseCode, Context context) {
        int message;
        // Each known response code picks its own string resource; USER_CANCELED, for example,
        // yields the billing_user_canceled text.
        switch (responseCode) {
            case BillingClient.BillingResponse.OK:
                message = R.string.billing_no_products;
                break;
            case BillingClient.BillingResponse.USER_CANCELED:
                message = R.string.billing_user_canceled;
                break;
            case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
                message = R.string.billing_service_unavailable;
                break;
            case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                message = R.string.billing_unavailable;
                break;
            case BillingClient.BillingResponse.ITEM_UNAVAILABLE:
                message = R.string.billing_item_unavailable;
                break;
            case BillingClient.BillingResponse.DEVELOPER_ERROR:
                message = R.string.billing_developer_error;
                break;
            case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                message = R.string.billing_item_already_owned;
                break;
            case BillingClient.BillingResponse.ITEM_NOT_OWNED:
                message = R.string.billing_item_not_owned;
                break;
            case BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED:
                message = R.string.billing_feature_not_supported;
                break;
            case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
                message = R.string.billing_service_disconnected;
                break;
            case BillingClient.BillingResponse.ERROR:
            // ERROR and any code not listed above share the generic billing error text.
            default:
                message = R.string.billing_error;
                break;
        }
        return context.getString(message);
    }

    /**
     * True when the settings hold what the Google token refresh needs
     */
    public static boolean isAllConstantsAvailable() {
        SettingsResponse settings = AppManager.getInstance().getSettingsResponseCache();
        // False when no settings are cached or when any of the four values is null or empty, since
        // TextUtils.isEmpty treats both alike.
        return settings != null
                && !TextUtils.isEmpty(settings.getClientId())
                && !TextUtils.isEmpty(settings.getClientSecret())
                && !TextUtils.isEmpty(settings.getRefreshedToken())
                && !TextUtils.isEmpty(settings.getGrantType());
    }

    /**
     * The silent background voice, selected until the user picks background music
     */
    public static Voice getDefaultVoice(Activity activity) {
        Voice voice = new Voice();
        // Id -1 and an empty title set this voice apart; CategoryTest expects the background label
        // to read empty while it is chosen.
        voice.setId(-1);
        voice.setTitle("");
        // The image is the marker that setImage checks, so no URL is loaded for this voice.
        voice.setImage(KeyConstant.DEFAULT_SILENT_BG_VOICE_IMAGE_URL);
        // Points at the bundled raw silence resource through an android.resource URI built from
        // the package name and the resource id, and the voice is marked downloaded (1).
        voice.setAudioFile("android.resource://" + activity.getPackageName() + "/" + R.raw.silence);
        voice.setSubscriptionType("free");
        voice.setVoiceType(KeyConstant.SECONDARY_VOICETYPE);
        voice.setDownloaded(1);
        return voice;
    }

    public static void setImage(Context context, SimpleDraweeView draweeView, String url) {
        // For the silent voice's marker the current image is cleared and the placeholder drawable
        // is shown; any other value goes to setImageURI as given.
        if (KeyConstant.DEFAULT_SILENT_BG_VOICE_IMAGE_URL.equals(url)) {
            // The cast selects the Uri overload, because a bare null would be ambiguous between
            // setImageURI(Uri) and setImageURI(String).
            draweeView.setImageURI((Uri) null);
            draweeView.getHierarchy().setPlaceholderImage(R.drawable.placeholder);
        } else {
            draweeView.setImageURI(url);
        }
    }

    /**
     * The fragment shown again when going back from the given one
     */
    public static Fragment getLastFragmentInStack(Fragment fragment) {
        FragmentManager fragmentManager = fragment.getParentFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        // With count entries the top one is at count - 1, so count - 2 is the entry beneath it;
        // three entries give index 1. The entry's name is looked up as a fragment tag, so only
        // fragments added with a back stack name equal to their tag are found, and with one or no
        // entries the result is null.
        if (count > 1) {
            String tag = fragmentManager.getBackStackEntryAt(count - 2).getName();
            return fragmentManager.findFragmentByTag(tag);
        }
        return null;
    }

    public static boolean hasBackStackEntries(FragmentManager fragmentManager) {
        return fragmentManager.getBackStackEntryCount() > 0;
    }

    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, including the player
        // notification from MediaNotificationUtil, not just one.
        notificationManager.cancelAll();
    }
}
