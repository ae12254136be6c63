/*
 * Splash screen that refreshes the app settings from the server and caches the result. It then
 * opens the main screen when a login is cached, or the user data screen otherwise. If the request
 * fails, it continues with the previously cached settings; with none cached, it shows a
 * no-internet toast and closes.
 */
package com.sellevia.hypnosisandroid.feature;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.model.RequestParams;
import com.sellevia.hypnosisandroid.feature.model.SettingsResponse;
import com.sellevia.hypnosisandroid.feature.repo.RepoType;
import com.sellevia.hypnosisandroid.feature.repo.Repository;
import com.sellevia.hypnosisandroid.feature.utils.CommonUtil;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RequestParams requestParams = new RequestParams();
        SettingsResponse cachedSettings = AppManager.getInstance().getSettingsResponseCache();
        // Sends the time of the cached settings, or an empty time when nothing is cached yet.
        requestParams.setTime(cachedSettings != null ? cachedSettings.getTime() : "");
        new Repository(new Repository.RepositoryResponse() {
            @Override
            public void onSuccess(Object object) {
                // The response is cached before navigating, so the next launch sends its time.
                AppManager.getInstance().setSettingsResponseCache((SettingsResponse) object);
                openNextScreen();
            }

            @Override
            public void onFailure(String error) {
                if (AppManager.getInstance().getSettingsResponseCache() != null) {
                    openNextScreen();
                } else {
                    CommonUtil.makeToast(SplashActivity.this, getString(R.string.no_internet));
                    finish();
                }
            }
        }, RepoType.API, "api/settings", requestParams).provideRepoResponse();
    }

    private void openNextScreen() {
        if (AppManager.getInstance().getLoginResponseCache() != null) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, UserDataActivity.class));
        }
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }
}
