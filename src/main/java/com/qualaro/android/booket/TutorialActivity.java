/*
 * Runs the first-run tutorial. onCreate records the start time and logs that the tutorial began,
 * and initPages adds the four pages in order. On Done the tutorial is marked as shown, completion
 * is logged with the time taken, and MainActivity is opened.
 */
package com.qualaro.android.booket;

import android.content.Intent;
import android.os.Bundle;

import com.qualaro.android.booket.tutorial.Tutorial1Fragment;
import com.qualaro.android.booket.tutorial.Tutorial2Fragment;
import com.qualaro.android.booket.tutorial.Tutorial3Fragment;
import com.qualaro.android.booket.tutorial.Tutorial4Fragment;
import com.qualaro.android.booket.tutorial.TutorialActivity3;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.EventTracker;

/**
 * First-run tutorial of four pages. Done marks the tutorial as shown and opens MainActivity.
 */
public class TutorialActivity extends TutorialActivity3 {

    /**
     * Set in onCreate and subtracted from the current time in onDoneClicked, so the logged
     * duration is in milliseconds from creation to Done; for example, created at 10000 and Done at
     * 25000 logs 15000.
     */
    long startTime;

    // Tag built from the source line numbers of this method and lineNumber()
    public static String getLocation() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis();
        EventTracker.logTutorialBegin();
    }

    @Override
    public void initPages() {
        // Pages appear in the order they are added here.
        addPage(new Tutorial1Fragment());
        addPage(new Tutorial2Fragment());
        addPage(new Tutorial3Fragment());
        addPage(new Tutorial4Fragment());
    }

    @Override
    public void onPageChanged(int page) {

    }

    @Override
    public void onNextClicked() {

    }

    @Override
    public void onPreviousClicked() {

    }

    @Override
    public void onDoneClicked() {
        // The shown flag is stored before MainActivity is started, so the stored state already
        // records the tutorial as seen when the next screen opens.
        AppDataManager.getInstance().setTutorialShown(true);
        EventTracker.logTutorialComplete(System.currentTimeMillis() - startTime);
        // TutorialActivity3 finishes this activity after this callback.
        startActivity(new Intent(this, MainActivity.class));
    }

    public static String lineNumber() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }
}
