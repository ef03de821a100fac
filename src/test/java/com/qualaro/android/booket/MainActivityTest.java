/*
 * Checks MainActivity's start-up and tab switching. The first test starts with the tutorial not
 * yet marked shown: it follows MainActivity's hand-off to TutorialActivity, pages to the last
 * tutorial page, taps done, and follows the way back to a MainActivity showing StoreFragment. The
 * second test marks the tutorial shown first, so MainActivity stays open. It then taps each tab in
 * turn and checks which fragment is current and that only its view is shown.
 */
package com.qualaro.android.booket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.qualaro.android.booket.utilities.AppDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestHost.server();
    }

    @After
    public void tearDown() {
        TestHost.settle();
    }

    @Test
    public void firstRunShowsTheTutorialThenTheTabs() throws Exception {
        MainActivity first = TestHost.launch(MainActivity.class, new Intent());
        // Without the tutorial flag, MainActivity finishes itself at once and hands over to the
        // tutorial.
        assertTrue(first.isFinishing());
        Activity tutorial = TestHost.followStarted(first);
        assertTrue(tutorial instanceof TutorialActivity);
        // The condition never holds, so the wait serves as a 200 ms pause for the pager to lay out
        // its first page.
        TestHost.waitFor(() -> false, 200);
        assertTrue(TestHost.screenText(tutorial).contains(tutorial.getString(R.string.tutorial1_title)));
        View done = tutorial.findViewById(R.id.done);
        assertFalse(done.isShown());

        ((ViewPager) tutorial.findViewById(R.id.viewPager)).setCurrentItem(3);
        TestHost.waitFor(() -> done.isShown(), 15000);
        assertTrue(TestHost.screenText(tutorial).contains(tutorial.getString(R.string.tutorial4_title)));
        done.performClick();

        assertTrue(AppDataManager.getInstance().isTutorialShown());
        assertTrue(tutorial.isFinishing());
        Activity main = TestHost.followStarted(tutorial);
        assertTrue(main instanceof MainActivity);
        assertTrue(((MainActivity) main).currentFragment instanceof StoreFragment);
        assertTrue(((MainActivity) main).currentFragment.getView().isShown());
    }

    @Test
    public void eachTabShowsItsFragmentAndHidesThePrevious() {
        // Marking the tutorial as seen keeps MainActivity from handing over to TutorialActivity.
        AppDataManager.getInstance().setTutorialShown(true);
        MainActivity main = TestHost.launch(MainActivity.class, new Intent());
        // The two arrays pair by index. The list ends on store again, so the last step also checks
        // returning to a tab already visited.
        int[] tabs = {R.id.store, R.id.library, R.id.search, R.id.categories, R.id.profile, R.id.store};
        Class<?>[] fragments = {StoreFragment.class, LibraryFragment.class, SearchFragment.class,
                CategoryFragment.class, ProfileFragment.class, StoreFragment.class};
        View previous = null;
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            TestHost.waitFor(() -> false, 100);
            assertEquals(fragments[i], main.currentFragment.getClass());
            assertTrue(main.currentFragment.getView().isShown());
            if (previous != null) {
                assertFalse(previous.isShown());
            }
            previous = main.currentFragment.getView();
        }
        // Returning to store must reuse the very same home fragment instance, not a new one.
        assertEquals(StoreFragment.class, main.homeFragment.getClass());
        assertTrue(main.homeFragment == main.currentFragment);
    }
}
