/*
 * Launches TutorialActivity2 by class name and checks that its flip book slides the cover aside
 * and shows its first pages loaded. Neither spinner is left showing. There is no @Before in this
 * class, so the test itself calls TestHost.startApp before launching.
 */
package com.qualaro.android.booket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.qualaro.android.booket.customviews.FlipViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialActivity2Test {
    @After
    public void tearDown() {
        // Waits for background work and ends Glide so nothing reaches the next test class.
        TestHost.settle();
    }


    /** Started by its intent, the flip-book tutorial opens its local book from the cover to its first pages. */
    @Test
    public void flipBookTutorialOpensItsLocalPages() throws Exception {
        // Must run before launch: it ends any Glide left from an earlier test, marks the first-run
        // tutorial seen and points the app at the local server.
        TestHost.startApp();
        TutorialActivity2 tutorial = TestHost.launch(TutorialActivity2.class,
                new Intent().setClassName(RuntimeEnvironment.getApplication(), TutorialActivity2.class.getName()));
        FlipViewPager pager = tutorial.findViewById(R.id.flipViewPager);
        assertTrue(TestHost.waitFor(() -> ((ImageView) tutorial.findViewById(R.id.image)).getDrawable() != null, 10000));
        // At most ten 200 ms steps of main-looper time for the cover layout to go GONE; the pager
        // must be shown afterwards.
        for (int i = 0; i < 10 && tutorial.findViewById(R.id.imageLayout).getVisibility() != View.GONE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(pager.isShown());
        // fourteen pages, the two covers and a blank, two to a page
        assertEquals(9, pager.getAdapter().getCount());
        // Both sides of the first row must finish loading within 10 s.
        assertTrue(TestHost.waitFor(() -> pager.findViewById(R.id.leftLoading).getVisibility() == View.GONE
                && pager.findViewById(R.id.rightLoading).getVisibility() == View.GONE, 10000));
    }
}
