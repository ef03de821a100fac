/*
 * Drives the reader's overlay toolbar: it inflates a set of sub-panels (main bar, annotation,
 * search, preview, more, filter), shows one of them at a time, and turns each button tap into a
 * call on one static RPanelListener. It registers with the PDFReaderManager singleton, and
 * onStateChanged pulls the manager's current PDFReaderState into the widgets, so the manager holds
 * the page, search, bookmark and filter values the panel displays. Child views are looked up in
 * onFinishInflate, so the setters need that callback to have run first. A fading toast line shares
 * the panel and is timed by toastHideTime.
 */
package com.qualaro.android.booket.pdfreader.customviews;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.pdfreader.PDFReaderManager;
import com.qualaro.android.booket.pdfreader.modules.PDFReaderOptions;
import com.qualaro.android.booket.pdfreader.modules.PDFReaderState;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.avloadingindicatorview.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class RPanel extends RelativeLayout implements PDFReaderManager.ReaderStateListener
{
    /**
     * Holder for the child views; it is null until onFinishInflate runs, so every setter below
     * needs inflation to have finished.
     */
    private PanelViews views;
    private Context context;
    /**
     * Number of the sub-panel showLayout last applied. It starts at 0, which matches no case, so a
     * first call with any case applies; it is also saved and restored with the instance state.
     */
    private int layoutState;
    /**
     * Wall-clock time in milliseconds after which the current toast may hide; the delayed runnable
     * in showToast reads it.
     */
    private long toastHideTime;
    /**
     * Snapshot of the manager's state taken in the constructor; within this class it is only read
     * to preselect the annotation colour.
     */
    PDFReaderState readerState;
    PDFReaderManager pdfReader;
    /**
     * Static, so shared by every RPanel instance: underline and note set it true, done and cancel
     * set it false, and the annotation toggle sets it to the listener's answer; each of these
     * changes only happens when a listener is set. onFinishInflate resets it to false.
     */
    public static boolean annotating;
    /**
     * Static as well, so the instance setter below replaces the listener for all panels; every
     * button handler checks it for null and does nothing without it.
     */
    static RPanelListener listener;

    public void setOnRPanelInteractionListener(RPanelListener listener) {
        this.listener = listener;
    }

    /**
     * Registers this view with the manager so it receives onStateChanged, inflates the children,
     * then caches the manager and its current state; readerState is read by onFinishInflate to
     * preselect the annotation colour.
     */
    public RPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.context = context;
        PDFReaderManager.getInstance().addStateListener(this);
        inflateLayout(context);
        pdfReader = PDFReaderManager.getInstance();
        readerState = pdfReader.getCurrentState();
    }

    /**
     * Inflates the panel layout with this view as root and attaches it, so the child ids resolve
     * through this view's findViewById.
     */
    private void inflateLayout(Context context)
    {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.layout_r_panel, this);
    }

    /**
     * Shows exactly one sub-panel and hides the other five: 1 main bar, 2 annotation, 3 search, 4
     * preview, 5 more, 6 filter. Any other value changes no visibility but is still stored in
     * layoutState.
     */
    private void showLayout(int state)
    {
        // Repeating the current state does nothing; onStateChanged sets layoutState to -1 first
        // when it must force the visibilities to be reapplied.
        if (layoutState == state) return;
        switch (state)
        {
            case 1:
                views.layout.setVisibility(View.VISIBLE);
                views.annotationLayout.setVisibility(View.GONE);
                views.searchLayout.setVisibility(View.GONE);
                views.previewLayout.setVisibility(View.GONE);
                views.moreLayout.setVisibility(View.GONE);
                views.filterLayout.setVisibility(View.GONE);
                break;
            case 2:
                views.layout.setVisibility(View.GONE);
                views.annotationLayout.setVisibility(View.VISIBLE);
                views.searchLayout.setVisibility(View.GONE);
                views.previewLayout.setVisibility(View.GONE);
                views.moreLayout.setVisibility(View.GONE);
                views.filterLayout.setVisibility(View.GONE);
                break;
            case 3:
                views.layout.setVisibility(View.GONE);
                views.annotationLayout.setVisibility(View.GONE);
                views.searchLayout.setVisibility(View.VISIBLE);
                views.previewLayout.setVisibility(View.GONE);
                views.moreLayout.setVisibility(View.GONE);
                views.filterLayout.setVisibility(View.GONE);
                break;
            case 4:
                views.layout.setVisibility(View.GONE);
                views.annotationLayout.setVisibility(View.GONE);
                views.searchLayout.setVisibility(View.GONE);
                views.previewLayout.setVisibility(View.VISIBLE);
                views.moreLayout.setVisibility(View.GONE);
                views.filterLayout.setVisibility(View.GONE);
                break;
            case 5:
                views.layout.setVisibility(View.GONE);
                views.annotationLayout.setVisibility(View.GONE);
                views.searchLayout.setVisibility(View.GONE);
                views.previewLayout.setVisibility(View.GONE);
                views.moreLayout.setVisibility(View.VISIBLE);
                views.filterLayout.setVisibility(View.GONE);
                break;
            case 6:
                views.layout.setVisibility(View.GONE);
                views.annotationLayout.setVisibility(View.GONE);
                views.searchLayout.setVisibility(View.GONE);
                views.previewLayout.setVisibility(View.GONE);
                views.moreLayout.setVisibility(View.GONE);
                views.filterLayout.setVisibility(View.VISIBLE);
                break;
        }
        layoutState = state;
    }

    /**
     * Wires the inflated children: looks up every view into PanelViews, applies the light typeface
     * to the four text views, colours the three swatches from annotation colour slots 0 to 2,
     * preselects the one in readerState, hides features the app data disables, attaches one click
     * or editor listener per control and finally shows the main bar.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        views = new PanelViews();
        views.rootLayout = findViewById(R.id.rootLayout);
        views.layout = findViewById(R.id.layout);
        views.annotationLayout = findViewById(R.id.annotationLayout);
        views.annotation = findViewById(R.id.annotation);
        views.underline = findViewById(R.id.underline);
        views.note = findViewById(R.id.note);
        views.home = findViewById(R.id.home);
        views.more = findViewById(R.id.more);
        views.backPage = findViewById(R.id.backPage);
        views.goToPage = findViewById(R.id.goToPage);
        views.tableOfContent = findViewById(R.id.tableOfContent);
        views.searchInBook = findViewById(R.id.search_in_book);
        views.nightMode = findViewById(R.id.night_mode);
        views.bookmark = findViewById(R.id.bookmark);
        views.bookmarkLoading = findViewById(R.id.bookmarkLoading);
        views.done = findViewById(R.id.done);
        views.doneLoading = findViewById(R.id.doneLoading);
        views.addText = findViewById(R.id.addText);
        views.cancel = findViewById(R.id.cancel);
        views.color1 = findViewById(R.id.color1);
        views.color2 = findViewById(R.id.color2);
        views.color3 = findViewById(R.id.color3);
        views.toastLayout = findViewById(R.id.toastLayout);
        views.toast = findViewById(R.id.toast);
        views.searchLayout = findViewById(R.id.searchLayout);
        views.searchText = findViewById(R.id.searchText);
        views.searchCurrentIndex = findViewById(R.id.searchCurrentIndex);
        views.next = findViewById(R.id.next);
        views.previous = findViewById(R.id.previous);

        views.previewLayout = findViewById(R.id.previewLayout);
        views.previewCurrentIndex = findViewById(R.id.previewCurrentIndex);

        views.moreLayout = findViewById(R.id.moreLayout);
        views.moreBack = findViewById(R.id.moreBack);
        views.crop = findViewById(R.id.crop);
        views.filter = findViewById(R.id.filter);

        views.filterLayout = findViewById(R.id.filterLayout);
        views.filterBack = findViewById(R.id.filterBack);
        views.none = findViewById(R.id.none);
        views.sepia = findViewById(R.id.sepia);
        views.invert = findViewById(R.id.invert);
        views.pixel = findViewById(R.id.pixel);

        MainApplication.applyLightTypeface(views.toast);
        MainApplication.applyLightTypeface(views.searchText);
        MainApplication.applyLightTypeface(views.searchCurrentIndex);
        MainApplication.applyLightTypeface(views.previewCurrentIndex);

        // Swatch n shows manager colour slot n, matching the index each swatch sends through
        // onColorSelected below.
        views.color1.setColor(PDFReaderManager.getInstance().getAnnotationColor(0));
        views.color2.setColor(PDFReaderManager.getInstance().getAnnotationColor(1));
        views.color3.setColor(PDFReaderManager.getInstance().getAnnotationColor(2));
        setAnnotationColor(readerState.annotationSelectedColor);
        annotating = false;

        // With highlighting disabled, the bookmark button and all three annotation entry buttons
        // are gone from the main bar.
        if (!AppDataManager.getInstance().isHighlightPdfEnabled()) {
            views.bookmark.setVisibility(GONE);
            views.annotation.setVisibility(GONE);
            views.underline.setVisibility(GONE);
            views.note.setVisibility(GONE);
        }

        if (!AppDataManager.getInstance().isCropPdfEnabled()) {
            views.crop.setVisibility(GONE);
        }

        views.annotation.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The toggle's return value becomes the shared annotating flag, so the listener
                // decides whether annotation mode is now on.
                if (listener != null)
                    annotating = listener.onAnnotationToggle();
            }
        });

        views.underline.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null) {
                    listener.onUnderline();
                    annotating = true;
                }
            }
        });

        views.note.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null) {
                    listener.onNote();
                    annotating = true;
                }
            }
        });

        views.home.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onHome();
            }
        });

        views.more.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onMore();
            }
        });

        // The back-page button reports onHome, the same callback as the home button.
        views.backPage.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onHome();
            }
        });

        views.goToPage.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the Go action is handled; returning false for other actions leaves them to
                // the editor's default handling.
                if(actionId == EditorInfo.IME_ACTION_GO)
                {
                    int page = -1;
                    // An empty field consumes the action without calling the listener.
                    if (views.goToPage.getText().length() == 0) return true;
                    else
                    {
                        // The field shows 1-based page numbers
                        page = Integer.parseInt(views.goToPage.getText().toString()) - 1;
                    }
                    // Example: typing 12 and pressing Go sends page 11; setGoToPageText does the
                    // reverse conversion.
                    if (listener != null)
                        listener.onGoToPage(page);
                    return true;
                }
                return false;
            }
        });

        views.tableOfContent.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onTableOfContents();
            }
        });

        views.searchInBook.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onSearch();
            }
        });

        views.nightMode.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onNightMode();
            }
        });

        views.bookmark.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onBookmark();
            }
        });

        views.done.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null) {
                    listener.onDone();
                    // Done and cancel both leave annotation mode, but only once a listener has
                    // been told.
                    annotating = false;
                }
            }
        });

        views.addText.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onAddText();
            }
        });

        views.cancel.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null) {
                    listener.onCancel();
                    annotating = false;
                }
            }
        });

        views.color1.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Indices 0, 1 and 2 match the annotation colour slots used to colour the swatches
                // above.
                if (listener != null)
                    listener.onColorSelected(0);
            }
        });

        views.color2.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onColorSelected(1);
            }
        });

        views.color3.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onColorSelected(2);
            }
        });

        views.next.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onNextResult();
            }
        });

        views.previous.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onPreviousResult();
            }
        });

        views.moreBack.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onMoreBack();
            }
        });

        views.crop.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onCrop();
            }
        });

        views.filter.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onFilter();
            }
        });

        views.filterBack.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onFilterBack();
            }
        });

        views.none.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onFilterNone();
            }
        });

        views.sepia.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onFilterSepia();
            }
        });

        views.invert.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onFilterInvert();
            }
        });

        views.pixel.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onFilterPixel();
            }
        });

        // With layoutState at its initial 0, this call applies and the panel opens on the main
        // bar.
        showLayout(1);
    }

    /**
     * Only swaps the icon; the night-mode value itself comes from the reader state.
     */
    public void setNightModeEnable(boolean enable)
    {
        if (enable)
        {
            views.nightMode.setImageResource(R.drawable.night_on);
        }
        else
        {
            views.nightMode.setImageResource(R.drawable.night_off);
        }
    }

    public void setCropEnable(boolean enable)
    {
        if (enable)
        {
            views.crop.setImageResource(R.drawable.croped);
        }
        else
        {
            views.crop.setImageResource(R.drawable.crop);
        }
    }

    /**
     * Replaces the done button with a loading indicator while enabled and swaps them back when
     * disabled; through this method the two are never both visible.
     */
    public void setAnnotationDoneLoadingEnable(boolean enable)
    {
        if (enable)
        {
            views.doneLoading.setVisibility(View.VISIBLE);
            views.done.setVisibility(View.GONE);
        }
        else
        {
            views.doneLoading.setVisibility(View.GONE);
            views.done.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the swatch at index as selected and clears the others; for index 1 only color2 shows
     * its border, and an index outside 0 to 2 clears all three.
     */
    public void setAnnotationColor(int index)
    {
        List<RPanelColor> colors = new ArrayList<>();
        colors.add(views.color1);
        colors.add(views.color2);
        colors.add(views.color3);
        for (int i = 0 ; i < colors.size(); i++)
        {
            if (i == index)
            {
                colors.get(i).setSelected(true);
            }
            else
            {
                colors.get(i).setSelected(false);
            }
        }
    }

    public void setBookmarkLoadingEnable(boolean enable)
    {
        if (enable)
        {
            views.bookmarkLoading.setVisibility(View.VISIBLE);
            views.bookmark.setVisibility(View.GONE);
        }
        else
        {
            views.bookmarkLoading.setVisibility(View.GONE);
            views.bookmark.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the loading indicator and shows the bookmark button first, so setting the icon always
     * ends a pending load.
     */
    public void setBookmarkEnable(boolean enable)
    {
        setBookmarkLoadingEnable(false);
        if (enable)
        {
            views.bookmark.setImageResource(R.drawable.bookmarked);
        }
        else
        {
            views.bookmark.setImageResource(R.drawable.bookmark);
        }
    }

    /**
     * Takes a 0-based page and shows it 1-based: page 0 shows 1.
     */
    public void setGoToPageText(int page)
    {
        views.goToPage.setText(String.valueOf(page + 1));
    }

    public void setSearchText(String text)
    {
        views.searchText.setText(text);
    }

    /**
     * The index is 0-based and shown 1-based: index 2 of 7 reads 3/7.
     */
    public void setSearchIndex(int index, int total)
    {
        views.searchCurrentIndex.setText((index + 1) + "/" + total);
    }

    /**
     * Same 1-based format as the search counter, for the preview page.
     */
    public void setPreviewIndex(int currentIndex, int total)
    {
        views.previewCurrentIndex.setText((currentIndex + 1) + "/" + total);
    }

    public void setFilterEnable(boolean enable)
    {
        if (enable)
        {
            views.filter.setVisibility(View.VISIBLE);
        }
        else
        {
            views.filter.setVisibility(View.GONE);
        }
    }

    /**
     * Selects the filter button whose name equals type exactly and deselects the rest; the two
     * lists are paired by position, so a new filter needs an entry in both at the same place. Any
     * other string leaves all four deselected.
     */
    public void setFilterType(String type)
    {
        List<ImageView> views = new ArrayList<>();
        views.add(this.views.none);
        views.add(this.views.sepia);
        views.add(this.views.invert);
        views.add(this.views.pixel);

        List<String> types = new ArrayList<>();
        types.add("none");
        types.add("sepia");
        types.add("invert");
        types.add("pixel");

        for (int i = 0; i < views.size(); i++)
        {
            if (type.equals(types.get(i)))
            {
                views.get(i).setSelected(true);
            }
            else
            {
                views.get(i).setSelected(false);
            }
        }
    }

    /**
     * Shows text for 2000 ms.
     */
    public void showToast(String text)
    {
        showToast(text, 2000);
    }

    /**
     * The same text as the toast currently shows is ignored until its hide time, so the timer is
     * not restarted. Each new text pushes toastHideTime out to now plus time, in milliseconds.
     */
    public void showToast(String text, int time)
    {
        if (text.equals(views.toast.getText().toString()) && System.currentTimeMillis() < toastHideTime) return;
        // Example: toast A at t=0 for 2000 ms sets the hide time to 2000; toast B at t=1500 moves
        // it to 3500, so A's runnable at t=2000 leaves the toast up and B's at t=3500 hides it.
        toastHideTime = System.currentTimeMillis() + time;
        views.toast.setText(text);
        showToastLayout();
        MainApplication.postToMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                // Skip hiding if a newer toast pushed the hide time further out
                boolean hide = (System.currentTimeMillis() >= toastHideTime - 100);
                // The 100 ms margin lets a runnable that fires slightly before the hide time still
                // hide the toast.
                if (hide)
                    hideToastLayout();
            }
        }, time);
    }

    public void showToastLayout()
    {
        // The view becomes visible when the fade-in starts, so it is seen during the animation and
        // a second call meanwhile returns here.
        if (views.toastLayout.getVisibility() == View.VISIBLE) return;
        Animation anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                views.toastLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        views.toastLayout.startAnimation(anim);
    }

    public void hideToastLayout()
    {
        // Only an INVISIBLE toast is skipped; the view stays visible during the fade-out and turns
        // INVISIBLE when it ends.
        if (views.toastLayout.getVisibility() == View.INVISIBLE) return;
        Animation anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                views.toastLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        views.toastLayout.startAnimation(anim);
    }

    /**
     * Fades the whole panel in with the app's own fade animation and notifies the listener right
     * away, before the animation finishes; an already visible panel returns early without
     * notifying.
     */
    public void showPanel()
    {
        if (views.rootLayout.getVisibility() == View.VISIBLE) return;
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                views.rootLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        views.rootLayout.startAnimation(anim);
        if (listener != null)
            listener.onPanelShown();
    }

    /**
     * Mirror of showPanel: fades out, hides the root at the end of the animation and reports
     * onPanelHidden immediately; a panel already INVISIBLE is skipped with no callback.
     */
    public void hidePanel()
    {
        if (views.rootLayout.getVisibility() == View.INVISIBLE) return;
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                views.rootLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        views.rootLayout.startAnimation(anim);
        if (listener != null)
            listener.onPanelHidden();
    }

    /**
     * Wraps the superclass state in a Bundle under superState and adds the current sub-panel
     * number, so onRestoreInstanceState must unwrap the same keys.
     */
    @Override
    public Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();

        Bundle state = new Bundle();
        state.putParcelable("superState", superState);

        state.putInt("layoutState", layoutState);
        return state;
    }

    /**
     * Unwraps the Bundle, restores layoutState, redraws from the manager's current state and hands
     * only the inner superState to the superclass; a non-Bundle state goes to the superclass
     * unchanged.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        if (state instanceof Bundle)
        {
            Bundle bundle = (Bundle) state;
            layoutState = bundle.getInt("layoutState");
            state = bundle.getParcelable("superState");
            // When the current state has the panel open, onStateChanged replaces the restored
            // layoutState with the state's own layoutState.
            onStateChanged(PDFReaderManager.getInstance().getCurrentState());
        }

        super.onRestoreInstanceState(state);
    }

    /**
     * Applies a reader state to the widgets. Visibility of the whole panel follows the manager's
     * current state, while the sub-panel and widget values follow the state passed in.
     */
    @Override
    public void onStateChanged(PDFReaderState state) {
        if (pdfReader.getCurrentState().panelIsOpen)
        {
            showPanel();
        }
        else
        {
            hidePanel();
        }

        if (state.panelIsOpen)
        {
            // -1 never equals a real sub-panel number, so showLayout reapplies the visibilities.
            layoutState = -1;
            showLayout(state.layoutState);
        }

        // Read mode pushes every widget value; Preview mode only updates the search fields and the
        // preview counter.
        if (pdfReader.getCurrentOptions().getType() == PDFReaderOptions.Type.Read) {
            setCropEnable(state.cropEnable);
            setNightModeEnable(state.nightmodeEnable);
            setAnnotationDoneLoadingEnable(state.annotationDoneLoadingEnable);
            setAnnotationColor(state.annotationSelectedColor);
            setBookmarkLoadingEnable(state.bookmarkLoadingEnable);
            // setBookmarkEnable would hide the loading indicator again, so the bookmarked icon is
            // set only once loading has ended.
            if (!state.bookmarkLoadingEnable)
                setBookmarkEnable(state.bookmarkEnable);
            setGoToPageText(state.currentEBookPage);
            setFilterType(state.filterType);
            setSearchText(state.searchText);
            setSearchIndex(state.currentSearchIndex, state.searchTotalCount);
        }
        if (pdfReader.getCurrentOptions().getType() == PDFReaderOptions.Type.Preview) {
            setSearchText(state.searchText);
            setSearchIndex(state.currentSearchIndex, state.searchTotalCount);
            // The preview total is the book's page count, so the counter is only updated when a
            // current book and its page list exist.
            if (PDFReaderManager.getInstance().getCurrentBook() != null && PDFReaderManager.getInstance().getCurrentBook().pages != null)
                setPreviewIndex(state.currentEBookPage, PDFReaderManager.getInstance().getCurrentBook().pages.size());
        }
    }

    /**
     * Holds the inflated children by role so the rest of the class does not repeat findViewById;
     * filled once in onFinishInflate.
     */
    class PanelViews
    {
        RelativeLayout rootLayout;
        LinearLayout layout;
        ImageView annotation;
        ImageView underline;
        ImageView note;
        ImageView home;
        ImageView more;
        ImageView backPage;
        EditText goToPage;
        ImageView tableOfContent;
        ImageView searchInBook;
        ImageView nightMode;
        ImageView bookmark;
        AVLoadingIndicatorView bookmarkLoading;
        LinearLayout annotationLayout;
        ImageView done;
        AVLoadingIndicatorView doneLoading;
        ImageView addText;
        ImageView cancel;
        RPanelColor color1;
        RPanelColor color2;
        RPanelColor color3;
        LinearLayout toastLayout;
        TextView toast;

        LinearLayout searchLayout;
        TextView searchText;
        TextView searchCurrentIndex;
        ImageView next;
        ImageView previous;

        LinearLayout previewLayout;
        TextView previewCurrentIndex;

        LinearLayout moreLayout;
        ImageView moreBack;
        ImageView crop;
        ImageView filter;

        LinearLayout filterLayout;
        ImageView filterBack;
        ImageView none;
        ImageView sepia;
        ImageView invert;
        ImageView pixel;
        
    }

    /**
     * Callbacks from the panel's controls to its host. Each is invoked only when a listener is
     * set; onGoToPage receives a 0-based page, onColorSelected an index from 0 to 2, and
     * onAnnotationToggle returns the new annotation mode.
     */
    public interface RPanelListener
    {
        void onPanelShown();

        void onGoToPage(int pageNumber);
        
        void onPanelHidden();

        void onColorSelected(int index);

        boolean onAnnotationToggle();

        void onUnderline();

        void onNote();

        void onHome();

        void onMore();

        void onMoreBack();

        void onFilter();

        void onFilterBack();

        void onCrop();

        void onFilterNone();

        void onFilterSepia();

        void onFilterInvert();

        void onFilterPixel();

        void onTableOfContents();

        void onSearch();

        void onNightMode();

        void onBookmark();

        void onDone();

        void onAddText();

        void onCancel();

        void onNextResult();

        void onPreviousResult();
    }
}
