/*
 * Names shared with DbFactory for the database file, its version, and the four tables with their
 * columns.
 */
package com.sellevia.hypnosisandroid.feature.db;

public class DbConstants {

    public static final String DATABASE_NAME = "hypnosis.db";
    /**
     * Raising this makes DbFactory.onUpgrade drop and recreate every table, losing all stored
     * rows.
     */
    public static final int DATABASE_VERSION = 1;

    // Tags of the offline data
    public static final String appSettings = "appSettings";
    public static final String loginModel = "loginModel";
    public static final String appRefferal = "appRefferal";

    // Offline data
    public static final String TABLE_OFFLINE_DATA = "offline_data";
    /**
     * tag_name is the primary key, so each tag holds one JSON string at a time.
     */
    public static final String COLUMN_TAG_NAME = "tag_name";
    public static final String COLUMN_JSON_STRING = "json_string";

    // Downloaded audio files
    public static final String TABLE_AUDIO = "audio_files";
    public static final String COLUMN_UNIQUE_ID = "unique_id";
    public static final String COLUMN_AUDIO_PATH = "audio_path";
    /**
     * Stored in an INTEGER column, since SQLite has no boolean type.
     */
    public static final String COLUMN_DOWNLOADED = "downloaded";

    // Notifications
    public static final String TABLE_NOTIFICATION = "notifications";
    public static final String COLUMN_NOTIFICATION_ID = "id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_MESSAGE = "message";
    public static final String COLUMN_DELETED_AT = "deleted_at";
    public static final String COLUMN_CREATED_AT = "created_at";
    public static final String COLUMN_UPDATED_AT = "updated_at";
    public static final String COLUMN_IS_READ = "is_read";

    // My mixes
    public static final String TABLE_MY_MIX = "my_mix";
    public static final String COLUMN_MIX_ID = "mix_id";
    /**
     * Both this and COLUMN_TITLE are "title", but they belong to different tables, so they do not
     * clash.
     */
    public static final String COLUMN_MIX_TITLE = "title";
    public static final String COLUMN_PRIMARY_VOICE = "primary_voice";
    public static final String COLUMN_BACKGROUND_VOICE = "background_voice";
}
