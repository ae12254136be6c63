/*
 * Routes one request to a REST call chosen by a service key, then hands the result to a listener
 * supplied by the caller. The constructor stores the listener, the source type, the key and an
 * untyped payload. provideRepoResponse must be called afterwards to start the request. Only the
 * API type is dispatched, and each endpoint casts the payload to the type it needs. Results come
 * back through RestCallBack and go on to RepositoryResponse, as an Object on success or as a
 * message string on failure.
 */
package com.sellevia.hypnosisandroid.feature.repo;

import android.text.TextUtils;
import android.util.Log;

import com.sellevia.hypnosisandroid.feature.interfaces.RestCallBack;
import com.sellevia.hypnosisandroid.feature.model.AccessToken;
import com.sellevia.hypnosisandroid.feature.model.AppReferral;
import com.sellevia.hypnosisandroid.feature.model.Message;
import com.sellevia.hypnosisandroid.feature.model.NotificationResponse;
import com.sellevia.hypnosisandroid.feature.model.RequestParams;
import com.sellevia.hypnosisandroid.feature.model.Resource;
import com.sellevia.hypnosisandroid.feature.model.SettingsResponse;
import com.sellevia.hypnosisandroid.feature.model.loginmodel.Data;
import com.sellevia.hypnosisandroid.feature.model.loginmodel.LoginResponse;
import com.sellevia.hypnosisandroid.feature.rest.RestServiceFactory;

public class Repository {

    /**
     * Receives results. It may be null, in which case every response and error is dropped
     * silently.
     */
    private RepositoryResponse callback;
    private RepoType type;
    private String serviceName;
    protected RestServiceFactory restServiceFactory;
    /**
     * The payload type depends on serviceName: Data for registration, RequestParams for settings,
     * notifications, push token and referral, and String for subscription status. The access-token
     * call ignores it.
     */
    private Object object;

    public Repository(RepositoryResponse callback, RepoType type, String serviceName, Object object) {
        this.callback = callback;
        this.type = type;
        this.serviceName = serviceName;
        // Every Repository gets its factory from RestServiceFactory.getInstance() rather than
        // creating one.
        this.restServiceFactory = RestServiceFactory.getInstance();
        this.object = object;
    }

    /**
     * Does nothing when type is null or SQLITE, when serviceName is null or empty, or when the key
     * matches no case. Each call starts a new request, so calling it twice sends two.
     */
    public void provideRepoResponse() {
        if (type != null && !TextUtils.isEmpty(serviceName) && type == RepoType.API) {
            // Keys are compared by exact string equality, so a caller passing a slightly different
            // path gets no request and no callback.
            switch (serviceName) {
                //Call API
                case "api/registration":
                    postUserData();
                    break;
                case "api/settings":
                    getSettingsData();
                    break;
                case "api/notifications":
                    getNotificationList();
                    break;
                case "api/push/token":
                    sendPushToken();
                    break;
                case "api/referal":
                    getAppRefferal();
                    break;
                // The full URL template serves only as a lookup key here, and this class does not
                // fill in its placeholders.
                case "https://androidpublisher.googleapis.com/androidpublisher/v3/applications/{packageName}/purchases/subscriptions/{subscriptionId}/tokens/{token}":
                    getSubscriptionStatus();
                    break;
                case "https://accounts.google.com/o/oauth2/token":
                    getAccessToken();
                    break;
            }
        }
    }

    /**
     * The listener receives only the token string, not the AccessToken object. On failure the
     * trace is printed and the listener is not called.
     */
    private void getAccessToken() {
        if (restServiceFactory != null) {
            restServiceFactory.getAccessToken(new RestCallBack<AccessToken>() {
                @Override
                public void onSuccess(AccessToken response) {
                    String accessToken = response.getAccessToken();
                    if (callback != null) {
                        callback.onSuccess(accessToken);
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    error.printStackTrace();
                }
            });
        }
    }

    private void getSubscriptionStatus() {
        if (restServiceFactory != null) {
            // The payload must be a String, or the cast throws ClassCastException before any
            // request starts. The trailing false is passed to the factory unchanged.
            restServiceFactory.getSubscriptionStatus((String) object, new RestCallBack<Resource>() {
                @Override
                public void onSuccess(Resource resource) {
                    if (callback != null) {
                        callback.onSuccess(resource);
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    // As with the access token, a failure here is printed only and never reaches
                    // the listener.
                    error.printStackTrace();
                }
            }, false);
        }
    }

    private void postUserData() {
        if (restServiceFactory != null) {
            // The payload must be a Data instance. Any other type fails the cast before the
            // request is sent.
            restServiceFactory.postUserData((Data) object, new RestCallBack<LoginResponse>() {
                @Override
                public void onSuccess(LoginResponse response) {
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    // The log line is fixed text, and the error detail reaches the listener only
                    // through getMessage(), which can be null.
                    Log.e(TAG, "onFailure");
                    if (callback != null) {
                        callback.onFailure(error.getMessage());
                    }
                }
            });
        }
    }

    private void sendPushToken() {
        if (restServiceFactory != null) {
            // The listener gets the Message response object itself, with no unwrapping.
            restServiceFactory.sendPushToken((RequestParams) object, new RestCallBack<Message>() {
                @Override
                public void onSuccess(Message response) {
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    Log.e(TAG, "onFailure");
                    if (callback != null) {
                        callback.onFailure(error.getMessage());
                    }
                }
            });
        }
    }

    private void getAppRefferal() {
        if (restServiceFactory != null) {
            // The referral lookup is sent as a POST with the RequestParams payload, and the
            // AppReferral result is forwarded whole.
            restServiceFactory.postReferal((RequestParams) object, new RestCallBack<AppReferral>() {
                @Override
                public void onSuccess(AppReferral response) {
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    Log.e(TAG, "onFailure");
                    if (callback != null) {
                        callback.onFailure(error.getMessage());
                    }
                }
            });
        }
    }

    private void getSettingsData() {
        if (restServiceFactory != null) {
            // The settings request also takes RequestParams, and the whole SettingsResponse is
            // passed on.
            restServiceFactory.getSettingsResponse((RequestParams) object, new RestCallBack<SettingsResponse>() {
                @Override
                public void onSuccess(SettingsResponse response) {
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    Log.e(TAG, "onFailure");
                    if (callback != null) {
                        callback.onFailure(error.getMessage());
                    }
                }
            });
        }

    }

    private void getNotificationList() {

        if (restServiceFactory != null) {
            // The notification list follows the same pattern as settings: cast the payload,
            // forward the response, and relay the failure message.
            restServiceFactory.getNotificationResponse((RequestParams) object, new RestCallBack<NotificationResponse>() {
                @Override
                public void onSuccess(NotificationResponse response) {
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    Log.e(TAG, "onFailure");
                    if (callback != null) {
                        callback.onFailure(error.getMessage());
                    }
                }
            });

        }
    }

    /**
     * Instance fields are initialised before the constructor body runs, so TAG is set before any
     * callback can use it, even though it is declared last.
     */
    private final String TAG = Repository.class.getName();

    /**
     * Callers must cast onSuccess's Object to the type of the endpoint they asked for, such as
     * String for the access token or LoginResponse for registration.
     */
    public interface RepositoryResponse {
        void onSuccess(Object object);

        void onFailure(String error);
    }
}
