/*
 * Process-wide singleton that holds shared playback state and wraps two kinds of storage. Three
 * server responses are cached as Gson JSON strings in a local database, each under its own
 * DbConstants tag. Counters, purchase flags and date strings live in Preferences. Each cache
 * setter serializes its response and saves an OfflineData row, and the matching getter reads that
 * row back and deserializes it. isFreePeriodValid builds on the referral cache and convertdate.
 * The playback fields (two MediaPlayer references, selected voices, volumes, URIs and flags) are
 * plain in-memory values, so they last only as long as the process.
 */
package com.sellevia.hypnosisandroid.feature.manager;

import android.media.MediaPlayer;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellevia.hypnosisandroid.feature.AppClass;
import com.sellevia.hypnosisandroid.feature.db.DbConstants;
import com.sellevia.hypnosisandroid.feature.db.DbFactory;
import com.sellevia.hypnosisandroid.feature.model.AppReferral;
import com.sellevia.hypnosisandroid.feature.model.OfflineData;
import com.sellevia.hypnosisandroid.feature.model.SettingsResponse;
import com.sellevia.hypnosisandroid.feature.model.Voice;
import com.sellevia.hypnosisandroid.feature.model.loginmodel.LoginResponse;
import com.sellevia.hypnosisandroid.feature.utils.Preferences;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AppManager {

    /**
     * Created lazily by the first getInstance call and then reused, so every caller shares the
     * same playback state and download list.
     */
    private static AppManager ourInstance;
    String primaryUri;
    String backgroundUri;
    /**
     * Voices currently being downloaded. getDownLoadingList hands out this same list object, so
     * callers see and can change it directly.
     */
    List<Voice> downloadingVoices = new ArrayList<>();
    private boolean onceLoadedPlayerView = false;
    /**
     * Boxed flags that start as false rather than null until a setter replaces them.
     */
    private Boolean isPlaying = false;
    private Boolean isStopped = false;
    private boolean isPlayerPrepared = false;
    private MediaPlayer mpPrimary = null;
    private MediaPlayer mpSecondary = null;
    private Voice selectedPrimaryVoice = null;
    private Voice selectedBgVoice = null;
    /**
     * Both volumes stay 0 until the matching setter is called.
     */
    private float selectedBgVoiceVolume = 0;
    private float selectedPrimaryVoiceVolume = 0;

    private AppManager() {
    }

    public static AppManager getInstance() {
        if (ourInstance == null)
            ourInstance = new AppManager();
        return ourInstance;
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string into a Date. Any failure, including a null argument or
     * text in another pattern, is caught and gives null, which isFreePeriodValid treats as
     * invalid.
     */
    public Date convertdate(String orderDateString) {

        Date orderDate = null;
        try {
            SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            // Reads the fields as local wall-clock time in the device's default zone, not as UTC.
            dfDate.setTimeZone(TimeZone.getDefault());
            orderDate = dfDate.parse(orderDateString);
        } catch (Exception e) {
        }

        return orderDate;
    }

    /**
     * make response cache set
     */
    public void setAppRefferalResponseCache(AppReferral response) {
        // A null response is saved with a null JSON string, and getAppRefferalResponseCache reads
        // a null or empty string back as no cached value.
        String data = null;
        if (response != null)
            data = new Gson().toJson(response);
        OfflineData offlineData = new OfflineData(DbConstants.appRefferal, data);
        DbFactory.getInstance(AppClass.getContext()).saveSettingsData(offlineData);
    }


    public AppReferral getAppRefferalResponseCache() {
        // Returns null both when no row exists for the tag and when the row's JSON is null or
        // empty.
        OfflineData offlineData = DbFactory.getInstance(AppClass.getContext()).getOfflineDataByTag(DbConstants.appRefferal);
        if (offlineData != null) {
            if (offlineData.getJsonString() != null && !offlineData.getJsonString().isEmpty()) {
                // The anonymous TypeToken subclass supplies the target type that Gson deserializes
                // into.
                Type responseType = new TypeToken<AppReferral>() {
                }.getType();
                return new Gson().fromJson(offlineData.getJsonString(), responseType);
            }
            return null;
        }
        return null;
    }

    /**
     * make response cache set
     */
    public void setLoginResponseCache(LoginResponse response) {
        // Same save pattern as the referral cache, stored under the loginModel tag.
        String data = null;
        if (response != null)
            data = new Gson().toJson(response);
        OfflineData offlineData = new OfflineData(DbConstants.loginModel, data);
        DbFactory.getInstance(AppClass.getContext()).saveSettingsData(offlineData);
    }

    /**
     * make response cache get
     */
    public LoginResponse getLoginResponseCache() {
        // Mirrors getAppRefferalResponseCache for the loginModel tag, returning null on a missing
        // row or empty JSON.
        OfflineData offlineData = DbFactory.getInstance(AppClass.getContext()).getOfflineDataByTag(DbConstants.loginModel);
        if (offlineData != null) {
            if (offlineData.getJsonString() != null && !offlineData.getJsonString().isEmpty()) {
                Type responseType = new TypeToken<LoginResponse>() {
                }.getType();
                return new Gson().fromJson(offlineData.getJsonString(), responseType);
            }
            return null;
        }
        return null;
    }

    /**
     * make response cache set
     */
    public void setSettingsResponseCache(SettingsResponse response) {
        // Same save pattern, stored under the appSettings tag that getSettingsResponseCache reads.
        String data = null;
        if (response != null)
            data = new Gson().toJson(response);
        OfflineData offlineData = new OfflineData(DbConstants.appSettings, data);
        DbFactory.getInstance(AppClass.getContext()).saveSettingsData(offlineData);
    }

    public String getBackground_uri() {
        return backgroundUri;
    }

    public void setBackground_uri(String backgroundUri) {
        this.backgroundUri = backgroundUri;
    }

    /**
     * Formats the current moment as dd/MM/yyyy and parses it back, which drops the time of day.
     * The result is midnight at the start of today in the default zone. A parse failure yields
     * null.
     */
    public Date getCurrentDate() {
        SimpleDateFormat sdf = null;
        Date date1 = null;
        try {
            sdf = new SimpleDateFormat("dd/MM/yyyy");
            String date = sdf.format(new Date());
            date1 = sdf.parse(date);
        } catch (Exception e) {
        }
        return date1;
    }

    public SettingsResponse getSettingsResponseCache() {
        // Reads the appSettings row; a missing row or empty JSON gives null.
        OfflineData offlineData = DbFactory.getInstance(AppClass.getContext()).getOfflineDataByTag(DbConstants.appSettings);
        if (offlineData != null) {
            if (offlineData.getJsonString() != null && !offlineData.getJsonString().isEmpty()) {
                Type responseType = new TypeToken<SettingsResponse>() {
                }.getType();
                return new Gson().fromJson(offlineData.getJsonString(), responseType);
            }
            return null;
        }
        return null;
    }

    public List<Voice> getDownLoadingList() {
        return downloadingVoices;
    }

    public void addDownloadingVoice(Voice voice) {
        downloadingVoices.add(voice);
    }

    /**
     * Finds the voice by equals. An absent voice or an empty list leaves the list unchanged, and
     * only the first equal element is removed.
     */
    public void removeFromList(Voice voice) {
        if (downloadingVoices != null && downloadingVoices.size() > 0) {
            if (downloadingVoices.contains(voice)) {
                downloadingVoices.remove(voice);
            }
        }
    }

    public boolean isPlayerViewLoadedOnce() {
        return this.onceLoadedPlayerView;
    }

    public void setPlayerViewLoaded(boolean isLoaded) {
        this.onceLoadedPlayerView = isLoaded;

    }

    public Boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(Boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    /**
     * Increments a stored int only when the key already exists, so a count of 3 becomes 4. An
     * unset key is not created here.
     */
    public void updateViewCount(String key) {
        if (Preferences.has_value(key)) {
            int count = Preferences.get_int_value(key);
            count++;
            Preferences.remove_value(key);
            Preferences.set_value(key, count);
        }
    }

    /**
     * True only when all of these hold: a referral cache exists, its availability parses to 1, and
     * its expiry string is non-empty and parses. The current time must also not be past that
     * expiry. For example, with expiry at 18:00:00, a check at 18:00:00 passes and one at 18:00:01
     * fails.
     */
    public boolean isFreePeriodValid() {
        AppReferral settingsResponse = getAppRefferalResponseCache();

        boolean isValid = false;

        if (settingsResponse != null) {
            int freePeriodAvalable = Integer.parseInt(settingsResponse.getData().getFreePeriodAvailability());
            String freePeriodExpiryDate = settingsResponse.getData().getFreePeriodExpiryDate();

            if (!TextUtils.isEmpty(freePeriodExpiryDate)) {
                Date endDate = convertdate(freePeriodExpiryDate);

                if (endDate != null) {
                    if (freePeriodAvalable == 1) {
                        Date c = new Date();

                        // Uses !after rather than before, so the exact expiry instant still counts
                        // as valid.
                        isValid = !c.after(endDate);

                    }
                }
            }
        }
        return isValid;
    }

    /**
     * Returns 0 when the popup count has never been stored.
     */
    public int getSnackBarShowCount() {
        int currentpopupCount = 0;
        if (Preferences.has_value("POPUP_COUNT")) {
            currentpopupCount = Preferences.get_int_value("POPUP_COUNT");
        }
        return currentpopupCount;
    }

    /**
     * Set-once marker: stores 1 only the first time. Later calls leave an existing value as it is.
     */
    public void setSkipCount() {
        if (!Preferences.has_value("SKIP_COUNT")) {
            Preferences.set_value("SKIP_COUNT", 1);
        }
    }

    /**
     * Set-once like setSkipCount; getSnackBarShowCount reads this value back.
     */
    public void setSnackBarShowCount() {
        if (!Preferences.has_value("POPUP_COUNT")) {
            Preferences.set_value("POPUP_COUNT", 1);
        }
    }

    /**
     * A true value also sets isOncePurchased, and nothing here clears it. A later false resets
     * only paymentStatus, so isOncePurchased keeps recording any past purchase.
     */
    public void setPaymentStatus(boolean isPaymentDone) {
        Preferences.set_value("paymentStatus", isPaymentDone);
        if (isPaymentDone) {
            setIsOncePurchased(true);
        }
    }

    public void setIsOncePurchased(boolean value) {
        Preferences.set_value("isOncePurchased", value);
    }

    public boolean getPaymentStatus() {
        return Preferences.get_boolean_value("paymentStatus");
    }

    public boolean getIsOncePurchased() {
        return Preferences.get_boolean_value("isOncePurchased");
    }

    public void setExpiryTimeOfRecentPuchase(String expiryTimeOfRecentPuchase) {
        Preferences.set_value("ExpiryTimeOfRecentPuchase", expiryTimeOfRecentPuchase);
    }

    public String getExpiryTimeOfRecentPuchase() {
        return Preferences.get_string_value("ExpiryTimeOfRecentPuchase");
    }

    public void setRecentlyPurchaseDetails(String recentlyPurchaseDetails) {
        Preferences.set_value("RecentlyPurchaseDetails", recentlyPurchaseDetails);
    }

    public String getRecentlyPurchaseDetails() {
        return Preferences.get_string_value("RecentlyPurchaseDetails");
    }

    /**
     * The string must be in dd/MM/yyyy form for getSubscribePopupShownTime to parse it.
     */
    public void setSubscribePopupShownTime(String subscribePopupShownTime) {
        Preferences.set_value("subscribe_popup_shown_time", subscribePopupShownTime);
    }

    /**
     * Parses the stored string with the same dd/MM/yyyy pattern as getCurrentDate, so the two
     * results can be compared by day. A value that does not parse gives null.
     */
    public Date getSubscribePopupShownTime() {
        SimpleDateFormat sdf = null;
        Date date1 = null;
        String date = null;
        try {
            sdf = new SimpleDateFormat("dd/MM/yyyy");

            date = Preferences.get_string_value("subscribe_popup_shown_time");
            date1 = sdf.parse(date);
        } catch (Exception e) {
        }
        return date1;
    }

    public MediaPlayer getMpPrimary() {
        return mpPrimary;
    }

    public MediaPlayer getMpSecondary() {
        return mpSecondary;
    }

    /**
     * This class only stores the player references. It never creates, prepares or releases them.
     */
    public void setMpPrimary(MediaPlayer mp) {
        this.mpPrimary = mp;
    }

    public void setMpSecondary(MediaPlayer mp) {
        this.mpSecondary = mp;
    }

    public Voice getSelectedPrimaryVoice() {
        return selectedPrimaryVoice;
    }

    public void setSelectedPrimaryVoice(Voice selectedPrimaryVoice) {
        this.selectedPrimaryVoice = selectedPrimaryVoice;
    }

    public Voice getSelectedBgVoice() {
        return selectedBgVoice;
    }

    public void setSelectedBgVoice(Voice selectedBgVoice) {
        this.selectedBgVoice = selectedBgVoice;
    }

    public float getSelectedBgVoiceVolume() {
        return selectedBgVoiceVolume;
    }

    public void setSelectedBgVoiceVolume(float selectedBgVoiceVolume) {
        this.selectedBgVoiceVolume = selectedBgVoiceVolume;
    }

    public float getSelectedPrimaryVoiceVolume() {
        return selectedPrimaryVoiceVolume;
    }

    public void setSelectedPrimaryVoiceVolume(float selectedPrimaryVoiceVolume) {
        this.selectedPrimaryVoiceVolume = selectedPrimaryVoiceVolume;
    }

    public boolean isPlayerPrepared() {
        return isPlayerPrepared;
    }

    public void setPlayerPrepared(boolean playerPrepared) {
        isPlayerPrepared = playerPrepared;
    }

    public String getPrimary_uri() {
        return primaryUri;
    }

    public void setPrimary_uri(String primaryUri) {
        this.primaryUri = primaryUri;
    }

    public Boolean isStopped() {
        return isStopped;
    }

    public void setStopped(Boolean stopped) {
        isStopped = stopped;
    }

    /**
     * Stores the given long under purchaseTime; nothing in this class reads it back.
     */
    public void setPaymentMade(long time) {
        Preferences.set_value("purchaseTime", time);
    }

}
