/*
 * Builds named analytics events with the Kochava tracker and sends each one at once. Every event
 * adds its own attributes and then the user id, gender and nationality read from CommonUtil at the
 * moment of the call, so they reflect whatever user state is current then. The tracker must first
 * be configured by initializeKochava, which AppClass calls at launch.
 */
package com.sellevia.hypnosisandroid.feature.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.kochava.base.Tracker;
import com.sellevia.hypnosisandroid.feature.model.Category;
import com.sellevia.hypnosisandroid.feature.model.Voice;
import com.sellevia.hypnosisandroid.feature.model.loginmodel.Data;
import com.sellevia.hypnosisandroid.feature.utils.CommonUtil;

public class EventTracker {

    /**
     * Carries the same attributes as the monthly and plain purchase events; only the event name
     * tells the subscription period apart.
     */
    public static void inAppPurchaseYearlySubscription(String status) {
        final Tracker.Event event = new Tracker.Event("In App Purchase - Yearly Subscription")
                .addCustom("Status", status)
                .addCustom("User Id", CommonUtil.getUserId())
                .addCustom("Gender", CommonUtil.getGender())
                .addCustom("Nationality", CommonUtil.getNationality());

        Tracker.sendEvent(event);
    }

    public static void inAppPurchaseMonthlySubscription(String status) {
        final Tracker.Event event = new Tracker.Event("In App Purchase - Monthly Subscription")
                .addCustom("Status", status)
                .addCustom("User Id", CommonUtil.getUserId())
                .addCustom("Gender", CommonUtil.getGender())
                .addCustom("Nationality", CommonUtil.getNationality());
        Tracker.sendEvent(event);
    }

    public static void inAppPurchase(String status) {
        final Tracker.Event event = new Tracker.Event("In App Purchase")
                .addCustom("Status", status)
                .addCustom("User Id", CommonUtil.getUserId())
                .addCustom("Gender", CommonUtil.getGender())
                .addCustom("Nationality", CommonUtil.getNationality());
        Tracker.sendEvent(event);
    }

    public static void restorePurchase(String status) {
        final Tracker.Event event = new Tracker.Event("Restore Purchase")
                .addCustom("Status", status)
                .addCustom("User Id", CommonUtil.getUserId())
                .addCustom("Gender", CommonUtil.getGender())
                .addCustom("Nationality", CommonUtil.getNationality());
        Tracker.sendEvent(event);
    }

    /**
     * The category ID is read from the voice and converted with String.valueOf, while the category
     * title comes from the caller.
     */
    public static void successfulVoiceDownload(Voice voice, String categoryTitle, String voiceType) {
        final Tracker.Event event = new Tracker.Event("Successful Voice Download")
                .addCustom("Voice Name", voice.getTitle())
                .addCustom("Voice Type", voiceType)
                .addCustom("Category Title", categoryTitle)
                .addCustom("Category ID", String.valueOf(voice.getCategoryId()))
                .addCustom("User Id", CommonUtil.getUserId())
                .addCustom("Gender", CommonUtil.getGender())
                .addCustom("Nationality", CommonUtil.getNationality());
        Tracker.sendEvent(event);
    }

    /**
     * Name and email come from the passed registration data; user id, gender and nationality come
     * from CommonUtil.
     */
    public static void register(Data data) {
        final Tracker.Event event = new Tracker.Event("Registration")
                .addCustom("Name", data.getName())
                .addCustom("Email", data.getEmail())
                .addCustom("User Id", CommonUtil.getUserId())
                .addCustom("Gender", CommonUtil.getGender())
                .addCustom("Nationality", CommonUtil.getNationality());
        // TextUtils.isEmpty treats null and an empty string alike, so the referral attribute is
        // added only for a non-empty code.
        if (!TextUtils.isEmpty(data.getReferralCode())) {
            Tracker.sendEvent(event.addCustom("Referral code", data.getReferralCode()));
        } else {
            Tracker.sendEvent(event);
        }
    }

