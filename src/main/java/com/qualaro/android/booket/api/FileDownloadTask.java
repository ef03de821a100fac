/*
 * Downloads one URL to a file on AsyncTask's background thread and records where it was saved.
 * doInBackground opens an HTTP GET, copies the body into directory/fileName, stores the
 * URL-to-path mapping in the app's plain preferences, and only then notifies the listener. The
 * listener, url, directory and fileName fields must be filled before execute() runs, because
 * doInBackground reads all four. Any exception is logged and the listener is not called.
 */
package com.qualaro.android.booket.api;

import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.qualaro.android.booket.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadTask extends AsyncTask<Void, Void, Void>
{
    public interface DownloadListener
    {
        void onFileDownloaded(String path);
    }

    /**
     * Called from doInBackground, so it runs on the worker thread, not the UI thread.
     */
    DownloadListener listener;
    String url;
    String directory;
    String fileName;


    @Override
    protected Void doInBackground(Void... voids)
    {
        try
        {
            URL u = new URL(url);

            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();


            // The target file is created or overwritten before any bytes are read, so a failed
            // download can leave a partial file behind.
            File file = new File(directory, fileName);
            FileOutputStream fos = new FileOutputStream(file);
            InputStream is = connection.getInputStream();

            byte[] buffer = new byte[1024];
            int read = 0;
            // The body is copied in 1024-byte chunks; read() returns -1 at end of stream, which
            // ends the loop.
            while ((read = is.read(buffer)) > 0) {
                fos.write(buffer, 0, read);
            }
            fos.close();
            String path = directory + "/" + fileName;
            // The preference key is the URL itself, so downloading the same URL again overwrites
            // the saved path; commit() writes synchronously before the listener hears about the
            // file.
            MainApplication.getPlainPreferences().edit().putString(url, path).commit();
            // The path passed on is the same string that was just stored, so callers can later
            // look it up by URL.
            listener.onFileDownloaded(path);
        }
        catch (Exception e)
        {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return null;
    }

    // Current source line number followed by the line number of getLineNumber()
    public static String getLineTag()
    {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + getLineNumber();
    }

    // Current source line number
    public static String getLineNumber()
    {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }
}
