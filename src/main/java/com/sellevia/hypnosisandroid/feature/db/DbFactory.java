/*
 * SQLite helper that keeps offline JSON by tag, downloaded-audio records, notifications and saved
 * mixes in four tables built by onCreate from DbConstants. Every save is an insert with conflict
 * replace on the table's primary key, so saving an existing key overwrites the row instead of
 * failing. Each reader opens a cursor, maps every row to a model object and closes the cursor
 * before returning. One instance is shared per application context through getInstance.
 */
package com.sellevia.hypnosisandroid.feature.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sellevia.hypnosisandroid.feature.model.AudioData;
import com.sellevia.hypnosisandroid.feature.model.MyMixData;
import com.sellevia.hypnosisandroid.feature.model.Notification;
import com.sellevia.hypnosisandroid.feature.model.OfflineData;

import java.util.ArrayList;
import java.util.List;

public class DbFactory extends SQLiteOpenHelper {

    private static DbFactory sInstance;
    /**
     * Always the application context, as getInstance passes it; getInstance also compares it to
     * decide whether to reuse this helper.
     */
    private final Context context;

    private DbFactory(Context context) {
        super(context, DbConstants.DATABASE_NAME, null, DbConstants.DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Synchronized so that two threads calling at once cannot both create a helper.
     */
    public static synchronized DbFactory getInstance(Context context) {
        // One helper for the application; a new application (a fresh start) opens its own
        if (sInstance == null || sInstance.context != context.getApplicationContext()) {
            sInstance = new DbFactory(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet; later schema changes reach existing
        // installs only through onUpgrade, after DATABASE_VERSION is raised.
        db.execSQL("CREATE TABLE " + DbConstants.TABLE_OFFLINE_DATA + " ("
                + DbConstants.COLUMN_TAG_NAME + " TEXT PRIMARY KEY, "
                + DbConstants.COLUMN_JSON_STRING + " TEXT)");
        db.execSQL("CREATE TABLE " + DbConstants.TABLE_AUDIO + " ("
                + DbConstants.COLUMN_UNIQUE_ID + " TEXT PRIMARY KEY, "
                + DbConstants.COLUMN_AUDIO_PATH + " TEXT, "
                + DbConstants.COLUMN_DOWNLOADED + " INTEGER)");
        db.execSQL("CREATE TABLE " + DbConstants.TABLE_NOTIFICATION + " ("
                + DbConstants.COLUMN_NOTIFICATION_ID + " INTEGER PRIMARY KEY, "
                + DbConstants.COLUMN_TITLE + " TEXT, "
                + DbConstants.COLUMN_MESSAGE + " TEXT, "
                + DbConstants.COLUMN_DELETED_AT + " TEXT, "
                + DbConstants.COLUMN_CREATED_AT + " TEXT, "
                + DbConstants.COLUMN_UPDATED_AT + " TEXT, "
                + DbConstants.COLUMN_IS_READ + " INTEGER)");
        db.execSQL("CREATE TABLE " + DbConstants.TABLE_MY_MIX + " ("
                + DbConstants.COLUMN_MIX_ID + " TEXT PRIMARY KEY, "
                + DbConstants.COLUMN_MIX_TITLE + " TEXT, "
                + DbConstants.COLUMN_PRIMARY_VOICE + " TEXT, "
                + DbConstants.COLUMN_BACKGROUND_VOICE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades do not migrate data: all four tables are dropped, losing offline data, audio
        // records, notifications and mixes, and then rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS " + DbConstants.TABLE_OFFLINE_DATA);
        db.execSQL("DROP TABLE IF EXISTS " + DbConstants.TABLE_AUDIO);
        db.execSQL("DROP TABLE IF EXISTS " + DbConstants.TABLE_NOTIFICATION);
        db.execSQL("DROP TABLE IF EXISTS " + DbConstants.TABLE_MY_MIX);
        onCreate(db);
    }

    /**
     * Save offline json, replacing the one kept under the same tag
     */
    public void saveSettingsData(OfflineData offlineData) {
        ContentValues values = new ContentValues();
        values.put(DbConstants.COLUMN_TAG_NAME, offlineData.getTagName());
        values.put(DbConstants.COLUMN_JSON_STRING, offlineData.getJsonString());
        // CONFLICT_REPLACE deletes the row with the same tag and inserts the new one.
        getWritableDatabase().insertWithOnConflict(DbConstants.TABLE_OFFLINE_DATA, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public OfflineData getOfflineDataByTag(String tagName) {
        OfflineData offlineData = null;
        Cursor cursor = getReadableDatabase().query(DbConstants.TABLE_OFFLINE_DATA, null,
                DbConstants.COLUMN_TAG_NAME + " = ?", new String[]{tagName}, null, null, null);
        // Returns null when no row matches; since the tag is the primary key, at most one row
        // exists.
        if (cursor.moveToFirst()) {
            offlineData = new OfflineData(
                    cursor.getString(cursor.getColumnIndexOrThrow(DbConstants.COLUMN_TAG_NAME)),
                    cursor.getString(cursor.getColumnIndexOrThrow(DbConstants.COLUMN_JSON_STRING)));
        }
        cursor.close();
        return offlineData;
    }

    public void saveAudioFile(AudioData audioData) {
        ContentValues values = new ContentValues();
        // unique_id is the primary key, so saving the same audio again replaces its path and
        // downloaded flag.
        values.put(DbConstants.COLUMN_UNIQUE_ID, audioData.getUniqueId());
        values.put(DbConstants.COLUMN_AUDIO_PATH, audioData.getAudioPath());
        values.put(DbConstants.COLUMN_DOWNLOADED, audioData.isDownloaded());
        getWritableDatabase().insertWithOnConflict(DbConstants.TABLE_AUDIO, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Save a notification, replacing the one with the same id
     */
    public void saveNotificationData(Notification notification) {
        ContentValues values = new ContentValues();
        values.put(DbConstants.COLUMN_NOTIFICATION_ID, notification.getId());
        values.put(DbConstants.COLUMN_TITLE, notification.getTitle());
        values.put(DbConstants.COLUMN_MESSAGE, notification.getMessage());
        values.put(DbConstants.COLUMN_DELETED_AT, notification.getDeletedAt());
        values.put(DbConstants.COLUMN_CREATED_AT, notification.getCreatedAt());
        values.put(DbConstants.COLUMN_UPDATED_AT, notification.getUpdatedAt());
        // The read flag is stored as 1 or 0 and turned back into a boolean by getAllNotifications.
        values.put(DbConstants.COLUMN_IS_READ, notification.isRead() ? 1 : 0);
        getWritableDatabase().insertWithOnConflict(DbConstants.TABLE_NOTIFICATION, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<Notification> getAllNotifications() {
        List<Notification> notifications = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(DbConstants.TABLE_NOTIFICATION, null,
                null, null, null, null, DbConstants.COLUMN_UPDATED_AT + " DESC");
        while (cursor.moveToNext()) {
            notifications.add(new Notification(
                    cursor.getInt(cursor.getColumnIndexOrThrow(DbConstants.COLUMN_NOTIFICATION_ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow(DbConstants.COLUMN_TITLE)),
                    cursor.getString(cursor.getColumnIndexOrThrow(DbConstants.COLUMN_MESSAGE)),
                    cursor.getString(cursor.getColumnIndexOrThrow(DbConstants.COLUMN_DELETED_AT)),
                    cursor.getString(cursor.getColumnIndexOrThrow(DbConstants.COLUMN_CREATED_AT)),
                    cursor.getString(cursor.getColumnIndexOrThrow(DbConstants.COLUMN_UPDATED_AT)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(DbConstants.COLUMN_IS_READ)) == 1));
        }
        cursor.close();
        return notifications;
    }

    /**
     * Mark every notification as read
     */
    public void updateRead() {
        ContentValues values = new ContentValues();
        values.put(DbConstants.COLUMN_IS_READ, 1);
        // With no where clause, every row is updated.
        getWritableDatabase().update(DbConstants.TABLE_NOTIFICATION, values, null, null);
    }

    public boolean isUnreadNotificationPresent() {
        // Counts rows with is_read 0 without loading them; the result is true when at least one
        // such row exists.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), DbConstants.TABLE_NOTIFICATION,
                DbConstants.COLUMN_IS_READ + " = 0") > 0;
    }

    public void saveMyMixData(MyMixData myMixData) {
        ContentValues values = new ContentValues();
        // The id goes into the TEXT primary key, so saving a mix with the same id replaces the
        // earlier one.
        values.put(DbConstants.COLUMN_MIX_ID, myMixData.getId());
        values.put(DbConstants.COLUMN_MIX_TITLE, myMixData.getTitle());
        values.put(DbConstants.COLUMN_PRIMARY_VOICE, myMixData.getPrimaryVoice());
        values.put(DbConstants.COLUMN_BACKGROUND_VOICE, myMixData.getBackgroundVoice());
        getWritableDatabase().insertWithOnConflict(DbConstants.TABLE_MY_MIX, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<MyMixData> getAllMyMixes() {
        List<MyMixData> myMixes = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(DbConstants.TABLE_MY_MIX, null,
                null, null, null, null, "rowid");
        while (cursor.moveToNext()) {
            myMixes.add(new MyMixData(
                    cursor.getString(cursor.getColumnIndexOrThrow(DbConstants.COLUMN_MIX_ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow(DbConstants.COLUMN_MIX_TITLE)),
                    cursor.getString(cursor.getColumnIndexOrThrow(DbConstants.COLUMN_PRIMARY_VOICE)),
                    cursor.getString(cursor.getColumnIndexOrThrow(DbConstants.COLUMN_BACKGROUND_VOICE))));
        }
        cursor.close();
        return myMixes;
    }

    public void deleteMix(String mixId) {
        // Deleting an id that does not exist affects no rows and raises no error.
        getWritableDatabase().delete(DbConstants.TABLE_MY_MIX, DbConstants.COLUMN_MIX_ID + " = ?",
                new String[]{mixId});
    }

    public boolean isMixAlreadySaved(String mixId) {
        // Counts matching rows; because mix_id is the primary key, the count is 0 or 1.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), DbConstants.TABLE_MY_MIX,
                DbConstants.COLUMN_MIX_ID + " = ?", new String[]{mixId}) > 0;
    }
}
