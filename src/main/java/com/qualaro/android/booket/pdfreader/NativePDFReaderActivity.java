package com.qualaro.android.booket.pdfreader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.qualaro.android.booket.pdfreader.modules.Annotation;

/**
 * The page-image reader screen that PDFReaderManager.openReader starts. The boolean extra
 * "FROM_LIBRARY" tells whether the book was opened from the offline library.
 */
public class NativePDFReaderActivity extends AppCompatActivity implements PDFReaderManager.ReaderCallback {

    boolean fromLibrary;

    // Tag built from the source line numbers of this method and lineNumber()
    public static String getLineTag() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromLibrary = getIntent().getBooleanExtra("FROM_LIBRARY", false);
    }

    @Override
    public void onReaderReset() {

    }

    @Override
    public void onAnnotationSelected(Annotation annotation) {

    }

    @Override
    public void onAnnotationCreated(Annotation annotation) {

    }

    @Override
    public void onAnnotationEditRequested() {

    }

    @Override
    public void onAnnotationMenuRequested() {

    }

    @Override
    public void onAnnotationCleared() {

    }

    @Override
    public void onShareIntent(Intent intent) {

    }

    public static String lineNumber() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }
}
