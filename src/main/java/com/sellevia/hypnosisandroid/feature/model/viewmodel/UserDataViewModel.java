/*
 * Holds the profile form's chosen birth date, gender and nationality as LiveData, filled from
 * dialogs it shows. It also submits user data through UserDataController and publishes the
 * resulting LoginResponse. One Calendar is kept across calls, so the date picker reopens on the
 * last chosen date.
 */
package com.sellevia.hypnosisandroid.feature.model.viewmodel;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.AppClass;
import com.sellevia.hypnosisandroid.feature.controller.UserDataController;
import com.sellevia.hypnosisandroid.feature.model.Nationality;
import com.sellevia.hypnosisandroid.feature.model.loginmodel.Data;
import com.sellevia.hypnosisandroid.feature.model.loginmodel.LoginResponse;
import com.sellevia.hypnosisandroid.feature.utils.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class UserDataViewModel extends ViewModel {

    private MutableLiveData<String> dateOfBirth = new MutableLiveData<>();
    private MutableLiveData<String> gender = new MutableLiveData<>();
    private MutableLiveData<Nationality> nationality = new MutableLiveData<>();
    /**
     * Shared by showDatePicker and the date listener; it starts at the current date and time.
     */
    private Calendar myCalendar = Calendar.getInstance();

    public UserDataViewModel() {
    }

    public MutableLiveData<Nationality> getNationality() {
        return nationality;
    }

    public MutableLiveData<String> getGender() {
        return gender;
    }

    public MutableLiveData<String> getDateOfBirth() {
        return dateOfBirth;
    }

    /**
     * Replaces the LiveData object itself, so observers attached to the previous instance see no
     * later nationality picks.
     */
    public void setNationality(MutableLiveData<Nationality> nationality) {
        this.nationality = nationality;
    }

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // DatePicker months and Calendar.MONTH are both zero-based, so the month passes
            // through unchanged.
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            String myFormat = AppClass.getContext().getString(R.string.generalDateFormat);
            // The pattern comes from a string resource and is formatted with Locale.US, so the
            // output does not follow the device language.
            SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
            handlePickerDateSet(sdf.format(myCalendar.getTime()));
        }
    };

    private void handlePickerDateSet(String date) {
        dateOfBirth.postValue(date);
    }

    private void postGenderValue(String genderStr) {
        gender.postValue(genderStr);
    }

    private void postNationalityValue(Nationality nationality) {
        this.nationality.postValue(nationality);
    }

    public void showDatePicker(Context context) {
        DatePickerDialog datePickerDialog = CommonUtil.getDatePicker(context, myCalendar, dateSetListener);
        // Caps the picker at the current moment, so no future birth date can be chosen.
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        datePickerDialog.show();
    }

    public void showGenderDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.select_gender));
        final String[] gendersItems = context.getResources().getStringArray(R.array.gender_items);
        builder.setItems(gendersItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only indices 0 to 2 post a value; a fourth entry in gender_items would be shown
                // but select nothing.
                switch (which) {
                    case 0:
                        postGenderValue(gendersItems[0]);
                        break;
                    case 1:
                        postGenderValue(gendersItems[1]);
                        break;
                    case 2:
                        postGenderValue(gendersItems[2]);
                        break;
                }
            }
        });
        builder.create().show();
    }

    String[] nationalityNames = null;

    /**
     * A null or empty list returns without showing a dialog.
     */
    public void showNationalityDialog(Context context, final List<Nationality> nationalities, final boolean isEnglish) {
        if (nationalities == null) return;
        if (nationalities.size() == 0) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.select_nationality));
        // Rebuilt on each call in list order, so the tapped index maps straight back to
        // nationalities.get(item); isEnglish picks the English or Arabic name.
        nationalityNames = new String[nationalities.size()];
        for (int i = 0; i < nationalities.size(); i++) {
            if (isEnglish)
                nationalityNames[i] = nationalities.get(i).getNationalityEn();
            else
                nationalityNames[i] = nationalities.get(i).getNationalityAr();
        }
        builder.setItems(nationalityNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                postNationalityValue(nationalities.get(item));
            }
        });

        builder.create().show();
    }

    private MutableLiveData<LoginResponse> loginResponseMutableLiveData = new MutableLiveData<>();

    public MutableLiveData<LoginResponse> getloginResponseMutableLiveData() {
        return loginResponseMutableLiveData;
    }

    private void handleLoginResponse(LoginResponse response, Data data) {
        // Copies the referral code from the submitted Data into the response's data before
        // posting; a null response, or one without data, is posted unchanged.
        if (response != null && response.getData() != null) response.getData().setReferralCode(data.getReferralCode());
        loginResponseMutableLiveData.postValue(response);
    }

    public void postUserData(final Data data, final Context context) {
        // The progress dialog shown here is dismissed in both the success and the failure
        // callback.
        CommonUtil.showProgressDialog(context);
        new UserDataController(new UserDataController.Update() {
            @Override
            public void onSuccess(LoginResponse loginResponse) {
                handleLoginResponse(loginResponse, data);
                CommonUtil.dismissDialog();
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Failure is signalled to observers as a null LoginResponse.
                loginResponseMutableLiveData.postValue(null);
                CommonUtil.dismissDialog();
            }
        }).postUserData(data);
    }
}
