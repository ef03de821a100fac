/*
 * Downloads one e-book archive per request on the IntentService worker thread, saves it as a zip
 * in the offline e-book folder, unzips it there, and reports start, percent progress and a final
 * ResultHolder to a single static ResultReceiver. Shared state lives in static volatile fields
 * that every instance and outside caller see: the busy flag, the cancel flag, the retry counter,
 * and the current URL, token and type. A request goes from onHandleIntent into startDownload. A
 * failed attempt goes to retryDownload, which sleeps and calls startDownload again, and a
 * completed one goes to onDownloadFinished. Success, final failure, cancel and a missing URL each
 * end by calling finish, which clears the shared state and stops the service.
 */
package com.qualaro.android.booket.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.pdfreader.PDFReaderManager;
import com.qualaro.android.booket.pdfreader.modules.OfflineEBook;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.ResultHolder;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadBookService extends IntentService {

    public static final String TAG = "DownloadBookService";

    /**
     * Set when a download begins and cleared by finish or onDestroy. While it is set,
     * onHandleIntent drops new requests instead of waiting.
     */
    public static volatile boolean downloading = false;
    /**
     * Polled after each chunk is written. When it is true, the transfer stops and finish clears
     * the flag again.
     */
    public static volatile boolean cancelRequested = false;
    /**
     * Single listener for all downloads. Every send checks it for null first, so messages are
     * dropped while none is set.
     */
    public static volatile ResultReceiver resultReceiver = null;
    /**
     * Number of retries already made for the current request. retryDownload allows four, and
     * finish resets it to zero.
     */
    public static volatile int retryCount = 0;

    /**
     * Kept statically so that retryDownload can restart the same download without the original
     * intent.
     */
    public static volatile String currentUrl;
    public static volatile String currentToken;
    public static volatile String currentType;

    /**
     * Result codes sent to the receiver, which ServiceResultReceiver maps to its callbacks.
     */
    public static final int DOWNLOAD_FINISHED = 102;
    public static final int DOWNLOAD_FAILED = 101;
    public static final int PROGRESS_CHANGE = 99;
    public static final int DOWNLOAD_START = 100;

    /**
     * Bundle keys: one for the ResultHolder of a finished or failed download, one for the integer
     * percent.
     */
    public static final String WEBSERVICE_RESPOND = "WEBSERVICE_RESPOND";
    public static final String PROGRESS = "NEW_PROGRESS";

    public DownloadBookService() {
        super("DownloadCallService");
    }

    /***
     * Handling each download request
     *
     * @param intent - intent containing url
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // we need only one download, ignore if already downloading
        if (DownloadBookService.downloading) {
            return;
        }

        // TYPE also becomes part of the file name and chooses the toast; a type other than webp or
        // json shows no toast.
        DownloadBookService.currentUrl = intent.getStringExtra("URL");
        DownloadBookService.currentToken = intent.getStringExtra("TOKEN");
        DownloadBookService.currentType = intent.getStringExtra("TYPE");

        // Without a URL nothing is sent to the receiver; the service only resets its state and
        // stops.
        if (DownloadBookService.currentUrl == null) {
            // no url finish service
            finish();
        } else {
            // start downloading file
            DownloadBookService.downloading = true;

            if (DownloadBookService.currentType.equals("webp")) {
                MainApplication.showShortToast(MainApplication.appContext.getString(R.string.downloading_ebook_file));
            } else if (DownloadBookService.currentType.equals("json")) {
                MainApplication.showShortToast(MainApplication.appContext.getString(R.string.downloading_ebook_meta_data));
            }

            // Runs on the worker thread, so the whole transfer, including any retry sleeps,
            // completes before this intent is done.
            startDownload(DownloadBookService.currentUrl, DownloadBookService.currentToken);
        }
    }

    /***
     * @param resultReceiver receiver notified of download start, progress and result
     */
    public static void setResultReceiver(ResultReceiver resultReceiver) {
        DownloadBookService.resultReceiver = resultReceiver;
    }

    /***
     * starts downloading file on background thread
     *
     * @param url - server url
     */
    private void startDownload(String url, String token) {

        Log.v(DownloadBookService.TAG, "Download started for : " + url);

        InputStream is = null;
        HttpURLConnection urlConnection = null;
        RandomAccessFile fileOutputStream = null;

        try {
            URL downloadUrl = new URL(url);
            urlConnection = (HttpURLConnection) downloadUrl.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);

            // The header uses the token held by AppDataManager; the token argument is only used to
            // name the local file.
            String bearer = "bearer " + AppDataManager.getInstance().getToken();

            urlConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            urlConnection.setRequestProperty("Authorization", bearer);

            long downloadTotal = 0;
            // The file is named token-type.zip, for example abc-webp.zip for token abc and type
            // webp. onDownloadFinished rebuilds the same path to unzip it.
            File downloadFile = new File(OfflineEBook.getOfflineEBookFolderPath(), token + "-" + DownloadBookService.currentType + ".zip");
            downloadFile.delete();

            urlConnection.connect();

            // Start is reported right after connecting, before any response header or byte is
            // read.
            notifyStarted();

            // The range header is parsed by dropping its first six characters and taking the
            // number before the first dash as the offset already held. For "bytes 500-999/2000"
            // this gives 500.
            String partialContent = urlConnection.getHeaderField("content-range");
            if (partialContent != null) {
                String sub = partialContent.substring("bytes=".length());
                String[] downloadTotalAndMax = sub.split("-");
                downloadTotal = Long.valueOf(downloadTotalAndMax[0]);
            }

            // Without a range header the transfer counts from zero, so an existing file of that
            // name is removed.
            if (partialContent == null && downloadFile.exists()) {
                downloadFile.delete();
            }

            // The expected total adds the body length to the offset. A 1500-byte body resuming at
            // 500 gives max 2000.
            long max = urlConnection.getContentLength() + downloadTotal;
            fileOutputStream = new RandomAccessFile(downloadFile, "rw");
            fileOutputStream.seek(downloadTotal);

            // The returned status is not used. For error statuses getInputStream throws, which
            // sends this attempt to the retry path.
            urlConnection.getResponseCode();
            is = urlConnection.getInputStream();

            byte buffer[] = new byte[1024];

            // Zero is sent before reading. lastProgress starts at -1, so the first chunk always
            // sends its percent as well.
            publishProgress(0);
            int lastProgress = -1;

            while (true) {
                int bytesRead = is.read(buffer);

                // End of stream sends 100 and hands off to unzipping and the final report before
                // leaving the loop.
                if (bytesRead == -1) {
                    publishProgress(100);
                    onDownloadFinished();
                    break;
                }

                downloadTotal += bytesRead;
                // Continuing the example, reading 1024 bytes after offset 500 gives 1524 * 100 /
                // 2000 = 76.
                int newProgress = (int) ((downloadTotal * 100) / max);

                // Only changed values are sent, so the receiver gets one message per percent step
                // rather than one per 1 KB chunk.
                if (newProgress != lastProgress) {
                    lastProgress = newProgress;
                    publishProgress(newProgress);
                }

                fileOutputStream.write(buffer, 0, bytesRead);

                // Cancel is checked after the chunk is written. The streams are closed and the
                // service finishes without sending any result to the receiver.
                if (DownloadBookService.cancelRequested) {

                    try {

                        fileOutputStream.close();
                        is.close();
                        urlConnection.disconnect();

                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                        ex.printStackTrace();
                    }
                    finish();
                    break;
                }
            }
        } catch (Exception ex) {

            Crashlytics.logException(ex);
            ex.printStackTrace();
            // The retry runs inside this catch, so this attempt's finally block runs only after
            // the retry, including its sleep, returns.
            retryDownload();

        } finally {

            try {

                // A failure while closing is logged and also ends in finish.
                fileOutputStream.close();
                urlConnection.disconnect();
                is.close();

            } catch (Exception ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();
                Log.v(DownloadBookService.TAG, "Cannot close resources for : " + url);
                finish();
            }
        }
    }

    /**
     * Sends every value it is given; startDownload's loop is what skips unchanged percents.
     */
    private void publishProgress(int progress) {
        Log.v(DownloadBookService.TAG, "New progress for : " + DownloadBookService.currentUrl + " is " + progress);

        Bundle bundle = new Bundle();
        bundle.putInt(DownloadBookService.PROGRESS, progress);

        if (DownloadBookService.resultReceiver != null) {
            DownloadBookService.resultReceiver.send(DownloadBookService.PROGRESS_CHANGE, bundle);
        }
    }

    private void notifyStarted() {
        if (DownloadBookService.resultReceiver != null) {
            DownloadBookService.resultReceiver.send(DownloadBookService.DOWNLOAD_START, null);
        }
    }

    private void retryDownload() {
        // The wait doubles from 2 s: retries 1 to 4 wait 2000, 4000, 8000 and 16000 ms, and the
        // failure after the fourth retry reports DOWNLOAD_FAILED.
        if (DownloadBookService.retryCount < 4) {
            DownloadBookService.retryCount++;

            Long nextTry = (long) Math.pow(2, DownloadBookService.retryCount) * 1000;

            Log.v(DownloadBookService.TAG, "Download failed for : " + DownloadBookService.currentUrl + ", retrying for " + DownloadBookService.retryCount + "time after " + nextTry + "ms");

            try {
                // The wait blocks the worker thread. The new attempt reads the static URL and
                // token, not this attempt's arguments.
                Thread.sleep(nextTry);
                startDownload(DownloadBookService.currentUrl, DownloadBookService.currentToken);
            } catch (InterruptedException e) {

                // Being interrupted during the wait ends retrying at once, and the interruption
                // message is reported as the failure.
                Crashlytics.logException(e);
                e.printStackTrace();
                Log.v(DownloadBookService.TAG, "Download failed for : " + DownloadBookService.currentUrl + ", error: " + e.getLocalizedMessage());

                Bundle bundle = new Bundle();
                bundle.putSerializable(DownloadBookService.WEBSERVICE_RESPOND, new ResultHolder(false, null, e.getLocalizedMessage()));
                if (DownloadBookService.resultReceiver != null) {
                    DownloadBookService.resultReceiver.send(DownloadBookService.DOWNLOAD_FAILED, bundle);
                }
                finish();
            }
        } else {
            Log.v(DownloadBookService.TAG, "Download failed for : " + DownloadBookService.currentUrl + ", no more retries");

            Bundle bundle = new Bundle();
            // After four retries the message reads "Failed after attempting 4 times".
            bundle.putSerializable(DownloadBookService.WEBSERVICE_RESPOND, new ResultHolder(false, null, "Failed after attempting " + retryCount + " times"));

            if (DownloadBookService.resultReceiver != null) {
                DownloadBookService.resultReceiver.send(DownloadBookService.DOWNLOAD_FAILED, bundle);
            }
            finish();
        }
    }

    private void onDownloadFinished() {

        Log.v(DownloadBookService.TAG, "Download completed for : " + DownloadBookService.currentUrl);

        // The archive is extracted into the folder it was saved in. The reported outcome depends
        // only on unzipFile's boolean result.
        if (PDFReaderManager.getInstance().unzipFile(OfflineEBook.getOfflineEBookFolderPath() + "/" + DownloadBookService.currentToken + "-" + DownloadBookService.currentType + ".zip", OfflineEBook.getOfflineEBookFolderPath(), true)) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(DownloadBookService.WEBSERVICE_RESPOND, new ResultHolder(true, null, null));
            if (DownloadBookService.resultReceiver != null) {
                DownloadBookService.resultReceiver.send(DownloadBookService.DOWNLOAD_FINISHED, bundle);
            }
        } else {
            Bundle bundle = new Bundle();
            // Unzip failure is reported as DOWNLOAD_FAILED with a failed holder.
            bundle.putSerializable(DownloadBookService.WEBSERVICE_RESPOND, new ResultHolder(false, null, "unzip failed"));
            if (DownloadBookService.resultReceiver != null) {
                DownloadBookService.resultReceiver.send(DownloadBookService.DOWNLOAD_FAILED, bundle);
            }
        }
        // Reached whether or not the unzip succeeded, so the shared state is reset on both
        // outcomes.
        finish();
    }

    /***
     * Resets variables and stops service
     */
    public void finish() {
        // Clearing the downloading flag here lets the next request start a download. onDestroy
        // clears the same three fields.
        Log.v(DownloadBookService.TAG, "Finishing");
        DownloadBookService.retryCount = 0;
        DownloadBookService.cancelRequested = false;
        DownloadBookService.downloading = false;
        // Stops this service from inside its own worker call once the shared state is reset.
        stopSelf();
    }

    /***
     * Resets variables
     */
    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        DownloadBookService.retryCount = 0;
        DownloadBookService.cancelRequested = false;
        DownloadBookService.downloading = false;
        super.onDestroy();
    }

    public static String lineInfo() {
        // Stack index 0 is the frame that created the Throwable, so the first number is this
        // method's own line and the second is the line inside lineNumber.
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();
    }

    public static String lineNumber() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }
}
