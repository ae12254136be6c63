/*
 * Collects a user's registration details and hands them to the view model by one of three routes:
 * a manual form, a Facebook login followed by a Graph "me" request, or a Google sign-in. Each
 * route builds a Data object with an auth type, the advertising id held in aaid and its own
 * fields, then calls postUserData. The login-response LiveData observed in subscribeLiveData then
 * either caches the response and opens MainActivity, or shows a failure toast. Setup is split
 * across hooks overridden from BaseActivity: initView binds views and starts the advertising-id
 * lookup, initViewModel and subscribeLiveData wire the view model, and initController attaches the
 * login callbacks and click handlers.
 */
package com.sellevia.hypnosisandroid.feature;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.analytics.EventTracker;
import com.sellevia.hypnosisandroid.feature.base.BaseActivity;
import com.sellevia.hypnosisandroid.feature.model.Nationality;
import com.sellevia.hypnosisandroid.feature.model.loginmodel.Data;
import com.sellevia.hypnosisandroid.feature.model.loginmodel.LoginResponse;
import com.sellevia.hypnosisandroid.feature.model.viewmodel.UserDataViewModel;
import com.sellevia.hypnosisandroid.feature.utils.AdvertisingIdClient;
import com.sellevia.hypnosisandroid.feature.utils.CommonUtil;
import com.sellevia.hypnosisandroid.feature.utils.GenericWebViewActivity;
import com.sellevia.hypnosisandroid.feature.utils.KeyConstant;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Date of birth, gender and nationality are not typed in. Pickers shown by the view model publish
 * the choice through LiveData, and the observers here write it into the matching field.
 */
public class UserDataActivity extends BaseActivity {

    /**
     * Created in initController. onActivityResult feeds it every result whose request code is not
     * RC_SIGN_IN and whose data is non-null, which is how the Facebook callback registered on the
     * login button gets invoked.
     */
    private CallbackManager callbackManager;

    LoginButton facebookLoginButton;
    ImageButton fbButton;
    Button submitButton;
    ImageButton dobButton, googleButton;
    EditText dobInput, genderInput, nationalityInput,
            emailInput, nameInput, referralCodeInput;
    TextView privacyPolicyText, termsText;

    private UserDataViewModel userDataViewModel;
    /**
     * Request code sent with the Google sign-in intent. onActivityResult compares against it to
     * send that result to handleSignInTask instead of the Facebook callback manager.
     */
    private static final int RC_SIGN_IN = 1406;
    GoogleSignInClient googleSignInClient;

    /**
     * Written by the worker thread started in initView and read on the main thread when a Data
     * object is built, so volatile makes the write visible across threads. It keeps its initial
     * value if the lookup throws or has not finished before a submit.
     */
    volatile String aaid = "";
    /**
     * Set by the nationality observer to the chosen country code and sent in place of the
     * localized name shown in the field. validateData checks the field's text, not this value.
     */
    String nationalityCode = "";

    @Override
    public int getLayoutXML() {
        return R.layout.activity_user_data;
    }

    @Override
    public View setParentLayout() {
        return null;
    }

