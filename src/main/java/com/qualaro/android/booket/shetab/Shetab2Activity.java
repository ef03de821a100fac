/*
 * Shows a test text one word per item in a reversed horizontal list, and each tap on a click area
 * switches auto-scrolling on or off. onCreate wires the views through setUpViews, fills the
 * adapter by splitting a string resource on spaces, and installs the tap listener. While
 * autoScrolling is true, a runnable posted to the handler smooth-scrolls to the next word every
 * 400 ms and wraps to the first word after the last one. onDestroy drops any runnable that is
 * still pending.
 */
package com.qualaro.android.booket.shetab;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.qualaro.android.booket.R;

import java.util.Arrays;
import java.util.List;

public class Shetab2Activity extends AppCompatActivity {

    public static String lineNumber() {
        // Frame 0 is this method, so the result is the source line of the Throwable created here.
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }

    public static String lineTag() {
        // Joins the line number from this method and the one from lineNumber with a dash.
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();
    }

    ActivityViews views;
    ShetabTextRAdapter adapter;
    CountDownTimer scrollTimer;
    boolean autoScrolling = false;
    /**
     * Index of the next word to scroll to; it is incremented after each step and reset to 0 once
     * it reaches the item count.
     */
    int scrollPosition = 0;
    /**
     * Created during activity construction, so it posts to the main thread, where the runnables
     * can touch views.
     */
    final Handler handler = new Handler();
    public class ActivityViews {
        RecyclerView list;
        View clickArea;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shetab2);

        setUpViews();

        // Consecutive spaces yield empty strings, and each one appears as an empty item.
        List<String> words = Arrays.asList(getString(R.string.shetab_test_text).split(" "));
        adapter = new ShetabTextRAdapter(words);
        views.list.setAdapter(adapter);

        // Once started, it ticks every 10 ms with no practical end and moves the list 13 px left
        // per tick, about 1300 px per second.
        scrollTimer = new CountDownTimer(Long.MAX_VALUE, 10) {
            @Override
            public void onTick(long millisUntilFinished) {
                views.list.scrollBy(-13, 0);
            }

            @Override
            public void onFinish() {

            }
        };

        views.clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoScrolling) {
                    // Stopping only clears the flag; the posted runnable sees false on its next
                    // run and stops reposting itself.
                    autoScrolling = false;
                } else {
                    // The flag is set right after this call, well before the 400 ms delay ends on
                    // the same thread, so the first run sees true.
                    startAutoScroll();
                    autoScrolling = true;
                }
            }
        });
    }

    public void startAutoScroll() {
        // Clears earlier loops so repeated taps never run two runnables at once.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (autoScrolling) {
                    // With five words, positions run 0 to 4 and then 0 again; with no words the
                    // position stays 0 and the loop ends.
                    if (scrollPosition == adapter.getItemCount())
                        scrollPosition = 0;
                    if (scrollPosition < adapter.getItemCount()) {
                        views.list.smoothScrollToPosition(scrollPosition++);
                        handler.postDelayed(this, 400);
                    }
                }
            }
        }, 400);
    }

    @Override
    protected void onDestroy() {
        // Removing the callbacks keeps any runnable from touching views after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setUpViews() {
        views = new ActivityViews();
        views.list = (RecyclerView) findViewById(R.id.listView);
        views.clickArea = findViewById(R.id.click);
        final LinearLayoutManager layoutManager =
                new CustomLinearLayoutManager(Shetab2Activity.this,
                        LinearLayoutManager.HORIZONTAL, true);
        // Combined with reverseLayout, this sets which end of the list holds position 0.
        layoutManager.setStackFromEnd(true);
        views.list.setLayoutManager(layoutManager);
    }

}
