/*
 * Streams a URL's body into a given file on the calling thread and returns null on success or an
 * error message otherwise, so callers test the result for null rather than catching exceptions.
 */
package com.sellevia.hypnosisandroid.feature.component.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
    private static final int MEGABYTE = 1024 * 1024;

    public static String downloadFile(String fileUrl, File outputFile) {
        try {
            URL url = new URL(fileUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();

            // Handle response code
            if (urlConnection.getResponseCode() != 200) {
                // A non-200 response returns this message before the output file is opened, so the
                // file is left untouched.
                return "Server returned HTTP " + urlConnection.getResponseCode()
                        + " " + urlConnection.getResponseMessage();
            }

            // Handle input stream to obtain content
            try (InputStream inputStream = urlConnection.getInputStream();
                 // Write the input stream to a file output stream; both are closed when done
                 FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {

                urlConnection.getContentLength();

                byte[] data = new byte[MEGABYTE];
                int count;
                // Copies chunk by chunk until read returns -1, writing only the count bytes
                // actually filled in each pass.
                while ((count = inputStream.read(data)) > 0) {
                    fileOutputStream.write(data, 0, count);
                }
            }

            return null;
        } catch (IOException e) {
            e.printStackTrace();
            // Connection, read and write failures are reported as the exception's text.
            return e.toString();
        }
    }
}