    /**
     * The IDs are sent as ints through intValue, so a voice with a null id throws
     * NullPointerException before anything is sent. The category ID is taken from the therapy
     * voice, not the background one.
     */
    public static void reachedMixPlaybackTime(String categoryTitle, Voice backgroundVoice, Voice therapyVoice, String duration, String subscriptionStatus) {
        final Tracker.Event event = new Tracker.Event("Reached mix playback time")
                .addCustom("Therapy Music ID", therapyVoice.getId().intValue())
                .addCustom("Therapy Music Title", therapyVoice.getTitle())
                .addCustom("Background Music ID", backgroundVoice.getId().intValue())
                .addCustom("Background Music Title", backgroundVoice.getTitle())
                .addCustom("Category Title", categoryTitle)
                .addCustom("Category ID", String.valueOf(therapyVoice.getCategoryId()))
                .addCustom("User Id", CommonUtil.getUserId())
                .addCustom("Gender", CommonUtil.getGender())
                .addCustom("Duration", duration)
                .addCustom("Nationality", CommonUtil.getNationality())
                .addCustom("Subscription Status", subscriptionStatus);
        Tracker.sendEvent(event);
    }

    /**
     * Sends the same mix attributes as reachedMixPlaybackTime, without duration or subscription
     * status.
     */
    public static void playMusicMix(Voice therapyVoice, Voice backgroundVoice, String categoryTitle) {
        final Tracker.Event event = new Tracker.Event("Started Playing Mix")
                .addCustom("Therapy Music ID", therapyVoice.getId().intValue())
                .addCustom("Therapy Music Title", therapyVoice.getTitle())
                .addCustom("Background Music ID", backgroundVoice.getId().intValue())
                .addCustom("Background Music Title", backgroundVoice.getTitle())
                .addCustom("Category Title", categoryTitle)
                .addCustom("Category ID", String.valueOf(therapyVoice.getCategoryId()))
                .addCustom("User Id", CommonUtil.getUserId())
                .addCustom("Gender", CommonUtil.getGender())
                .addCustom("Nationality", CommonUtil.getNationality());
        Tracker.sendEvent(event);
    }

    public static void changeLanguage(String language) {
        final Tracker.Event event = new Tracker.Event("Change language")
                .addCustom("Language", language)
                .addCustom("User Id", CommonUtil.getUserId())
                .addCustom("Gender", CommonUtil.getGender())
                .addCustom("Nationality", CommonUtil.getNationality());
        Tracker.sendEvent(event);
    }

    public static void pageVisit(String pageName) {
        final Tracker.Event event = new Tracker.Event("Page Visit")
                .addCustom("Page Name", pageName)
                .addCustom("User Id", CommonUtil.getUserId())
                .addCustom("Gender", CommonUtil.getGender())
                .addCustom("Nationality", CommonUtil.getNationality());
        Tracker.sendEvent(event);
    }

    public static void categorySelection(Category category) {
        final Tracker.Event event = new Tracker.Event("Category Selection")
                .addCustom("Category ID", String.valueOf(category.getId()))
                .addCustom("Category Title", category.getTitle())
                .addCustom("User Id", CommonUtil.getUserId())
                .addCustom("Gender", CommonUtil.getGender())
                .addCustom("Nationality", CommonUtil.getNationality());
        Tracker.sendEvent(event);
    }

    public static void initializeKochava(Context context)
    {
        // Configures the tracker once with the context passed in; later sendEvent calls rely on
        // this configuration.
        Tracker.configure(new Tracker.Configuration(context)
                        .setAppGuid("YOUR_KOCHAVA_APP_GUID")
        );
    }

    public static void addUserClick(String userClick) {
        final Tracker.Event event = new Tracker.Event("User Click Action")
                .addCustom("User Click", userClick)
                .addCustom("User Id", CommonUtil.getUserId())
                .addCustom("Gender", CommonUtil.getGender())
                .addCustom("Nationality", CommonUtil.getNationality());
        Tracker.sendEvent(event);
    }
}