    @Override
    public void initView() {
        facebookLoginButton = findViewById(R.id.login_button);
        fbButton = findViewById(R.id.ib_fb);
        submitButton = findViewById(R.id.btn_submit);
        dobButton = findViewById(R.id.ib_dob_select);
        dobInput = findViewById(R.id.edt_dob);
        privacyPolicyText = findViewById(R.id.tv_privacy_policy);
        termsText = findViewById(R.id.tv_terms);
        genderInput = findViewById(R.id.edt_gender);
        nationalityInput = findViewById(R.id.edt_nationality);
        emailInput = findViewById(R.id.edt_email);
        nameInput = findViewById(R.id.edt_name);
        referralCodeInput = findViewById(R.id.edt_referral_code);
        googleButton = findViewById(R.id.ib_google);

        //call to fetch aaid in a thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any failure, including the lookup throwing, is only printed. The catch sits
                // inside the worker thread, so it cannot crash the activity.
                try {
                    AdvertisingIdClient.AdInfo adInfo =
                            AdvertisingIdClient.getAdvertisingIdInfo(UserDataActivity.this);
                    // The lookup runs on a separate thread so the main thread is not blocked while
                    // it waits.
                    aaid = adInfo.getId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        //sets the hint to empty string on focus and brings back hint when focus is gone
        hideHint(dobInput, getResources().getString(R.string.date_of_birth));
        hideHint(emailInput, getResources().getString(R.string.email_hint));
        hideHint(nameInput, getResources().getString(R.string.name_hint));
        hideHint(genderInput, getResources().getString(R.string.gender));
        hideHint(nationalityInput, getResources().getString(R.string.nationality));
        hideHint(referralCodeInput, getResources().getString(R.string.referral_code));
    }

    /**
     * Replaces the field's focus listener, clearing the hint while the field has focus and
     * restoring hintText when focus leaves. Any focus listener set earlier on the same field is
     * overwritten.
     */
    private void hideHint(final EditText editText, final String hintText) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                editText.setHint(hasFocus ? "" : hintText);
            }
        });
    }

    @Override
    public void initViewModel() {
        // ViewModelProviders.of(this) scopes the view model to this activity, so the same instance
        // and its LiveData survive configuration changes, and observers get the last selected
        // values again.
        userDataViewModel = ViewModelProviders.of(this).get(UserDataViewModel.class);
    }

    @Override
    public void subscribeLiveData() {
        // Each observer is bound to this activity's lifecycle, so updates arrive only while it is
        // active and the observers are removed when it is destroyed.
        userDataViewModel.getDateOfBirth().observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String date) {
                dobInput.setText(date);
            }
        });

        userDataViewModel.getGender().observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String gender) {
                genderInput.setText(gender);
            }
        });

        userDataViewModel.getNationality().observe(this, new Observer<Nationality>() {
            @Override
            public void onChanged(@Nullable Nationality nationality) {
                if (nationality != null) {
                    // The displayed name follows the selected language: English when it equals
                    // LANGUAGE_EN, Arabic for any other value. The country code is stored the same
                    // way in both cases.
                    if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_EN))
                        nationalityInput.setText(nationality.getNationalityEn());
                    else
                        nationalityInput.setText(nationality.getNationalityAr());
                    nationalityCode = nationality.getCountryCode();
                }
            }
        });

        userDataViewModel.getloginResponseMutableLiveData()
                .observe(UserDataActivity.this, new Observer<LoginResponse>() {
                    @Override
                    public void onChanged(@Nullable LoginResponse loginResponse) {
                        // A null response is treated as a failed registration and only shows a
                        // toast. A non-null one is cached before the activity switches screens.
                        if (loginResponse != null) {
                            appManagerInstance.setLoginResponseCache(loginResponse);

                            // Analytics registration is skipped when the response carries no data,
                            // but navigation still happens.
                            if(loginResponse.getData() != null) {
                                EventTracker.register(loginResponse.getData());
                            }

                            startActivity(new Intent(UserDataActivity.this, MainActivity.class));
                            // Finishing removes this screen from the back stack, so Back from
                            // MainActivity does not return to registration.
                            finish();
                        } else {
                            CommonUtil.makeToast(UserDataActivity.this,getResources().getString(R.string.user_api_failed));
                        }
                    }
                });
    }

    @Override
    public void initController() {

        // Builds googleSignInClient here. signIn does nothing while that field is null, so the
        // Google button only works after this runs.
        getGoogleSignInClient();
        // Initialize Facebook Login button
        callbackManager = CallbackManager.Factory.create();

        // Email is requested because the Graph callback reads it with getString, which throws
        // JSONException when the field is absent.
        List<String> permissionNeeds = new ArrayList<>();
        permissionNeeds.add("public_profile");
        permissionNeeds.add("email");
        facebookLoginButton.setPermissions(permissionNeeds);
        // Callback registration
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {

                // Asks the Graph API for the profile of the token's user. The callback gets the
                // parsed JSON object, or null, which leads to the failure toast.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                if (object != null) {
                                    try {
                                        // If id or any later field is missing, getString throws
                                        // JSONException. The outer catch only prints it, so
                                        // nothing is posted and no toast is shown.
                                        String facebookId = object.getString("id");

                                        try {
                                            // The picture URL is only logged. Its
                                            // MalformedURLException catch wraps the rest of the
                                            // Data building, so that exception also stops the
                                            // post.
                                            URL profilePicUrl = new URL(
                                                    "https://graph.facebook.com/" + facebookId + "/picture?width=200&height=150");
                                            Log.i("profile_pic", profilePicUrl + "");
                                            String firstName = object.getString("first_name");
                                            String lastName = object.getString("last_name");
                                            // Joins the two names with one space; for example,
                                            // first "Sam" and last "Lee" give "Sam Lee".
                                            String name = firstName + " " + lastName;
                                            String email = object.getString("email");

                                            Data data = new Data();
                                            data.setAuthType(KeyConstant.REGISTRATION_FB_AUTH_TYPE);
                                            data.setName(name);
                                            data.setEmail(email);
                                            data.setFbId(facebookId);
                                            // Uses whatever aaid holds when the Graph response
                                            // arrives, which may still be the initial value.
                                            data.setAaid(aaid);
                                            // Every route in this class sends an empty idfa.
                                            data.setIdfa("");
                                            // The Facebook access token is sent along with the
                                            // Graph id so the receiving side can use it.
                                            data.setFbToken(loginResult.getAccessToken().getToken());
                                            if (userDataViewModel != null)
                                                userDataViewModel.postUserData(data, UserDataActivity.this);


                                        } catch (MalformedURLException e) {
                                            e.printStackTrace();
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    CommonUtil.makeToast(UserDataActivity.this,getResources().getString(R.string.user_api_failed));
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // The fields parameter limits what Graph returns. Gender is requested here but not
                // read by the callback.
                parameters.putString("fields", "id, first_name, last_name, email,gender");
                request.setParameters(parameters);
                request.executeAsync();

            }


            @Override
            public void onCancel() {
                // A cancelled login only shows a toast. No data is posted.
                CommonUtil.makeToast(UserDataActivity.this,"FB LOGIN CANCELLED");
            }

            @Override
            public void onError(FacebookException e) {
                // Login errors are reported only as a toast. The exception details are not logged.
                CommonUtil.makeToast(UserDataActivity.this,"FB LOGIN ERROR");
            }
        });

        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image button delegates to the SDK LoginButton, so the permissions and
                // callback registered above apply to its clicks.
                facebookLoginButton.performClick();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the manual route checks internetConnected. The Facebook and Google routes
                // go ahead without this check.
                if (internetConnected) {
                    if (validateData()) {
                        if (userDataViewModel != null) {
                            Data data = new Data();
                            data.setName(nameInput.getText().toString());
                            data.setEmail(emailInput.getText().toString());
                            data.setDob(dobInput.getText().toString());
                            // Converts the localized gender text into an English constant through
                            // getGender.
                            data.setGender(getGender(genderInput.getText().toString()));
                            // Sends the stored country code rather than nationalityInput's
                            // displayed text.
                            data.setNationality(nationalityCode);
                            data.setReferralCode(referralCodeInput.getText().toString());
                            data.setAaid(aaid);
                            data.setIdfa("");

                            // Marks this as a normal registration, unlike the Facebook and Google
                            // auth types set in the social routes.
                            data.setAuthType(KeyConstant.REGISTRATION_NORMAL_AUTH_TYPE);

                            userDataViewModel.postUserData(data, UserDataActivity.this);
                        }
                    }
                } else {
                    CommonUtil.makeToast(UserDataActivity.this,getResources().getString(R.string.no_internet));
                }
            }
        });

        dobButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen date comes back through getDateOfBirth and its observer fills
                // dobInput.
                userDataViewModel.showDatePicker(UserDataActivity.this);
            }
        });

        dobInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the field forwards to dobButton, so both open the same date picker.
                dobButton.performClick();
            }
        });

        genderInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection comes back through getGender and its observer fills genderInput.
                userDataViewModel.showGenderDialog(UserDataActivity.this);
            }
        });

        nationalityInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens only when the settings hold at least one nationality. Otherwise
                // the click is ignored with no message.
                if (appSettings != null &&
                        appSettings.getNationality() != null &&
                        appSettings.getNationality().size() > 0 && userDataViewModel != null) {
                    // The boolean tells the dialog whether to list English names (true) or Arabic
                    // names (false), matching the observer's choice of display name.
                    if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_EN)) {
                        userDataViewModel.showNationalityDialog(UserDataActivity.this,
                                appSettings.getNationality(), true);
                    } else {
                        userDataViewModel.showNationalityDialog(UserDataActivity.this,
                                appSettings.getNationality(),false);
                    }
                }
            }
        });

        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without loaded settings there is no URL to show, so the click does nothing.
                if (appSettings != null) {
                    Intent tncIntent = new Intent(UserDataActivity.this,GenericWebViewActivity.class);
                    tncIntent.putExtra(KeyConstant.WEBVIEW_TITLE, getResources().getString(R.string.terms_and_conditions));
                    String tncUrl = "";
                    // Chooses the English or Arabic terms URL by the selected language, and the
                    // web view activity receives it together with a localized title.
                    if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_EN)) {
                        tncUrl = appSettings.getTermsAndConditions();
                    } else {
                        tncUrl = appSettings.getTerms_and_conditions_ar();
                    }
                    tncIntent.putExtra(KeyConstant.WEBVIEW_URL, tncUrl);
                    startActivity(tncIntent);
                }
            }
        });



        privacyPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern as the terms link: nothing happens when settings are missing.
                if (appSettings != null) {
                    Intent pcIntent = new Intent(UserDataActivity.this,GenericWebViewActivity.class);
                    pcIntent.putExtra(KeyConstant.WEBVIEW_TITLE, getResources().getString(R.string.privacy_policy));
                    String pcUrl = "";
                    // Chooses the English or Arabic privacy URL by the same language test as the
                    // terms link.
                    if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_EN)) {
                        pcUrl = appSettings.getPrivacy_policy_en();
                    } else {
                        pcUrl = appSettings.getPrivacy_policy_ar();
                    }
                    pcIntent.putExtra(KeyConstant.WEBVIEW_URL, pcUrl);
                    startActivity(pcIntent);
                }
            }
        });
    }

    /**
     * Checks the fields in a fixed order and toasts only the first failure, returning true only
     * when all pass. For example, with a name filled and email "abc", the email pattern check
     * fails and its message is shown. The referral code is never checked, so it may be empty.
     */
    private boolean validateData() {
        String msg = "";

        if (TextUtils.isEmpty(nameInput.getText().toString())) {
            msg = getResources().getString(R.string.enter_name);
        } else if (TextUtils.isEmpty(emailInput.getText().toString())) {
            msg = getString(R.string.enter_email);
        } else if (!CommonUtil.validateEmailPattern(this,emailInput)) {
            msg = getResources().getString(R.string.invalid_email_pattern);
        } else if (TextUtils.isEmpty(dobInput.getText().toString())) {
            msg = getResources().getString(R.string.enter_dob);

        } else if (TextUtils.isEmpty(genderInput.getText().toString())) {
            msg = getResources().getString(R.string.enter_gender);
        } else if (TextUtils.isEmpty(nationalityInput.getText().toString())) {
            msg = getResources().getString(R.string.enter_nationality);
        } else {
            return true;
        }
        CommonUtil.makeToast(this,msg);
        return false;
    }

    /**
     * Compares against the localized male and female strings, so it works in either language and
     * always returns an English value. For example, the Arabic female string gives "Female", and
     * any other text, including an empty field, gives "Other".
     */
    public String getGender(String genderString) {
        String gender = "Other";
        if (getResources().getString(R.string.male).equals(genderString))
            gender = "Male";
        else if (getResources().getString(R.string.female).equals(genderString))
            gender = "Female";
        return gender;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call runs first so the base class can process the result before this method
        // routes it.
        super.onActivityResult(requestCode, resultCode, data);
        // Google results are told apart only by request code. All other non-null results go to the
        // Facebook callback manager.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInTask(task);
        } else if (data != null) {
            // A result with null data is dropped here, so the Facebook callback is not reached for
            // it.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Requests an ID token and the email address. The ID token is later sent as the Google token,
     * and the client is both stored in googleSignInClient and returned.
     */
    public GoogleSignInClient getGoogleSignInClient() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(Objects.requireNonNull(this), gso);
        return googleSignInClient;
    }

    private void handleSignInTask(Task<GoogleSignInAccount> task) {
        try {
            // getResult throws ApiException when sign-in fails or is cancelled. The catch below
            // logs the status code and shows the Google-specific error toast.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            // A missing account without an exception gets the generic failure toast instead.
            if (account != null) {
                String email = account.getEmail();
                String name = account.getDisplayName();
                String gmailId = account.getId();
                // The ID token exists only because getGoogleSignInClient asked for it with
                // requestIdToken.
                String gmailToken = account.getIdToken();
                String photoUrl = "";
                if (account.getPhotoUrl() != null)
                    photoUrl = account.getPhotoUrl().toString();

                Data data = new Data();
                data.setName(name);
                data.setAuthType(KeyConstant.REGISTRATION_GOOGLE_AUTH_TYPE);
                data.setEmail(email);
                data.setGoogleId(gmailId);
                // As in the Facebook route, aaid is read at this moment and may still hold its
                // initial value.
                data.setAaid(aaid);
                data.setIdfa("");
                data.setGoogleToken(gmailToken);
                if (userDataViewModel != null) {
                    userDataViewModel.postUserData(data, this);
                }
            } else {
                Toast.makeText(this,
                        getResources().getString(R.string.user_api_failed), Toast.LENGTH_LONG).show();
            }

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.d("signInResult", "signInResult:failed code=" + e.getStatusCode());
            Toast.makeText(this,
                    getResources().getString(R.string.social_media_detail_fetching_error_google), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Starts the Google sign-in screen. Its result comes back through onActivityResult under
     * RC_SIGN_IN.
     */
    private void signIn() {
        if (googleSignInClient != null) {
            Intent signInIntent = googleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    /**
     * Signs the Google client out. The completion listener is bound to this activity and does
     * nothing when the task finishes.
     */
    private void signOut() {
        if (googleSignInClient != null) {

            // Google sign out
            googleSignInClient.signOut().addOnCompleteListener(this,
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                        }
                    });
        }
    }

}
