/*
 * Drives the speed-reading screen under Robolectric's paused main looper, moving the clock by hand
 * with idleFor so that word steps can be counted. One test starts the screen from an explicit
 * intent and checks which words the list shows around two taps. The other builds the screen
 * through an ActivityController so that it can also end the screen.
 */
package com.qualaro.android.booket.shetab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.qualaro.android.booket.R;
import com.qualaro.android.booket.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Shetab2ActivityTest {
    @After
    public void tearDown() {
        TestHost.settle();
    }

    /** Started by its intent, the speed-reading screen rests at the text's end; a tap runs the words by toward its start, another stops them. */
    @Test
    public void tapRunsTheWordsByAndAnotherStopsThem() throws Exception {
        TestHost.startApp();
        Shetab2Activity shetab = TestHost.launch(Shetab2Activity.class,
                new Intent().setClassName(RuntimeEnvironment.getApplication(), Shetab2Activity.class.getName()));
        // The condition never holds, so this call ends only at its 200 ms limit, which gives the
        // list time to fill before the first check.
        TestHost.waitFor(() -> false, 200);
        // Splitting on single spaces gives the word order the list is checked against; while the
        // screen rests at the text's end, the last of these words must be shown.
        List<String> words = Arrays.asList(shetab.getString(R.string.shetab_test_text).split(" "));
        String lastWord = words.get(words.size() - 1);
        View list = shetab.findViewById(R.id.listView);
        List<String> atEnd = TestHost.texts(list);
        assertTrue(atEnd.toString(), atEnd.contains(lastWord));

        shetab.findViewById(R.id.click).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(TestHost.texts(list).contains(lastWord));

        shetab.findViewById(R.id.click).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        List<String> stopped = TestHost.texts(list);
        // After 60 s every word still shown must be among the text's first 20, and four more
        // seconds must leave the list exactly as it was.
        assertTrue(stopped.toString(), words.subList(0, 20).containsAll(stopped));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(stopped, TestHost.texts(list));
    }

    /** A stop and a start within one step run one loop, a word every 400 ms, and the loop ends with the screen. */
    @Test
    public void aQuickStopAndStartRunsOneLoopThatEndsWithTheScreen() throws Exception {
        TestHost.startApp();
        ActivityController<Shetab2Activity> controller = Robolectric.buildActivity(Shetab2Activity.class).setup();
        Shetab2Activity shetab = controller.get();
        View click = shetab.findViewById(R.id.click);
        click.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Two taps with no looper time between them make a stop and a start inside one 400 ms
        // step, and they must leave a single stepping loop.
        click.performClick();
        click.performClick();
        long start = SystemClock.uptimeMillis();
        int from = shetab.scrollPosition;
        // the scroll animations may move the clock on by more than asked
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // Integer division counts whole steps from the clock's real advance: 800 ms gives 800 /
        // 400 = 2, and 1100 ms gives 1100 / 400 = 2 as well, so a second loop would show up as a
        // larger count.
        assertEquals(from + (SystemClock.uptimeMillis() - start) / 400, shetab.scrollPosition);

        // The position read after destroy must hold through four more seconds of clock, so the
        // loop ends with the screen.
        controller.pause().stop().destroy();
        int at = shetab.scrollPosition;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(at, shetab.scrollPosition);
    }
}
