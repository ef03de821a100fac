/*
 * Robolectric tests of how the app takes web links. link() resolves a browsable VIEW intent
 * through the package manager, the way the system would pick a handler from the manifest. The
 * tests then launch the chosen activity and follow what it starts. Book links and vitrine links
 * open the book page and the book list, and MainActivity forwards a book link the same way. Other
 * pages of the site are handed to installed browsers through a chooser. The tests install test
 * browsers with ShadowPackageManager to check the cases of none, one and two browsers.
 */
package com.qualaro.android.booket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkActivityTest {

    @Before
    public void setUp() throws Exception {
        TestHost.startApp();
    }

    @After
    public void tearDown() {
        TestHost.settle();
    }

    /** A link as a browser hands it on: the activity that the manifest gives it, with the link. */
    static Intent link(String uri) {
        // The BROWSABLE category makes resolution match only activities that accept links from a
        // browser.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        // Returns null when no activity handles the link. Otherwise it returns the same intent,
        // aimed at the resolved activity's class.
        return target == null ? null : view.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    }

    /** A book link opens the book page and a vitrine link (also on the dev host) its book list; the main screen takes them the same way. */
    @Test
    public void siteLinksOpenTheBookPageAndTheVitrineList() throws Exception {
        Intent bookLink = link("https://store.example/books/bk-1005");
        assertEquals(LinkActivity.class.getName(), bookLink.getComponent().getClassName());
        Activity linkActivity = TestHost.launch(LinkActivity.class, bookLink);
        // LinkActivity finishes at once and leaves the opening to the activity it starts.
        assertTrue(linkActivity.isFinishing());
        Activity book = TestHost.followStarted(linkActivity);
        assertTrue(book instanceof BookActivity);
        assertTrue(TestHost.waitFor(() -> TestHost.screenText(book).startsWith("شعرهای باران\n"), 10000));
        book.finish();

        // The dev host over plain http is also routed, to the list for the vitrine named in the
        // path.
        Intent listLink = link("http://dev.store.example/bookstore/vitrines/free");
        Activity list = TestHost.followStarted(TestHost.launch(LinkActivity.class, listLink));
        assertTrue(list instanceof BookListActivity);
        GridView grid = list.findViewById(R.id.gridView);
        // This vitrine's list has two books. The grid must also be shown, since loading can hide
        // it.
        assertTrue(TestHost.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2 && grid.isShown(), 10000));
        assertEquals("کتاب ها", ((TextView) list.findViewById(R.id.title)).getText().toString());
        assertTrue(TestHost.screenText(list).contains("باغ انار"));

        // MainActivity given a book link finishes and starts BookActivity with the link's token in
        // the bookToken extra.
        MainActivity main = TestHost.launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/books/bk-1001"))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertTrue(main.isFinishing());
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("bk-1001", started.getStringExtra("bookToken"));
    }

    /** Another page of the site goes to a browser, chosen from those installed; with none, nothing opens; with several, the chooser offers them all. Links of other hosts never reach the app. */
    @Test
    public void unknownLinkGoesToABrowser() throws Exception {
        // No browser is installed yet, so LinkActivity finishes without starting anything.
        Intent about = link("https://store.example/about-us");
        Activity linkActivity = TestHost.launch(LinkActivity.class, about);
        assertTrue(linkActivity.isFinishing());
        assertNull(shadowOf(linkActivity).getNextStartedActivity());

        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.BrowserActivity");
        // Installs a test browser that handles VIEW for http and https with the DEFAULT and
        // BROWSABLE categories.
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, web);

        linkActivity = TestHost.launch(LinkActivity.class, about);
        // With one browser, the chooser's target intent names that browser's component and carries
        // the link unchanged.
        Intent chooser = shadowOf(linkActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(browser, target.getComponent());
        assertEquals("https://store.example/about-us", target.getDataString());

        // with a second browser installed, the chooser offers both
        ComponentName other = new ComponentName("org.example.other", "org.example.other.WebActivity");
        packages.addActivityIfNotPresent(other);
        packages.addIntentFilterForActivity(other, web);
        chooser = shadowOf(TestHost.launch(LinkActivity.class, about)).getNextStartedActivity();
        // With two browsers, one goes in EXTRA_INTENT and the other in EXTRA_INITIAL_INTENTS. They
        // are compared as sets because the test does not fix which one ends up where.
        Parcelable[] more = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, more.length);
        assertEquals(new HashSet<>(Arrays.asList(browser, other)), new HashSet<>(Arrays.asList(
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getComponent(), ((Intent) more[0]).getComponent())));

        // A link on another host resolves to the test browser, not to the app.
        assertEquals(browser.getClassName(), link("https://shop.example/books/bk-1005").getComponent().getClassName());
    }
}
