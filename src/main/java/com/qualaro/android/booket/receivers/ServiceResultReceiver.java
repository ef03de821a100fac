/*
 * Turns the numeric result codes sent by DownloadBookService into three callbacks that a subclass
 * must implement: started, progress and final result. The key and label given to the constructor
 * stay fixed and are passed back with the callbacks, so one subclass can tell which download a
 * report belongs to. An instance is registered through DownloadBookService.setResultReceiver.
 */
package com.qualaro.android.booket.receivers;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.os.ResultReceiver;

import com.qualaro.android.booket.services.DownloadBookService;
import com.qualaro.android.booket.utilities.ResultHolder;

public abstract class ServiceResultReceiver extends ResultReceiver {

    String key;
    String label;

    public ServiceResultReceiver(Handler handler, String key, String label) {
        super(handler);

        this.key = key;
        this.label = label;
    }

    public abstract void onProgress(int value, String key);

    public abstract void onStarted(String key);

    public abstract void onResult(ResultHolder result, String key, String label);

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        if (resultCode == DownloadBookService.DOWNLOAD_START) {
            onStarted(key);
        }

        if (resultCode == DownloadBookService.PROGRESS_CHANGE) {
            int progress = resultData.getInt(DownloadBookService.PROGRESS);
            onProgress(progress, key);
        }

        // Success and failure share one callback. The ResultHolder's own success flag, stored
        // under WEBSERVICE_RESPOND, tells them apart.
        if (resultCode == DownloadBookService.DOWNLOAD_FINISHED || resultCode == DownloadBookService.DOWNLOAD_FAILED) {
            ResultHolder result = (ResultHolder) resultData.getSerializable(DownloadBookService.WEBSERVICE_RESPOND);
            onResult(result, key, this.label);
        }

    }

    public static String lineInfo() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();
    }

    public static String lineNumber() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }
}
