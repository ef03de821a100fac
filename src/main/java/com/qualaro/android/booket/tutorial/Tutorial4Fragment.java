/*
 * Shows the fourth tutorial page. onCreateView inflates its layout, and bindViews looks up the
 * title and body text views and gives them bold and light typefaces.
 */
package com.qualaro.android.booket.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;

public class Tutorial4Fragment extends TutorialPage {
    public static class Tutorial4Texts {
        TextView title;
        TextView body;
    }

    /**
     * Static, so it holds the views of the most recently created instance and is overwritten each
     * time bindViews runs.
     */
    public static Tutorial4Fragment.Tutorial4Texts texts;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tutorial4, container, false);

        bindViews(rootView);

        return rootView;
    }


    /**
     * There is nothing to refresh when the pager selects this page.
     */
    @Override
    public void onPageShown() {

    }

    public void bindViews(View container){
        texts = new Tutorial4Texts();

        texts.title = (TextView) container.findViewById(R.id.t1);
        texts.body = (TextView) container.findViewById(R.id.t2);

        MainApplication.applyBoldTypeface(texts.title);
        MainApplication.applyLightTypeface(texts.body);
    }
}
