/*
 * Downloads one audio file for a Voice on a background thread, saves it under the app's private
 * files directory and reports progress through a low-importance notification. The constructor
 * registers the voice with AppManager as downloading; onPreExecute builds the notification,
 * doInBackground streams the response to disk while publishing percentages, onProgressUpdate
 * refreshes the notification, and onPostExecute compares the saved size with the advertised length
 * before calling the listener and cancelling the notification. execute must receive the URL first
 * and the file name second.
 */
package com.sellevia.hypnosisandroid.feature.component.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.model.Voice;
import com.sellevia.hypnosisandroid.feature.utils.KeyConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class DownloadFile extends AsyncTask<String, Integer, Voice> {

    /**
     * Read buffer of 1024 * 1024 = 1048576 bytes.
     */
    private static final int MEGABYTE = 1024 * 1024;

    @SuppressLint("StaticFieldLeak")
    private Activity mContext;
    /**
     * Set in doInBackground and reused in onPostExecute to rebuild the path.
     */
    private String fileName = "";
    private OnTaskCompleted listener;
    private Voice selectedVoice;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager mNotifyManager;

    /**
     * Replaced with a random id per download so that concurrent downloads normally get separate
     * notifications.
     */
    int notificationId = 1;
    int progressBase = 1;
    String channelId = "Hypnosis";
    CharSequence notificationTitle;
    int channelImportance;
    /**
     * Stays 0 until the response arrives; -1 when the server sends no length, which onPostExecute
     * accepts as success.
     */
    int contentLength = 0;

    public interface OnTaskCompleted {
        void onTaskCompleted(Voice selectedVoice, String downloadedFilePath);

        void onTaskFailed(Voice selectedVoice, String downloadedFilePath);
    }

    public DownloadFile(OnTaskCompleted listener, Activity context, Voice voice) {
        this.listener = listener;
        this.mContext = context;
        this.selectedVoice = voice;
        // The voice is registered as downloading at construction, before the task executes.
        AppManager.getInstance().addDownloadingVoice(voice);
    }

    private void setDownloadNotification() {
        notificationId = new Random().nextInt();
        mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationTitle = mContext.getResources().getString(R.string.app_name);

        // Notification channels exist only from Android O; creating a channel with an id that
        // already exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelImportance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, notificationTitle, channelImportance);
            mNotifyManager.createNotificationChannel(channel);
        }
        {
            // The builder is created on every API level; older levels do not use the channel id.
            notificationBuilder = new NotificationCompat.Builder(mContext, channelId);
            notificationBuilder.setContentTitle(mContext.getString(R.string.audio_track) + " " + selectedVoice.getTitle())
                    .setContentText(mContext.getString(R.string.downloading))
                    .setSmallIcon(R.drawable.ic_notify)
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getApplicationContext().getResources(), R.mipmap.ic_launcher))
                    .setProgress(100, 0, false);
            mNotifyManager.notify(notificationId, notificationBuilder.build());
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so the builder and manager exist before any
        // progress update.
        setDownloadNotification();
    }

    @Override
    protected Voice doInBackground(String... params) {
        // Precondition: params[0] is the URL and params[1] the target file name.
        String fileUrl = params[0];
        fileName = params[1];
        try {
            final String directoryPath = mContext.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + KeyConstant.AUDIO_LOCATION;
            File rootDirectory = new File(directoryPath);
            if (!rootDirectory.exists()) {
                // mkdirs also creates any missing parent folders.
                rootDirectory.mkdirs();
            }
            File file = new File(rootDirectory, fileName);
            URL url = new URL(fileUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // Handle response code
            if (connection.getResponseCode() != 200) {
                // A non-200 status returns null, which onPostExecute reports as a failure; any
                // earlier copy of the file is left in place.
                Log.d("DOWNLOAD ERROR", "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                return null;
            }
            // A previous copy is deleted only after a 200 response, so it is replaced with fresh
            // content.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            // Handle input stream to obtain content
            try (InputStream inputStream = connection.getInputStream();
                 FileOutputStream outputStream = new FileOutputStream(file)) {
                int totalBytesRead = 0;
                // -1 when the server omits Content-Length, in which case no progress is published
                // until the final 100.
                contentLength = connection.getContentLength();

                byte[] data = new byte[MEGABYTE];
                int count;
                while ((count = inputStream.read(data)) > 0) {
                    totalBytesRead += count;
                    outputStream.write(data, 0, count);
                    // Percent is rounded up: e.g. 1048576 bytes read of a 3000000-byte file gives
                    // 34.95, shown as 35.
                    if (contentLength > 0)
                        publishProgress((int) Math.ceil((float) totalBytesRead / contentLength * 100));
                }
            }
            // Makes the bar reach 100 even when no length was advertised.
            publishProgress(100);
        } catch (IOException e) {
            // Any I/O failure, including a failed connection, returns null, so the listener gets
            // onTaskFailed.
            Log.e("ERROR", e.toString());
            return null;
        }
        // A non-null result only signals success; onPostExecute reads nothing from it.
        return new Voice();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Runs on the UI thread with the value passed to publishProgress.
        notificationBuilder.setProgress(100, progress[0], false);
        mNotifyManager.notify(notificationId, notificationBuilder.build());
    }

    @Override
    protected void onPostExecute(Voice result) {
        super.onPostExecute(result);
        String filePath = "";
        if (result != null) {
            // Rebuilds the same path that doInBackground wrote to.
            filePath = mContext.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + KeyConstant.AUDIO_LOCATION + "/" + fileName;
            File file = new File(filePath);
            // Converts the byte count to int for comparison with contentLength.
            int downloadedFileLength = Integer.parseInt(String.valueOf(file.length()));
            // Success needs either no advertised length or an exact size match; e.g. 5000000
            // advertised and 4200000 on disk goes to onTaskFailed.
            if (contentLength == -1 || contentLength == downloadedFileLength) {
                notificationBuilder.setContentText(mContext.getString(R.string.download_complete));
                // The listener receives the file name, not the full path.
                listener.onTaskCompleted(selectedVoice, fileName);
            } else {
                notificationBuilder.setContentText(mContext.getString(R.string.download_failed));
                listener.onTaskFailed(selectedVoice, fileName);
            }
        } else {
            notificationBuilder.setContentText(mContext.getString(R.string.download_failed));
            listener.onTaskFailed(selectedVoice, fileName);
        }
        // A max of 0 removes the progress bar before the final text is posted.
        notificationBuilder.setProgress(0, 0, false);
        mNotifyManager.notify(notificationId, notificationBuilder.build());
        // The final notification is cancelled right after it is posted, so the completion text is
        // shown at most briefly.
        mNotifyManager.cancel(notificationId);
    }
}
