/*
 * Loads notifications for the given request params through a new Repository on the
 * api/notifications path. A success posts the NotificationResponse, and a failure posts the error
 * text. Unlike the other view models here, it exposes errors to observers instead of only logging
 * them.
 */
package com.sellevia.hypnosisandroid.feature.model.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.sellevia.hypnosisandroid.feature.model.NotificationResponse;
import com.sellevia.hypnosisandroid.feature.model.RequestParams;
import com.sellevia.hypnosisandroid.feature.repo.RepoType;
import com.sellevia.hypnosisandroid.feature.repo.Repository;

public class NotificationViewModel extends ViewModel {

    private MutableLiveData<NotificationResponse> notificationResponseMutableLiveData = new MutableLiveData<>();
    /**
     * This is a public field rather than a getter, and it holds the latest error string from
     * onFailure.
     */
    public MutableLiveData<String> notificationResponseError = new MutableLiveData<>();

    public MutableLiveData<NotificationResponse> getNotificationResponseMutableLiveData() {
        return notificationResponseMutableLiveData;
    }

    public void getNotifications(RequestParams requestParams) {
        new Repository(new Repository.RepositoryResponse() {
            @Override
            public void onSuccess(Object object) {
                // The cast assumes the repository delivers a NotificationResponse for this path.
                notificationResponseMutableLiveData.postValue((NotificationResponse) object);
            }

            @Override
            public void onFailure(String error) {
                notificationResponseError.postValue(error);
            }
        }, RepoType.API, "api/notifications", requestParams).provideRepoResponse();
    }
}
