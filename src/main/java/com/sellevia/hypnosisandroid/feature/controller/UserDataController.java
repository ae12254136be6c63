/*
 * Sends registration data to the api/registration endpoint through Repository and reports the
 * outcome to the Update callback given at construction.
 */
package com.sellevia.hypnosisandroid.feature.controller;

import com.sellevia.hypnosisandroid.feature.model.loginmodel.Data;
import com.sellevia.hypnosisandroid.feature.model.loginmodel.LoginResponse;
import com.sellevia.hypnosisandroid.feature.repo.RepoType;
import com.sellevia.hypnosisandroid.feature.repo.Repository;

public class UserDataController {

    private Update update;

    public UserDataController(Update update) {
        this.update = update;
    }

    public void postUserData(Data data) {
        new Repository(new Repository.RepositoryResponse() {
            @Override
            public void onSuccess(Object object) {
                // The success object is cast to LoginResponse; any other type throws
                // ClassCastException.
                update.onSuccess((LoginResponse) object);
            }

            @Override
            public void onFailure(String error) {
                // The error text is wrapped in a Throwable, so callers receive a single failure
                // type.
                update.onFailure(new Throwable(error));
            }
        }, RepoType.API, "api/registration", data).provideRepoResponse();
    }

    public interface Update {
        void onSuccess(LoginResponse loginResponse);

        void onFailure(Throwable throwable);
    }
}
