/*
 * Fetches the app referral for the given request params and publishes it through a LiveData. Each
 * call builds a new Repository for the api/referal path and starts it with provideRepoResponse.
 */
package com.sellevia.hypnosisandroid.feature.model.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.sellevia.hypnosisandroid.feature.model.AppReferral;
import com.sellevia.hypnosisandroid.feature.model.RequestParams;
import com.sellevia.hypnosisandroid.feature.repo.RepoType;
import com.sellevia.hypnosisandroid.feature.repo.Repository;

public class AppReferalViewModel extends ViewModel {

    private static final String TAG = "AppReferalViewModel";
    /**
     * It is written with postValue, so the result may arrive on any thread and observers see only
     * the latest value.
     */
    private MutableLiveData<AppReferral> appReferralMutableLiveData = new MutableLiveData<>();

    public MutableLiveData<AppReferral> getAppReferralMutableLiveData() {
        return appReferralMutableLiveData;
    }

    public void getAppReferal(RequestParams requestParams) {
        new Repository(new Repository.RepositoryResponse() {
            @Override
            public void onSuccess(Object object) {
                // The cast assumes Repository hands back an AppReferral for this path; any other
                // type throws ClassCastException here.
                appReferralMutableLiveData.postValue((AppReferral) object);
            }

            @Override
            public void onFailure(String error) {
                // A failure is only logged, so observers get no update on error.
                Log.e(TAG, "getAppReferal: " + error);
            }
        }, RepoType.API, "api/referal", requestParams).provideRepoResponse();
    }
}
