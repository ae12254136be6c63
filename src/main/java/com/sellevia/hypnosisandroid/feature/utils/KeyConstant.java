package com.sellevia.hypnosisandroid.feature.utils;

public class KeyConstant {

    // Language names as the settings list them (Language.getLanguageName())
    public static final String LANGUAGE_EN = "English";
    public static final String LANGUAGE_AR = "Arabic";

    // Locale codes
    public static final String SYSTEM_LANGUAGE_EN = "en";
    public static final String SYSTEM_LANGUAGE_AR = "ar";

    public static final String REGISTRATION_NORMAL_AUTH_TYPE = "normal";
    public static final String REGISTRATION_FB_AUTH_TYPE = "facebook";
    public static final String REGISTRATION_GOOGLE_AUTH_TYPE = "google";

    public static final String PRIMARY_VOICETYPE = "primary";
    public static final String SECONDARY_VOICETYPE = "secondary";

    // Folder under the app's files directory holding the downloaded audio
    public static final String AUDIO_LOCATION = "audio";

    // Broadcast actions
    public static final String PUSH_NOTIFICATION = "com.sellevia.hypnosis.PUSH_NOTIFICATION";
    public static final String DOWNLOAD_NOTIFICATION = "com.sellevia.hypnosis.DOWNLOAD_NOTIFICATION";

    public static final String FROM_NOTIFICATION = "fromNotification";

    // Push payload: the "custom" JSON holds the additional data under "a"
    public static final String ONE_SIGNAL_DATA_KEY = "custom";
    public static final String NOTIFICATION_TITLE = "title";
    public static final String NOTIFICATION_MESSAGE = "message";

    public static final String WEBVIEW_TITLE = "webviewTitle";
    public static final String WEBVIEW_URL = "webviewUrl";
    public static final String WEBVIEW_PAGE_NAME = "webviewPageName";

    public static final String TERMS_CONDITIONS_URL = "termsConditionsUrl";
    public static final String PRIVACY_POLICY_URL = "privacyPolicyUrl";

    // Subscription product ids
    public static final String SELLEVIA_MONTHLY = "sellevia_monthly";
    public static final String SELLEVIA_ANNUAL = "sellevia_annual";

    // Image value that marks the silent background voice
    public static final String DEFAULT_SILENT_BG_VOICE_IMAGE_URL = "silent_bg_voice";
}
