/*
 * Fragment base for tutorial pages; onPageShown runs whenever the pager selects the page.
 */
package com.qualaro.android.booket.tutorial;

import android.support.v4.app.Fragment;

public abstract class TutorialPage extends Fragment {
    public abstract void onPageShown();
}
