/*
 * Runs two requests, each through a fresh Repository as an API call. One asks for an access token
 * and posts the resulting string. The other asks for a subscription's status and posts a Resource.
 * Each result has its own LiveData, and failures on both paths are only logged.
 */
package com.sellevia.hypnosisandroid.feature.model.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.sellevia.hypnosisandroid.feature.model.Resource;
import com.sellevia.hypnosisandroid.feature.repo.RepoType;
import com.sellevia.hypnosisandroid.feature.repo.Repository;

public class HomeViewModel extends ViewModel {

    private static final String TAG = "HomeViewModel";
    private static final String ACCESS_TOKEN_SERVICE = "https://accounts.google.com/o/oauth2/token";
    /**
     * The braced segments are placeholders; this class never fills them, it passes the template
     * and the token to Repository as they are.
     */
    private static final String SUBSCRIPTION_STATUS_SERVICE = "https://androidpublisher.googleapis.com/androidpublisher/v3/applications/{packageName}/purchases/subscriptions/{subscriptionId}/tokens/{token}";

    private MutableLiveData<String> stringMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<Resource> subscriptionStatusMutableLiveData = new MutableLiveData<>();

    public MutableLiveData<String> getStringMutableLiveData() {
        return stringMutableLiveData;
    }

    public MutableLiveData<Resource> getSubscriptionStatusMutableLiveData() {
        return subscriptionStatusMutableLiveData;
    }

    public void getAccessToken() {
        new Repository(new Repository.RepositoryResponse() {
            @Override
            public void onSuccess(Object object) {
                stringMutableLiveData.postValue((String) object);
            }

            @Override
            public void onFailure(String error) {
                Log.e(TAG, "getAccessToken: " + error);
            }
        }, RepoType.API, ACCESS_TOKEN_SERVICE, null).provideRepoResponse();
    }

    /**
     * The token is passed to Repository as the request data, and the returned object is cast to
     * Resource.
     */
    public void getSubscriptionStatus(String token) {
        new Repository(new Repository.RepositoryResponse() {
            @Override
            public void onSuccess(Object object) {
                // postValue lets the callback run off the main thread; a quick second result can
                // replace the first before observers see it.
                subscriptionStatusMutableLiveData.postValue((Resource) object);
            }

            @Override
            public void onFailure(String error) {
                Log.e(TAG, "getSubscriptionStatus: " + error);
            }
        }, RepoType.API, SUBSCRIPTION_STATUS_SERVICE, token).provideRepoResponse();
    }
}
