/*
 * Supplies one PdfPageFragment per EBookPage to a ViewPager and tracks which pages have reported
 * that they are ready. instantiateItem records each live fragment by position and wraps its
 * callback so that loadedFlags is updated before the call is forwarded to the outer listener.
 * destroyItem drops the fragment from that record. A listener set later is told at once about
 * every page already flagged ready.
 */
package com.qualaro.android.booket.pdfreader.adapter;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.qualaro.android.booket.pdfreader.PdfPageFragment;
import com.qualaro.android.booket.pdfreader.modules.EBookPage;

import java.util.List;

public class BookPagerAdapter extends FragmentStatePagerAdapter {

    private List<EBookPage> pages;
    private PdfPageFragment.PageCallback listener;
    private SparseArray<PdfPageFragment> fragments = new SparseArray<>();
    /**
     * Holds one ready flag per page, sized to the page count when the adapter is built.
     */
    private boolean[] loadedFlags;

    public BookPagerAdapter(FragmentManager fm, List<EBookPage> pages) {
        super(fm);
        this.pages = pages;
        this.loadedFlags = new boolean[pages.size()];
    }

    /**
     * Replays onPageReady for every page already flagged, so a listener attached after pages
     * loaded still hears about them.
     */
    public void setListener(PdfPageFragment.PageCallback listener){
        this.listener = listener;
        // notify
        for(int i=0; i<loadedFlags.length; i++){
            if(loadedFlags[i] == true){
                this.listener.onPageReady(getFragmentAt(i));
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        return createFragment(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        PdfPageFragment fragment = (PdfPageFragment)super.instantiateItem(container, position);
        fragments.put(position, fragment);
        fragment.setPageCallback(new PdfPageFragment.PageCallback() {
            @Override
            public void onPageReady(PdfPageFragment fragment) {
                // Uses the position captured from instantiateItem, so the flag matches this
                // fragment's slot in the pager.
                loadedFlags[position] = true;
                if(listener !=null)
                    listener.onPageReady(fragment);
            }
            @Override
            public void onPageDetached(int pageIndex) {
                loadedFlags[position] = false;
                if(listener !=null)
                    listener.onPageDetached(pageIndex);
            }
        });
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public Parcelable saveState(){
        // Returning null hands no saved fragment state back to the pager.
        return null;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    public boolean isPageLoaded(int index){
        // An index past the end counts as not loaded instead of throwing. A negative index still
        // throws.
        if(index >= loadedFlags.length)
            return false;
        return loadedFlags[index];
    }

    public PdfPageFragment getFragmentAt(int index){
        // Returns null when no live fragment is recorded at that index.
        return fragments.get(index);
    }

    public PdfPageFragment createFragment(int position){
        return PdfPageFragment.newInstance(this.pages.get(position), position);
    }

}
