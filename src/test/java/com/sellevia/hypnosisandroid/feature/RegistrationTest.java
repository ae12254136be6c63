/*
 * Tests the registration screen. It covers filling the form through its pickers and the order in
 * which missing fields and lack of network are reported. It also covers a failed server call,
 * Google and Facebook sign-in results, and the terms and privacy pages for the chosen language. A
 * successful registration is checked against the server's stored user record and the login
 * AppManager then holds. The helpers type text straight into fields, pick items from dialog lists,
 * and expect a toast after a submit.
 */
package com.sellevia.hypnosisandroid.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.FacebookActivity;
import com.google.gson.JsonObject;
import com.kochava.base.Tracker;
import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.utils.GenericWebViewActivity;
import com.sellevia.hypnosisandroid.feature.utils.KeyConstant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegistrationTest extends AppTestBase {

    @Test
    public void formRegistrationOpensHomeAndIsRemembered() throws Exception {
        UserDataActivity activity = launch(UserDataActivity.class);
        type(activity, R.id.edt_name, "Mona Said");
        type(activity, R.id.edt_email, "mona@example.com");
        click(activity, R.id.ib_dob_select);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month 4 is May and the field shows 1990-05-17.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(activity, R.id.edt_gender);
        // Gender item 1 is Female and nationality item 0 is Emirati; the nationality reaches the
        // server as the code AE.
        pickItem(1);
        click(activity, R.id.edt_nationality);
        pickItem(0);
        assertEquals("1990-05-17", text(activity, R.id.edt_dob));
        assertEquals("Emirati", text(activity, R.id.edt_nationality));

        click(activity, R.id.btn_submit);
        // Registration ends asynchronously by starting MainActivity, so the test waits for a
        // started activity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        JsonObject user = user("mona@example.com");
        assertEquals("Mona Said", user.get("name").getAsString());
        assertEquals("1990-05-17", user.get("dob").getAsString());
        assertEquals("Female", user.get("gender").getAsString());
        assertEquals("AE", user.get("nationality").getAsString());
        assertEquals(KeyConstant.REGISTRATION_NORMAL_AUTH_TYPE, user.get("auth_type").getAsString());
        assertEquals("", user.get("aaid").getAsString());
        // The user id the server assigned is the one kept in the cached login.
        assertEquals(user.get("user_id").getAsLong(), AppManager.getInstance().getLoginResponseCache().getData().getUserId());
        // The registration event is the last event sent and carries the email.
        Tracker.Event registered = Tracker.getSentEvents().get(Tracker.getSentEvents().size() - 1);
        assertEquals("mona@example.com", registered.getCustomData().get("Email"));

        // Home must open on the login that was just cached.
        launch(MainActivity.class);
    }

    @Test
    public void eachMissingOrWrongFieldStopsTheSubmit() throws Exception {
        UserDataActivity activity = launch(UserDataActivity.class);
        // The user count is kept to prove that no rejected submit reaches the server.
        int users = server.getUsers().size();
        // Each submit stops at the first problem, checked in this order: name, email, email
        // format, date of birth, gender, nationality.
        submitExpecting(activity, R.string.enter_name);
        type(activity, R.id.edt_name, "Ali");
        submitExpecting(activity, R.string.enter_email);
        type(activity, R.id.edt_email, "ali@example");
        // ali@example has no dotted domain and is rejected by the email pattern.
        submitExpecting(activity, R.string.invalid_email_pattern);
        type(activity, R.id.edt_email, "ali@example.com");
        submitExpecting(activity, R.string.enter_dob);
        // Typing straight into the date, gender and nationality fields bypasses their pickers.
        type(activity, R.id.edt_dob, "1985-01-02");
        submitExpecting(activity, R.string.enter_gender);
        type(activity, R.id.edt_gender, "Male");
        submitExpecting(activity, R.string.enter_nationality);
        assertEquals(users, server.getUsers().size());

        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        UserDataActivity offline = Robolectric.buildActivity(UserDataActivity.class).setup().get();
        // With no active network, a fresh screen reports no internet even though every field is
        // empty, so the network is checked before the fields.
        submitExpecting(offline, R.string.no_internet);
        assertEquals(users, server.getUsers().size());
    }

    @Test
    public void failedRegistrationClosesTheProgressAndIsReported() throws Exception {
        UserDataActivity activity = launch(UserDataActivity.class);
        type(activity, R.id.edt_name, "Sara Nour");
        type(activity, R.id.edt_email, "sara@example.com");
        type(activity, R.id.edt_dob, "1992-03-04");
        type(activity, R.id.edt_gender, "Female");
        type(activity, R.id.edt_nationality, "Emirati");
        // The next registration call answers 500. Older toasts are cleared, so the wait matches
        // only this failure.
        server.failNext("/api/registration", 500);
        ShadowToast.reset();
        click(activity, R.id.btn_submit);
        waitFor(() -> activity.getString(R.string.user_api_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog is closed and no other screen is started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void googleAccountIsRegisteredAndFailedSignInIsReported() throws Exception {
        UserDataActivity activity = launch(UserDataActivity.class);
        click(activity, R.id.ib_google);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled Google sign-in result gives the Google fetching error toast.
        assertEquals(activity.getString(R.string.social_media_detail_fetching_error_google), ShadowToast.getTextOfLatestToast());

        click(activity, R.id.ib_google);
        signIn = shadowOf(activity).getNextStartedActivityForResult();
        // The id, email and displayName extras become the registered google_id, email and name.
        Intent account = new Intent().putExtra("id", "g-42").putExtra("idToken", "token-42")
                .putExtra("email", "omar@example.com").putExtra("displayName", "Omar Hadi");
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, account);
        // the sign-in intents stay in the started list; wait for the screen opened after them
        waitFor(() -> shadowOf(activity).peekNextStartedActivity().getComponent() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        JsonObject user = user("omar@example.com");
        assertEquals("Omar Hadi", user.get("name").getAsString());
        assertEquals("g-42", user.get("google_id").getAsString());
        assertEquals(KeyConstant.REGISTRATION_GOOGLE_AUTH_TYPE, user.get("auth_type").getAsString());
    }

    @Test
    public void facebookLoginThatCannotReachFacebookShowsTheError() throws Exception {
        UserDataActivity activity = launch(UserDataActivity.class);
        click(activity, R.id.ib_fb);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // From here Robolectric checks that started activities are declared in the manifest.
        shadowOf(app()).checkActivities(true);
        ActivityController<FacebookActivity> facebook = Robolectric.buildActivity(FacebookActivity.class, login.intent);
        // The calling activity is set so that FacebookActivity can return its result to the
        // registration screen.
        shadowOf(facebook.get()).setCallingActivity(activity.getComponentName());
        facebook.setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The login page is a WebView inside a dialog, found by searching the dialog's view tree.
        WebView page = (WebView) findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), view -> view instanceof WebView);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.contains("client_id=" + activity.getString(R.string.facebook_app_id)));
        // A host lookup error is given to the page's WebViewClient as if the network could not
        // resolve the host; FacebookActivity then finishes with an error result.
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        waitFor(() -> facebook.get().isFinishing());
        // The Facebook result code and intent are handed back to the registration screen, which
        // shows FB LOGIN ERROR.
        shadowOf(activity).receiveResult(login.intent, shadowOf(facebook.get()).getResultCode(), shadowOf(facebook.get()).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FB LOGIN ERROR", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void termsAndPrivacyOpenTheirPageForTheSelectedLanguage() throws Exception {
        UserDataActivity activity = launch(UserDataActivity.class);
        click(activity, R.id.tv_terms);
        Intent terms = shadowOf(activity).getNextStartedActivity();
        GenericWebViewActivity page = Robolectric.buildActivity(GenericWebViewActivity.class, terms).setup().get();
        WebView webView = page.findViewById(R.id.webview);
        // With the default language, the terms page is the API base URL plus pages/terms_en.
        assertEquals(app().getString(R.string.api_base_url) + "pages/terms_en", shadowOf(webView).getLastLoadedUrl());

        // After switching to Arabic, the privacy intent carries the privacy title and the _ar page
        // URL.
        app().setLanguageFromSettings(KeyConstant.LANGUAGE_AR);
        click(activity, R.id.tv_privacy_policy);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.privacy_policy), privacy.getStringExtra(KeyConstant.WEBVIEW_TITLE));
        assertEquals(app().getString(R.string.api_base_url) + "pages/privacy_ar", privacy.getStringExtra(KeyConstant.WEBVIEW_URL));
    }

    private static void submitExpecting(Activity activity, int message) {
        // Toasts are reset so that the assertion sees only a toast raised by this submit.
        ShadowToast.reset();
        click(activity, R.id.btn_submit);
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static void pickItem(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a row view, so one is made from the adapter for the same
        // position, and the position also serves as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the text directly, without focus or a picker; the screen reads it on submit.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static JsonObject user(String email) {
        // Looks up the server's stored users by email; an email that is not there fails with an
        // AssertionError naming it.
        for (JsonObject user : server.getUsers()) {
            if (email.equals(user.get("email").getAsString())) return user;
        }
        throw new AssertionError("not registered: " + email);
    }
}
