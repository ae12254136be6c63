/*
 * Wraps the app's Retrofit calls. The nested RetrofitService interface declares the backend
 * endpoints plus an OAuth token endpoint and the Android Publisher subscription API. Each public
 * method builds a service from the inherited getRetrofit(), enqueues one call, and maps the
 * response onto RestCallBack.onSuccess or onFailure. Results arrive asynchronously and reach
 * callers only through that callback. Settings and referral calls fall back to values cached in
 * AppManager on HTTP 304, and the token and subscription calls read their credentials and purchase
 * data from AppManager as well.
 */
package com.sellevia.hypnosisandroid.feature.rest;

import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.sellevia.hypnosisandroid.feature.AppClass;
import com.sellevia.hypnosisandroid.feature.interfaces.RestCallBack;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.model.AccessToken;
import com.sellevia.hypnosisandroid.feature.model.AppReferral;
import com.sellevia.hypnosisandroid.feature.model.Message;
import com.sellevia.hypnosisandroid.feature.model.NotificationResponse;
import com.sellevia.hypnosisandroid.feature.model.PurchaseData;
import com.sellevia.hypnosisandroid.feature.model.RequestParams;
import com.sellevia.hypnosisandroid.feature.model.Resource;
import com.sellevia.hypnosisandroid.feature.model.SettingsResponse;
import com.sellevia.hypnosisandroid.feature.model.loginmodel.Data;
import com.sellevia.hypnosisandroid.feature.model.loginmodel.LoginResponse;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class RestServiceFactory extends BaseRestServices {

    /**
     * Created lazily on the first getInstance call and reused afterwards; the class keeps no other
     * state of its own.
     */
    private static RestServiceFactory sInstance;

    public static RestServiceFactory getInstance() {
        if (sInstance == null) {
            sInstance = new RestServiceFactory();
        }
        return sInstance;
    }

    //Provide RestAPI's Interface for Retrofit design
    public interface RetrofitService {
        @POST("api/registration")
        Call<LoginResponse> postUserData(@Body Data body);

        /**
         * FormUrlEncoded sends the fields as a form body, e.g. push_token=abc.
         */
        @FormUrlEncoded
        @POST("api/push/token")
        Call<Message> sendPushToken(@Field("push_token") String token);

        @FormUrlEncoded
        @POST("api/referal")
        Call<AppReferral> postReferal(@Field("user_id") String field);

        @FormUrlEncoded
        @POST("api/settings")
        Call<SettingsResponse> getSettingsResponse(@Field("time") String time);

        @FormUrlEncoded
        @POST("api/notifications")
        Call<NotificationResponse> getNotificationResponse(@Field("time") String time);

        @GET
        Call<Resource> getSubscriptionStatus(@HeaderMap Map<String, String> headers, @Url String url);

        @POST
        Call<Resource> cancelSubscription(@HeaderMap Map<String, String> headers, @Url String url);

        /**
         * The absolute URL overrides the base URL, so this call goes straight to the OAuth token
         * endpoint with the fields built by getParams.
         */
        @FormUrlEncoded
        @POST("https://accounts.google.com/o/oauth2/token")
        Call<AccessToken> getAccessToken(@FieldMap Map<String, String> params);
    }

    /**
     * Exchanges the cached refresh token for an access token. A 200 passes the parsed AccessToken
     * to onSuccess. Any other status only shows its message as a toast when it is non-empty, and
     * the callback is not called in that case. Network or parsing errors go to onFailure.
     */
    public void getAccessToken(RestCallBack callBack) {
        getRetrofit().create(RetrofitService.class).getAccessToken(getParams())
                .enqueue(new Callback<AccessToken>() {
                    @Override
                    public void onResponse(Call<AccessToken> call, Response<AccessToken> response) {
                        if (response.code() == 200) {
                            callBack.onSuccess(response.body());
                        } else if (!TextUtils.isEmpty(response.message())) {
                            Toast.makeText(AppClass.getContext(), response.message(), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<AccessToken> call, Throwable error) {
                        callBack.onFailure(error);
                    }
                });
    }

    /**
     * Builds the subscription URL from the most recent purchase saved in AppManager, parsed from
     * JSON into PurchaseData. For package "a.b", product "p" and token "t", the path ends in
     * applications/a.b/purchases/subscriptions/p/tokens/t. With isCancel, ":cancel" is appended
     * and the request is sent as a POST instead of a GET. Saved purchase details must exist,
     * because Gson returns null for null input and the getters below would then throw.
     */
    public void getSubscriptionStatus(String accessToken, RestCallBack callBack, boolean isCancel) {
        String purchaseDetails = AppManager.getInstance().getRecentlyPurchaseDetails();
        String subscriptionId, packageName, purchaseToken, customUrl, urlPattern;
        PurchaseData purchaseData = new Gson().fromJson(purchaseDetails, PurchaseData.class);

        packageName = purchaseData.getPackageName();
        //Subscriptionid
        subscriptionId = purchaseData.getProductId();
        //Subscription token
        purchaseToken = purchaseData.getPurchaseToken();
        urlPattern = "https://androidpublisher.googleapis.com/androidpublisher/v3/applications/{packageName}/purchases/subscriptions/{subscriptionId}/tokens/{token}";
        customUrl = urlPattern.replace("{packageName}", packageName)
                .replace("{subscriptionId}", subscriptionId)
                .replace("{token}", purchaseToken);

        if (isCancel) {
            customUrl = customUrl + ":cancel";
        }

        RetrofitService service = getRetrofit().create(RetrofitService.class);
        Call<Resource> call;
        if (isCancel) {
            call = service.cancelSubscription(getHeaderMap(accessToken), customUrl);
        } else {
            call = service.getSubscriptionStatus(getHeaderMap(accessToken), customUrl);
        }
        call.enqueue(new Callback<Resource>() {

            @Override
            public void onResponse(Call<Resource> call, Response<Resource> response) {
                // Inside the 2xx range, a 200 passes the parsed Resource and a 204, which has no
                // body, passes the Integer 204 itself. Other 2xx codes only show a toast.
                // Exceptions thrown in this block, including ones from the callback, are routed to
                // onFailure.
                try {
                    if (response.isSuccessful()) {
                        if (response.code() == 200) {
                            callBack.onSuccess(response.body());
                        } else if (response.code() == 204) {
                            callBack.onSuccess(response.code());
                        } else {
                            if (!TextUtils.isEmpty(response.message()))
                                Toast.makeText(AppClass.getContext(), response.message(), Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onFailure(e);
                }
            }

            @Override
            public void onFailure(Call<Resource> call, Throwable error) {
                callBack.onFailure(error);
            }
        });
    }

    public void postUserData(Data data, RestCallBack callback) {
        getRetrofit().create(RetrofitService.class).postUserData(data)
                .enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                        // A non-2xx response becomes onFailure carrying the raw HTTP status
                        // message; anything else passes the body to onSuccess, which may be null
                        // for an empty reply.
                        if (response != null && response.raw() != null &&
                                !response.isSuccessful()) {
                            callback.onFailure(new Throwable(response.raw().message()));
                        } else {
                            callback.onSuccess(response.body());
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable error) {
                        callback.onFailure(error);
                    }
                });
    }

    public void sendPushToken(RequestParams body, RestCallBack callback) {
        // Only the push token is read from RequestParams and sent as the push_token form field.
        getRetrofit().create(RetrofitService.class).sendPushToken(body.getPushToken())
                .enqueue(new Callback<Message>() {
                    @Override
                    public void onResponse(Call<Message> call, Response<Message> response) {
                        // Any non-2xx status fails with its status message; a 2xx response
                        // delivers the parsed Message.
                        if (response.isSuccessful()) {
                            callback.onSuccess(response.body());
                        } else {
                            callback.onFailure(new Throwable(response.message()));
                        }
                    }

                    @Override
                    public void onFailure(Call<Message> call, Throwable error) {
                        callback.onFailure(error);
                    }
                });
    }

    public void getSettingsResponse(RequestParams body, RestCallBack callback) {
        getRetrofit().create(RetrofitService.class).getSettingsResponse(body.getTime())
                .enqueue(new Callback<SettingsResponse>() {

                    @Override
                    public void onResponse(Call<SettingsResponse> call, Response<SettingsResponse> response) {
                        // This check must come first because 304 lies outside 2xx. Without it, a
                        // not-modified reply would fall into the failure branch instead of
                        // returning the settings cached in AppManager.
                        if (response.body() == null && response.code() == 304) {
                            callback.onSuccess(AppManager.getInstance().getSettingsResponseCache());
                        } else if (!response.isSuccessful()) {
                            callback.onFailure(new Throwable(response.message()));
                        } else {
                            callback.onSuccess(response.body());
                        }
                    }

                    @Override
                    public void onFailure(Call<SettingsResponse> call, Throwable error) {
                        callback.onFailure(error);
                    }
                });
    }

    public void getNotificationResponse(RequestParams body, RestCallBack callback) {
        getRetrofit().create(RetrofitService.class).getNotificationResponse(body.getTime())
                .enqueue(new Callback<NotificationResponse>() {

                    @Override
                    public void onResponse(Call<NotificationResponse> call, Response<NotificationResponse> response) {
                        // Same rule as postUserData: a non-2xx response fails with the raw status
                        // message, and any other response passes its body to onSuccess.
                        if (response != null && response.raw() != null &&
                                !response.isSuccessful()) {
                            callback.onFailure(new Throwable(response.raw().message()));
                        } else {
                            callback.onSuccess(response.body());
                        }
                    }

                    @Override
                    public void onFailure(Call<NotificationResponse> call, Throwable error) {
                        callback.onFailure(error);
                    }
                });
    }

    public void postReferal(RequestParams body, RestCallBack callback) {
        getRetrofit().create(RetrofitService.class).postReferal(body.getUserID())
                .enqueue(new Callback<AppReferral>() {
                    @Override
                    public void onResponse(Call<AppReferral> call, Response<AppReferral> response) {
                        // A bodiless 304 returns the cached referral. Every other response, even
                        // an error status, goes to onSuccess, and for non-2xx replies Retrofit
                        // leaves body() null.
                        if (response.body() == null && response.code() == 304) {
                            callback.onSuccess(AppManager.getInstance().getAppRefferalResponseCache());
                        } else {
                            callback.onSuccess(response.body());
                        }
                    }

                    @Override
                    public void onFailure(Call<AppReferral> call, Throwable error) {
                        callback.onFailure(error);
                    }
                });
    }

    /**
     * Collects the OAuth client values and refresh token from the cached SettingsResponse as the
     * form fields for getAccessToken. Settings must already be cached, because a null cache throws
     * on the first getter.
     */
    public Map<String, String> getParams() {
        SettingsResponse settingsResponse = AppManager.getInstance().getSettingsResponseCache();
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", settingsResponse.getGrantType());
        params.put("client_id", settingsResponse.getClientId());
        params.put("client_secret", settingsResponse.getClientSecret());
        params.put("refresh_token", settingsResponse.getRefreshedToken());
        return params;
    }

    /**
     * Produces a single header: token "xyz" gives Authorization: Bearer xyz.
     */
    public Map<String, String> getHeaderMap(String accessToken) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + accessToken);
        return header;
    }
}
