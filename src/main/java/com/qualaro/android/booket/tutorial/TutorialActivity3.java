/*
 * Base screen for a paged tutorial. onCreate inflates the layout, bindViews caches the pager, dot
 * row and buttons, and the subclass's initPages then adds pages through addPage, which adds a dot
 * and rebuilds the pager on each call. When the pager selects a page, the listener highlights that
 * page's dot, calls its onPageShown, updates the button state and currentPage, and finally calls
 * the subclass's onPageChanged. The done button lets the subclass react and then finishes the
 * activity.
 */
package com.qualaro.android.booket.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;

import java.util.ArrayList;
import java.util.List;

public abstract class TutorialActivity3 extends AppCompatActivity {

    /**
     * Reads the activity's pages list directly, so after pages change it must be replaced, as
     * setupPager does.
     */
    public class TutorialPagerAdapter extends FragmentPagerAdapter {

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return getPage(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        public TutorialPage getPage(int position) {
            return pages.get(position);
        }
    }

    /**
     * Cached child views of activity_tutorial, filled in by bindViews.
     */
    public static class Views {
        ViewPager pager;
        LinearLayout dotsLayout;
        ImageView nextButton;
        ImageView previousButton;
        TextView doneButton;
    }

    /**
     * Index of the selected page; the next and previous handlers use it to pick the neighbouring
     * page.
     */
    public int currentPage = 0;
    /**
     * Set by bindViews in onCreate.
     */
    public TutorialActivity3.Views views;
    public List<TutorialPage> pages = new ArrayList<>();
    /**
     * One dot view per page, kept in the same order as pages.
     */
    public List<View> dots = new ArrayList<>();

    public abstract void initPages();
    public abstract void onPageChanged(int page);


    /**
     * The last state passed to updateButtons: onPageSelected uses 1 for the first page, 2 for a
     * middle page and 3 for the last page.
     */
    public int controlState;

    public abstract void onNextClicked();
    public abstract void onPreviousClicked();
    public abstract void onDoneClicked();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        // bindViews must run first, because addPage, called from initPages, writes into
        // views.dotsLayout.
        bindViews();
        initPages();

        // Starts in the first-page state, after subclasses have added their pages in initPages; a
        // single page is also the last.
        updateButtons(pages.size() > 1 ? 1 : 3);
    }


    /**
     * States 1 and 2 show the dots and hide the done button, while state 3 shows the done button
     * and hides the dots. Any other value leaves the done button and the dots unchanged.
     */
    public void updateButtons(int state) {
        if (state == 1) {
            views.previousButton.setVisibility(View.GONE);
            views.nextButton.setVisibility(View.VISIBLE);
            views.doneButton.setVisibility(View.GONE);
            views.dotsLayout.setVisibility(View.VISIBLE);
        }

        if (state == 2) {
            views.previousButton.setVisibility(View.VISIBLE);
            views.nextButton.setVisibility(View.VISIBLE);
            views.doneButton.setVisibility(View.GONE);
            views.dotsLayout.setVisibility(View.VISIBLE);
        }

        if (state == 3) {
            views.previousButton.setVisibility(View.GONE);
            views.nextButton.setVisibility(View.GONE);
            views.doneButton.setVisibility(View.VISIBLE);
            views.dotsLayout.setVisibility(View.GONE);
        }

        // next and previous buttons are hidden in every state
        views.nextButton.setVisibility(View.GONE);
        views.previousButton.setVisibility(View.GONE);

        controlState = state;
    }

    /**
     * Position 0 is checked first, so state 1 applies to it; a single page gets state 3 from
     * onCreate.
     */
    public void onPageSelected(int position) {
        highlightDot(position);
        notifyFragmentSelected(position);

        if (position == 0)
            updateButtons(1);
        else if (position == pages.size() - 1)
            updateButtons(3);
        else
            updateButtons(2);

        currentPage = position;
    }

    /**
     * Builds a gray circle of tutorial_circle_size pixels per side, with tutorial_circle_margin on
     * all four edges.
     */
    public View createDot() {
        View v = new View(getApplicationContext());
        v.setBackgroundResource(R.drawable.circle_gray);
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams
                        (getResources().getDimensionPixelSize(R.dimen.tutorial_circle_size),
                                getResources().getDimensionPixelSize(R.dimen.tutorial_circle_size));
        int margin = getResources().getDimensionPixelSize(R.dimen.tutorial_circle_margin);
        lp.setMargins(margin, margin, margin, margin);
        v.setLayoutParams(lp);

        return v;
    }

    public boolean addPage(TutorialPage page) {
        // Caps the tutorial at 10 pages; an eleventh call returns false and adds nothing.
        if (pages.size() < 10) {
            View v = createDot();
            dots.add(v);
            views.dotsLayout.addView(v);
            pages.add(page);
            // Rebuilds the pager on every add, so with four pages the adapter is created four
            // times and dot 0 is highlighted again each time.
            setupPager();
            return true;
        }
        return false;
    }

    public void highlightDot(int index) {
        for (int i = 0; i < dots.size(); i++) {
            if (i == index)
                dots.get(i).setBackgroundResource(R.drawable.circle_red);
            else
                dots.get(i).setBackgroundResource(R.drawable.circle_gray);
        }
    }

    public void setDoneText(String text) {
        views.doneButton.setText(text);
    }

    public void setupPager() {
        highlightDot(0);
        // Keeps every page alive off screen, so fragments are not destroyed while the user swipes.
        views.pager.setOffscreenPageLimit(pages.size());
        views.pager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager()));
        views.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // onPageShown is reached here through notifyFragmentSelected.
                TutorialActivity3.this.onPageSelected(i);

                onPageChanged(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Lets the selected page refresh itself; position indexes pages in the same order the pager
     * adapter serves them.
     */
    public void notifyFragmentSelected(int position) {
        pages.get(position).onPageShown();
    }

    public void bindViews() {
        views = new TutorialActivity3.Views();
        views.pager = (ViewPager) findViewById(R.id.viewPager);
        views.dotsLayout = (LinearLayout) findViewById(R.id.circleLayout);
        views.nextButton = (ImageView) findViewById(R.id.next);
        views.previousButton = (ImageView) findViewById(R.id.previous);
        views.doneButton = (TextView) findViewById(R.id.done);

        MainApplication.applyBoldTypeface(views.doneButton);

        views.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextClicked();

                // setCurrentItem triggers the page listener, which updates currentPage, so it is
                // not changed here.
                if (currentPage < pages.size() - 1)
                    views.pager.setCurrentItem(currentPage + 1);
            }
        });

        views.previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPreviousClicked();

                if (currentPage > 0)
                    views.pager.setCurrentItem(currentPage - 1);
            }
        });

        views.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onDoneClicked runs before finish, so the subclass can act while the activity is
                // still open.
                onDoneClicked();
                finish();
            }
        });
    }
}
