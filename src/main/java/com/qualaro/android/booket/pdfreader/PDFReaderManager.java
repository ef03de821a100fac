/*
 * Singleton that runs the in-app book reader. It keeps a list of opened reader sessions, pairing
 * each PDFReaderOptions with its persisted PDFReaderState by list position. It wires the pager,
 * page adapter and control panel to the current state, and loads books, search previews and pages
 * from memory caches, decrypted offline files or network requests. Panel and pager events go
 * through setters that change the current state and then call notifyStateListeners. Annotations
 * and bookmarks are written to a local store first and mirrored to the server, and syncAnnotations
 * reconciles pending adds and removals.
 */
package com.qualaro.android.booket.pdfreader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.api.SearchInBookRequest;
import com.qualaro.android.booket.modules.Pagination;
import com.qualaro.android.booket.modules.SearchInBookResult;
import com.qualaro.android.booket.modules.book.Book;
import com.qualaro.android.booket.pdfreader.api.AnnotationListRequest;
import com.qualaro.android.booket.pdfreader.api.AnnotationPostRequest;
import com.qualaro.android.booket.pdfreader.api.DeleteAnnotationRequest;
import com.qualaro.android.booket.pdfreader.api.EBookPageRequest;
import com.qualaro.android.booket.pdfreader.api.EBookRequest;
import com.qualaro.android.booket.pdfreader.api.PreviewRequest;
import com.qualaro.android.booket.pdfreader.adapter.BookPagerAdapter;
import com.qualaro.android.booket.pdfreader.customviews.RAnnotationView;
import com.qualaro.android.booket.pdfreader.customviews.RPanel;
import com.qualaro.android.booket.pdfreader.customviews.RViewPager;
import com.qualaro.android.booket.pdfreader.modules.Annotation;
import com.qualaro.android.booket.pdfreader.modules.EBook;
import com.qualaro.android.booket.pdfreader.modules.EBookPage;
import com.qualaro.android.booket.pdfreader.modules.OfflineEBook;
import com.qualaro.android.booket.pdfreader.modules.PDFReaderOptions;
import com.qualaro.android.booket.pdfreader.modules.PDFReaderState;
import com.qualaro.android.booket.pdfreader.modules.Rectangle;
import com.qualaro.android.booket.pdfreader.modules.ScalePoint;
import com.qualaro.android.booket.pdfreader.modules.Word;
import com.qualaro.android.booket.receivers.ServiceResultReceiver;
import com.qualaro.android.booket.services.DownloadBookService;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ErrorMessages;
import com.qualaro.android.booket.utilities.EventTracker;
import com.qualaro.android.booket.utilities.MiscUtils;
import com.qualaro.android.booket.utilities.ResultHolder;
import com.qualaro.android.booket.utilities.ServerUrls;
import com.qualaro.android.booket.utilities.crypto.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PDFReaderManager {

    public static final String TAG = "c";

    /**
     * Takes the source position in frame 0 of a new Throwable, which is this method's own frame,
     * and joins it with a dash to the position getLineNumberText reports from its own frame.
     */
    public static String getCallerLocation() {
        return new Throwable().getStackTrace()[0].getLineNumber() + "-" + getLineNumberText();
    }

    /**
     * Logs at verbose level, using the runtime class's simple name as the tag, so anonymous
     * listener classes produce an empty tag.
     */
    public static void logVerbose(Object caller, String text) {
        Log.v(caller.getClass().getSimpleName(), text);
    }

    /**
     * Created eagerly when the class loads. The constructor therefore restores saved sessions from
     * preferences before any caller touches the instance.
     */
    private static PDFReaderManager instance = new PDFReaderManager();
    private RViewPager viewPager;
    private BookPagerAdapter pageManager;
    private boolean preloadEnabled;
    private RPanel panel;

    /**
     * Local annotation database shared by the save, delete and sync paths. It is also the source
     * every refreshPageAnnotations call reads from.
     */
    private AnnotationDatabaseHelper annotationStore = new AnnotationDatabaseHelper(MainApplication.appContext);
    private ServiceResultReceiver downloadListener;
    private ReaderCallback readerCallback;

    public static PDFReaderManager getInstance() {
        return instance;
    }

    /**
     * Index into both optionsList and statesList, which stay parallel. Every getCurrent* accessor
     * relies on it pointing at a valid entry.
     */
    private int currentIndex = -1;
    /**
     * Full books keyed by book token. Entries are added only after a successful offline read or
     * network load, so a failed load is retried on the next call.
     */
    private Map<String, EBook> bookCache = new HashMap<>();
    /**
     * Search previews keyed as token + "-" + query; for example, token "abc" and query "cat" give
     * "abc-cat". getCurrentBook and getCurrentPage rebuild the same key from the current options.
     */
    private Map<String, EBook> previewCache = new HashMap<>();
    /**
     * Pages keyed as token + "-" + pageIndex. The same EBookPage object is also placed into the
     * cached book's page list, so refreshing annotations here also updates the page the pager
     * reads.
     */
    private Map<String, EBookPage> pageCache = new HashMap<>();

    /**
     * Opened sessions in opening order. An entry at position i belongs with statesList entry i,
     * and loadPreferences discards both lists if their sizes differ.
     */
    private List<PDFReaderOptions> optionsList = new ArrayList<>();
    private List<PDFReaderState> statesList = new ArrayList<>();

    /**
     * Private so getInstance is the only access path. Loading here lets a restarted process resume
     * the last Read session.
     */
    private PDFReaderManager() {
        loadPreferences();
    }

    /**
     * Each listener is stored with the options that were current when it registered.
     * notifyStateListeners uses that pairing to reach only listeners for the book now on screen.
     */
    private List<Pair<ReaderStateListener, PDFReaderOptions>> stateListeners = new ArrayList<>();

    public void openReader(Activity context, PDFReaderOptions options) {
        openReader(context, options, false);
    }

    /**
     * Reuses a session whose options are equal, or appends a new one, then stamps the start time,
     * logs the reading start and launches the reader activity. isOfflineLibrary is only passed on
     * as the FROM_LIBRARY extra.
     */
    public void openReader(Activity context, PDFReaderOptions options, boolean isOfflineLibrary) {

        boolean exists = false;
        // A matching entry is reused with a mellowReset of its state. Here the chosen index
        // changes only in memory, because savePreferences runs only in the new-entry branch.
        for(int i = 0; i < optionsList.size(); i++) {
            PDFReaderOptions option = optionsList.get(i);
            if(options.equals(option)) {
                currentIndex = i;
                statesList.get(i).mellowReset();
                exists = true;
                break;
            }
        }

        // A new session starts with a fresh state built from its options. Both lists grow
        // together, so the new entry's index is size - 1.
        if(!exists) {
            PDFReaderState newState = new PDFReaderState(options);

            optionsList.add(options);
            statesList.add(newState);
            currentIndex = optionsList.size() - 1;

            savePreferences();
        }

        // The start time is set before logReadingBegin, so the tracker can see it in the options
        // it receives.
        options.setStartTime(System.currentTimeMillis());
        EventTracker.logReadingBegin(options);

        context.startActivity(new Intent(context, NativePDFReaderActivity.class).putExtra("FROM_LIBRARY", isOfflineLibrary));
    }

    /**
     * When the list is empty, for example after the process was recreated, saved sessions are
     * reloaded first. Null is returned only if nothing was saved.
     */
    public PDFReaderOptions getCurrentOptions() {
        if(optionsList.size() == 0) {
            loadPreferences();
            if(optionsList.size() == 0) {
                return null;
            }
        }
        return optionsList.get(currentIndex);
    }

    /**
     * Same lazy reload as getCurrentOptions. Both lists come from the same loadPreferences call,
     * so they fill up together.
     */
    public PDFReaderState getCurrentState() {
        if(statesList.size() == 0) {
            loadPreferences();
            if(statesList.size() == 0) {
                return null;
            }
        }
        return statesList.get(currentIndex);
    }

    /**
     * Chooses the cache from the session type, so a Preview session with the same token as a Read
     * session still gets its own search-specific book. Other types give null.
     */
    public EBook getCurrentBook() {
        if(getCurrentOptions().getType() == PDFReaderOptions.Type.Read) {
            return bookCache.get(getCurrentOptions().getBookToken());
        }
        else if(getCurrentOptions().getType() == PDFReaderOptions.Type.Preview) {
            return previewCache.get(getCurrentOptions().getBookToken() + "-" + getCurrentOptions().getSearch());
        }
        return null;
    }

    /**
     * currentEBookPage is used as a position in the book's pages list. This throws if the book is
     * not cached yet, so callers guard with pageManager.isPageLoaded.
     */
    public EBookPage getCurrentPage() {
        if(getCurrentOptions().getType() == PDFReaderOptions.Type.Read) {
            return bookCache.get(getCurrentOptions().getBookToken()).pages.get(getCurrentState().currentEBookPage);
        }
        else if(getCurrentOptions().getType() == PDFReaderOptions.Type.Preview) {
            return previewCache.get(getCurrentOptions().getBookToken() + "-" + getCurrentOptions().getSearch()).pages.get(getCurrentState().currentEBookPage);
        }
        return null;
    }

    /**
     * Asks the adapter for the fragment at the current pager position. That fragment holds the
     * annotation view used for drawing and hit tests.
     */
    public PdfPageFragment getCurrentPageView() {
        return pageManager.getFragmentAt(getCurrentState().currentEBookPage);
    }

    public RAnnotationView getCurrentAnnotationView() {
        return getCurrentPageView().getAnnotationView();
    }

    /**
     * Switching preload off also persists the session lists. Switching it on only affects later
     * preloadPages calls.
     */
    public void setPreloadEnabled(boolean preloadEnabled) {
        this.preloadEnabled = preloadEnabled;
        if(!preloadEnabled) {
            savePreferences();
        }
    }

    public void setDownloadListener(ServiceResultReceiver downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void setReaderCallback(ReaderCallback readerCallback) {
        this.readerCallback = readerCallback;
    }

    public void clearReaderCallback(ReaderCallback readerCallback) {
        this.readerCallback = null;
    }

    public ReaderCallback getReaderCallback() {
        return readerCallback;
    }

    /**
     * Pairs the listener with the current options. Registering the same listener twice stores two
     * pairs and results in two callbacks.
     */
    public void addStateListener(ReaderStateListener listener) {
        synchronized (this) {
            stateListeners.add(new Pair<>(listener, getCurrentOptions()));
        }
    }

    /**
     * Pair equality compares both members. Removal therefore succeeds only if the current options
     * equal the ones recorded when the listener was added.
     */
    public void removeStateListener(ReaderStateListener listener) {
        synchronized (this) {
            stateListeners.remove(new Pair<>(listener, getCurrentOptions()));
        }
    }

    /**
     * Routes every panel button to the matching state change. Most handlers change state silently
     * and then send one notification, so listeners redraw once per tap.
     */
    public void setPanel(RPanel panel) {
        this.panel = panel;
        this.panel.setOnRPanelInteractionListener(new RPanel.RPanelListener() {
            // The toggle is refused (returns false) unless the current page is loaded and has both
            // paragraphs and elements. Without these there is no text to select for highlighting.
            @Override
            public boolean onAnnotationToggle() {

                if(!pageManager.isPageLoaded(getCurrentState().currentEBookPage)) {
                    return false;
                }

                if(getCurrentPage().paragraphs.size() == 0) {
                    return false;
                }

                if(getCurrentPage().elements.size() == 0) {
                    return false;
                }

                // Type and mode are set with a dummy flag that suppresses their own notifications.
                // The single notifyStateListeners below then reports both changes together.
                setAnnotationType("highlight", false);

                setAnnotationEnabled(!getCurrentState().annotationEnable, false);

                notifyStateListeners();

                return true;
            }

            @Override
            public void onUnderline() {

                // Underline uses the same guards as highlight except the elements check, so it can
                // open on pages that have paragraphs but no elements.
                if(!pageManager.isPageLoaded(getCurrentState().currentEBookPage)) {
                    return;
                }

                if(getCurrentPage().paragraphs.size() == 0) {
                    return;
                }

                setAnnotationType("underline", false);

                setAnnotationEnabled(!getCurrentState().annotationEnable, false);

                notifyStateListeners();

            }

            // Shape notes need only a loaded page, because they do not depend on page text.
            @Override
            public void onNote() {

                if(!pageManager.isPageLoaded(getCurrentState().currentEBookPage)) {
                    return;
                }

                setAnnotationType("shape", false);

                setAnnotationEnabled(!getCurrentState().annotationEnable, false);

                notifyStateListeners();

            }

            // Drops the search results used by getWordsForPage and lets the hosting screen reset
            // itself through the callback.
            @Override
            public void onHome() {
                Log.d("++++++++++++++++++", String.valueOf(searchResults));

                searchResults.clear();
                if(readerCallback != null) {
                    readerCallback.onReaderReset();
                }
            }

            // onMore, onMoreBack, onFilter and onFilterBack move layoutState along 1 ↔ 5 ↔ 6, the
            // same chain onBackPressed walks backwards.
            @Override
            public void onMore() {
                setLayoutState(5);

                notifyStateListeners();
            }

            @Override
            public void onMoreBack() {
                setLayoutState(1);

                notifyStateListeners();
            }

            @Override
            public void onFilter() {
                setLayoutState(6);

                notifyStateListeners();
            }

            @Override
            public void onFilterBack() {
                setLayoutState(5);

                notifyStateListeners();
            }

            // Toggles the flag that onPageSelected re-applies each time a Read page becomes
            // current.
            @Override
            public void onCrop() {
                setCropEnabled(!getCurrentState().cropEnable);
            }

            @Override
            public void onFilterNone() {
                setFilterType("none");
            }

            @Override
            public void onFilterSepia() {
                setFilterType("sepia");
            }

            @Override
            public void onFilterInvert() {
                setFilterType("invert");
            }

            @Override
            public void onFilterPixel() {
                setFilterType("pixel");
            }

            @Override
            public void onGoToPage(int index) {
                goToPage(index);
            }

            // The contents button opens the annotation editor callback, and the search button
            // below opens the annotation menu callback.
            @Override
            public void onTableOfContents() {
                showAnnotationEditor();
            }

            @Override
            public void onSearch() {
                showAnnotationMenu();
            }

            @Override
            public void onNightMode() {
                setNightModeEnabled(!getCurrentState().nightmodeEnable);
            }

            // A bookmark is added when the page has no live bookmark annotation, and removed
            // otherwise. It is keyed on the page object's own index rather than the pager
            // position.
            @Override
            public void onBookmark() {

                if(!pageManager.isPageLoaded(getCurrentState().currentEBookPage)) {
                    return;
                }

                Annotation bookmark = getBookmarkAnnotation(getCurrentState().currentEBookPage);

                boolean checked = bookmark == null;

                toggleBookmark(checked, getCurrentPage().index);

            }

            @Override
            public void onDone() {

                if(!pageManager.isPageLoaded(getCurrentState().currentEBookPage)) {
                    return;
                }

                getCurrentAnnotationView().getCurrentAnnotation();
                saveCurrentAnnotation();

            }

            // Passes the annotation currently being drawn to the host, which opens the text entry
            // for it.
            @Override
            public void onAddText() {
                openAnnotation(getCurrentAnnotationView().getCurrentAnnotation());
            }

            @Override
            public void onCancel() {
                exitAnnotationMode();
            }

            @Override
            public void onColorSelected(int colorIndex) {
                setAnnotationColor(colorIndex);
            }

            @Override
            public void onPanelShown() {

            }

            @Override
            public void onPanelHidden() {

            }

            @Override
            public void onNextResult() {
                goToNextSearchResult();
            }

            @Override
            public void onPreviousResult() {
                goToPreviousSearchResult();
            }
        });
    }

    /**
     * Installs tap and page-change handling on the pager and then restores the saved page
     * position. Call it after setPageManager and setPanel, because these handlers use both.
     */
    public void setViewPager(RViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.setOnViewPagerClickListener(new RViewPager.PageClickListener() {
            @Override
            public void onSingleTap(MotionEvent event) {

                if(!pageManager.isPageLoaded(getCurrentState().currentEBookPage)) {
                    return;
                }

                // Taps only act in normal reading mode. In zoom or annotation mode the gesture
                // belongs to that mode's own handling.
                if(!getCurrentState().zoomEnable && !getCurrentState().annotationEnable) {

                    // hitTestAnnotationAt returns the index of the touched annotation on the
                    // current page, or -1 if none was hit. A hit opens that annotation, and a miss
                    // closes the menu and toggles the panel.
                    int hitIndex = PDFReaderManager.getInstance().getCurrentAnnotationView().hitTestAnnotationAt(event);
                    if(hitIndex != -1) {
                        openAnnotation(getCurrentPage().annotations.get(hitIndex));
                    }
                    else {

                        hideAnnotationMenu();

                        // Preview sessions never toggle the panel, so a preview keeps the panel in
                        // whatever state it has.
                        if(getCurrentOptions().getType() != PDFReaderOptions.Type.Preview) {
                            setPanelOpen(!getCurrentState().panelIsOpen);
                        }
                    }

                }
            }

            // A double tap is ignored when the page is unloaded, annotation mode is active or PDF
            // zoom is turned off in app settings.
            @Override
            public void onDoubleTap(MotionEvent event) {

                if(!pageManager.isPageLoaded(getCurrentState().currentEBookPage)) {
                    return;
                }

                if(getCurrentState().annotationEnable) {
                    return;
                }

                if(!AppDataManager.getInstance().isZoomPdfEnabled()) {
                    return;
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // A zero offset means the pager has settled. Only real dragging falls through to
                // close an open panel in non-preview sessions.
                if(positionOffset == 0f && positionOffsetPixels == 0) {
                    return;
                }

                if(getCurrentState().panelIsOpen && getCurrentOptions().getType() != PDFReaderOptions.Type.Preview) {
                    setPanelOpen(false);
                }

            }

            @Override
            public void onPageSelected(int position) {
                // The position is stored before the page counter toast is shown. For example,
                // position 4 in a 120-page book shows "5/120".
                getCurrentState().currentEBookPage = position;

                panel.showToast((position + 1) + "/" + getCurrentBook().pages.size());

                // If the fragment is not ready yet, the PageCallback installed in setPageManager
                // runs the same logic when the page finishes loading.
                if(pageManager.isPageLoaded(position)) {
                    PDFReaderManager.this.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Position 0 is the pager's default, so only a non-zero saved page needs an explicit jump.
        if(getCurrentState().currentEBookPage != 0) {
            viewPager.setCurrentItem(getCurrentState().currentEBookPage);
        }
    }

    /**
     * The adapter's ready callback covers pages that finish loading after they were selected. It
     * runs onPageSelected only for the page still current at that moment.
     */
    public void setPageManager(BookPagerAdapter pageManager) {
        this.pageManager = pageManager;
        this.pageManager.setListener(new PdfPageFragment.PageCallback() {
            @Override
            public void onPageReady(PdfPageFragment fragment) {
                if(fragment.pageIndex == getCurrentState().currentEBookPage) {
                    onPageSelected(fragment.pageIndex);
                }
            }

            @Override
            public void onPageDetached(int index) {

            }
        });
    }

    private List<SearchInBookResult> searchResults = new ArrayList<>();

    public void setSearchResults(List<SearchInBookResult> searchInBookResults) {
        this.searchResults = searchInBookResults;
    }

    public List<SearchInBookResult> getSearchResults() {
        return searchResults;
    }

    /**
     * Returns the words of every search result whose page_index matches this page, in result
     * order. The list is empty when no search is active.
     */
    public List<Word> getWordsForPage(EBookPage page) {
        List<Word> words = new ArrayList<>();

        if(searchResults.size() > 0) {

            for(int i = 0; i < searchResults.size(); i++) {
                if(page.index == searchResults.get(i).page_index) {
                    words.add(searchResults.get(i).word);
                }
            }
        }

        return words;
    }

    /**
     * Out-of-range indexes are ignored. Otherwise the pager moves, the position is stored, the
     * counter toast is shown and, if the page is already loaded, its per-page state is applied
     * right away.
     */
    public void goToPage(int index) {

        //Safety mechanism for going out of bounds
        if(index < 0 || index >= getCurrentBook().pages.size()) {
            return;
        }

        viewPager.setCurrentItem(index);
        getCurrentState().currentEBookPage = index;

        panel.showToast((index + 1) + "/" + getCurrentBook().pages.size());

        if(pageManager.isPageLoaded(index)) {
            onPageSelected(index);
        }
    }

    /**
     * Applies per-page state after a page becomes current and loaded. Read sessions re-apply crop
     * and recompute the bookmark from the page's annotations, then send one notification. Preview
     * sessions only notify.
     */
    public void onPageSelected(int page) {
        getCurrentState().currentEBookPage = page;

        if(getCurrentOptions().getType() == PDFReaderOptions.Type.Read) {
            setCropEnabled(getCurrentState().cropEnable, false);

            // Bookmark state is derived from the page's annotations each time rather than kept per
            // page. This way it follows any add or delete made through the local store.
            boolean bookmarkEnabled = getBookmarkAnnotation(getCurrentState().currentEBookPage) != null;
            setBookmarkEnabled(bookmarkEnabled, false);
            notifyStateListeners();
        }
        else if(getCurrentOptions().getType() == PDFReaderOptions.Type.Preview) {
            notifyStateListeners();
        }

        // The first time a preview with hits lands on page 0, it jumps to the first result. The
        // flag is cleared first because goToSearchResult reaches goToPage, which can call back
        // into this method.
        if(page == 0 && getCurrentOptions().getType() == PDFReaderOptions.Type.Preview && getCurrentState().firstTimeInSearch && getCurrentState().searchTotalCount > 0) {

            getCurrentState().firstTimeInSearch = false;
            goToSearchResult(0);
        }
    }

    /**
     * Sends the current state only to listeners registered for the current book token. The
     * synchronized block matches the one used by add and remove.
     */
    public void notifyStateListeners() {

        Log.v("test", "Notifying");

        synchronized (this) {
            for(Pair<ReaderStateListener, PDFReaderOptions> listener : stateListeners) {
                if(listener != null && listener.second.getBookToken().equals(getCurrentOptions().getBookToken())) {
                    listener.first.onStateChanged(getCurrentState());
                }
            }
        }
    }

    /**
     * Undoes one level per press in this priority order: zoom, annotation mode, layout 6 to 5,
     * then 5 to 1. Only when none apply does it clear search results and listeners, log completion
     * and return false so the host can close.
     */
    public boolean onBackPressed() {
        if(getCurrentState().zoomEnable) {
            setZoomEnabled(false, null);
            return true;
        }
        else if(getCurrentState().annotationEnable) {
            setAnnotationEnabled(false);
            return true;
        }
        else if(getCurrentState().layoutState == 6) {
            setLayoutState(5);
            notifyStateListeners();
            return true;
        }
        else if(getCurrentState().layoutState == 5) {
            setLayoutState(1);
            notifyStateListeners();
            return true;
        }
        else {

            searchResults.clear();
            stateListeners = new ArrayList<>();
            stateListeners.clear();
            stateListeners = new ArrayList<>();

            EventTracker.logReadingComplete(getCurrentOptions());

            return false;
        }
    }

    /**
     * Does nothing when the requested state already matches, meaning a bookmark exists and enabled
     * is true, or none exists and enabled is false. Otherwise it sets the loading flag, deletes or
     * saves, and ends with one notification.
     */
    public void toggleBookmark(boolean enabled, int index) {

        Annotation currentAnnotation = getBookmarkAnnotation(getCurrentState().currentEBookPage);
        if((currentAnnotation != null && enabled) || (currentAnnotation == null && !enabled)) {
            return;
        }

        setBookmarkLoading(true);

        if(!enabled) {
            // The listener clears the loading flag and sets the bookmark flag silently. It then
            // notifies once, so both flags reach listeners in the same update.
            deleteAnnotation(currentAnnotation, new DeleteAnnotationRequest.DeleteAnnotationListener() {
                @Override
                public void onDeleteResult(ResultHolder resultHolder) {
                    setBookmarkLoading(false, false);
                    if(resultHolder.success) {
                        setBookmarkEnabled(false, false);
                    }
                    else {
                        setBookmarkEnabled(true, false);
                        ErrorMessages.showError(resultHolder);
                    }

                    notifyStateListeners();
                }
            });
        }
        else {
            Annotation annotation = new Annotation();
            annotation.type = "bookmark";

            annotation.color = "#ffffff";

            // A new bookmark is an Annotation with only type and color set. saveAnnotation fills
            // in the book token, page index and a time-based token.
            saveAnnotation(getCurrentBook().token, index, annotation, new AnnotationPostRequest.AnnotationPostListener() {
                @Override
                public void onAnnotationResult(ResultHolder resultHolder, Annotation annotation) {
                    setBookmarkLoading(false, false);
                    if (resultHolder.success) {
                        setBookmarkEnabled(true, false);
                    }
                    else {
                        setBookmarkEnabled(false, false);
                        ErrorMessages.showError(resultHolder);
                    }

                    notifyStateListeners();
                }
            });
        }

    }

    /**
     * Saves the annotation being drawn on the current page. Nothing happens if there is no
     * selection or no properties.
     */
    public void saveCurrentAnnotation() {

        Annotation annotation = getCurrentAnnotationView().getCurrentAnnotation();
        if(annotation != null && annotation.properties != null) {

            // A shape without text is not saved yet. The host collects its text, and
            // setAnnotationText calls back here for shapes.
            if(annotation.type.equals("shape") && TextUtils.isEmpty(annotation.text)) {
                readerCallback.onAnnotationSelected(annotation);
            }
            else {
                // The done-loading flag covers the save. On success the selection is cleared and
                // annotation mode is left before one notification; on failure the error is shown
                // and the mode stays open.
                setAnnotationDoneLoading(true);
                saveAnnotation(getCurrentBook().token, getCurrentState().currentEBookPage, annotation, new AnnotationPostRequest.AnnotationPostListener() {
                    @Override
                    public void onAnnotationResult(ResultHolder resultHolder, Annotation annotation) {
                        setAnnotationDoneLoading(false, false);
                        if(resultHolder.success) {
                            getCurrentAnnotationView().clearSelection();
                            setAnnotationEnabled(false, false);

                            notifyStateListeners();
                        }
                        else {
                            ErrorMessages.showError(resultHolder);
                        }
                    }
                });
            }
        }
    }

    public void exitAnnotationMode() {
        getCurrentAnnotationView().clearSelection();
        setAnnotationEnabled(false);
    }

    /**
     * Moves to the following hit and wraps at the end. With no current hit it starts at 0.
     */
    public void goToNextSearchResult() {
        if(getCurrentState().searchTotalCount == 0) {
            return;
        }

        if(getCurrentState().currentSearchIndex == -1) {
            goToSearchResult(0);
            return;
        }

        int desiredIndex = getCurrentState().currentSearchIndex;
        // On a hidden page, the move from its first hit skips all of its hits at once. For
        // example, at index 6 on a hidden page with 4 hits, the target becomes 10.
        if(getCurrentBook().pages.get(getCurrentState().currentSearchPage).is_hidden && getCurrentState().currentSearchPageIndex == 0) {
            desiredIndex += getCurrentBook().pages.get(getCurrentState().currentSearchPage).total_hits;
        }
        else {
            desiredIndex++;
        }
        // Adding the total before the modulo keeps the result in range both ways. For example,
        // with 10 hits, index 9 + 1 = 10, then 20 % 10 = 0.
        desiredIndex += getCurrentState().searchTotalCount;
        desiredIndex %= getCurrentState().searchTotalCount;

        goToSearchResult(desiredIndex);
    }

    /**
     * Moves to the preceding hit and wraps at the start. With no current hit it jumps to the last
     * one.
     */
    public void goToPreviousSearchResult() {
        if(getCurrentState().searchTotalCount == 0) {
            return;
        }

        if(getCurrentState().currentSearchIndex == -1) {
            goToSearchResult(getCurrentState().searchTotalCount - 1);
            return;
        }

        int desiredIndex = getCurrentState().currentSearchIndex;
        // From the last hit of a hidden page, it steps back over all of that page's hits. For
        // example, index 9 at local hit 3 of a 4-hit page gives 5.
        if(getCurrentBook().pages.get(getCurrentState().currentSearchPage).is_hidden && getCurrentState().currentSearchPageIndex == getCurrentBook().pages.get(getCurrentState().currentSearchPage).total_hits - 1) {
            desiredIndex -= getCurrentBook().pages.get(getCurrentState().currentSearchPage).total_hits;
        }
        else {
            desiredIndex--;
        }
        // For example, with 10 hits, index 0 - 1 = -1, then + 10 = 9, and 9 % 10 = 9.
        desiredIndex += getCurrentState().searchTotalCount;
        desiredIndex %= getCurrentState().searchTotalCount;

        goToSearchResult(desiredIndex);
    }

    public void setLayoutState(int layoutState) {
        getCurrentState().layoutState = layoutState;
    }

    /**
     * Turning zoom on in a Read session closes the panel silently first. The tap event is handed
     * to the page view, including null when zoom is cleared from onBackPressed.
     */
    public void setZoomEnabled(boolean enabled, MotionEvent event, boolean... cancelNotification) {

        if(enabled && getCurrentOptions().getType() == PDFReaderOptions.Type.Read) {
            setPanelOpen(false, false);
        }

        getCurrentState().zoomEnable = enabled;

        getCurrentPageView().storeTapPoint(event);

        // This and the other setters send no notification whenever any extra argument is passed,
        // because only the varargs length is checked. setPanelOpen(false, false) is silent, just
        // like setPanelOpen(false, true).
        if(cancelNotification.length == 0) {
            notifyStateListeners();
        }
    }

    /**
     * Entering annotation mode sets layout 2, and leaving it sets layout 1. Either way the pending
     * annotation text and the current selection are cleared.
     */
    public void setAnnotationEnabled(boolean enabled, boolean... cancelNotification) {

        if(enabled) {
            setLayoutState(2);
        }
        else {
            setLayoutState(1);
        }

        getCurrentState().annotationEnable = enabled;
        getCurrentState().annotationText = "";

        getCurrentAnnotationView().clearSelection();

        if(cancelNotification.length == 0) {
            notifyStateListeners();
        }
    }

    public void setCropEnabled(boolean enabled, boolean... cancelNotification) {
        getCurrentState().cropEnable = enabled;

        if(cancelNotification.length == 0) {
            notifyStateListeners();
        }
    }

    public void setNightModeEnabled(boolean enabled, boolean... cancelNotification) {
        getCurrentState().nightmodeEnable = enabled;

        if(cancelNotification.length == 0) {
            notifyStateListeners();
        }
    }

    /**
     * Forwards straight to the panel and does not touch the session state.
     */
    public void setFilterEnabled(boolean enabled) {
        panel.setFilterEnable(enabled);
    }

    public void setFilterType(String type, boolean... cancelNotification) {
        getCurrentState().filterType = type;

        if(cancelNotification.length == 0) {
            notifyStateListeners();
        }
    }

    public void setPanelOpen(boolean status, boolean... cancelNotification) {
        getCurrentState().panelIsOpen = status;

        if(cancelNotification.length == 0) {
            notifyStateListeners();
        }
    }

    /**
     * Listeners are notified before the save. For shape annotations the save then runs through
     * saveCurrentAnnotation.
     */
    public void setAnnotationText(String text, boolean... cancelNotification) {
        getCurrentState().annotationText = text;

        if(cancelNotification.length == 0) {
            notifyStateListeners();
        }

        if(getCurrentState().annotationType.equals("shape")) {
            saveCurrentAnnotation();
        }
    }

    public void setAnnotationColor(int colorIndex, boolean... cancelNotification) {
        getCurrentState().annotationSelectedColor = colorIndex;

        if(cancelNotification.length == 0) {
            notifyStateListeners();
        }
    }

    public void setAnnotationType(String type, boolean... cancelNotification) {
        getCurrentState().annotationType = type;

        if(cancelNotification.length == 0) {
            notifyStateListeners();
        }
    }

    public void setBookmarkLoading(boolean value, boolean... cancelNotification) {
        getCurrentState().bookmarkLoadingEnable = value;

        if(cancelNotification.length == 0) {
            notifyStateListeners();
        }
    }

    public void setBookmarkEnabled(boolean value, boolean... cancelNotification) {
        getCurrentState().bookmarkEnable = value;

        getCurrentPageView().setBookmarkVisible(value);

        if(cancelNotification.length == 0) {
            notifyStateListeners();
        }
    }

    public void setAnnotationDoneLoading(boolean value, boolean... cancelNotification) {
        getCurrentState().annotationDoneLoadingEnable = value;

        if(cancelNotification.length == 0) {
            notifyStateListeners();
        }
    }

    /**
     * Finds the page holding the global hit desiredIndex, clears the highlight on the previous
     * search page, jumps to the new page, highlights the hit and scrolls to it.
     */
    public void goToSearchResult(int desiredIndex, boolean... cancelNotification) {

        if(pageManager.getFragmentAt(getCurrentState().currentSearchPage) != null) {
            pageManager.getFragmentAt(getCurrentState().currentSearchPage).getAnnotationView().setSelectedSearchIndex(-1);
        }

        // lastHits counts the hits on all earlier pages. For example, with pages of 3, 0 and 5
        // hits, index 4 is skipped by page 0 (3 > 4 fails) and found on page 2 (3 + 5 > 4) at
        // local hit 1.
        int lastHits = 0;
        for(int i = 0; i < getCurrentBook().pages.size(); i++) {
            EBookPage page = getCurrentBook().pages.get(i);

            // Pages with null hits are never chosen, but their total_hits still adds to the
            // running count below. If desiredIndex is past every page, only the old highlight is
            // cleared.
            if(page.hits != null && page.total_hits + lastHits > desiredIndex) {
                getCurrentState().currentSearchPage = i;
                getCurrentState().currentSearchPageIndex = desiredIndex - lastHits;
                getCurrentState().currentSearchIndex = desiredIndex;

                goToPage(getCurrentState().currentSearchPage);

                if(pageManager.getFragmentAt(getCurrentState().currentSearchPage) != null) {
                    pageManager.getFragmentAt(getCurrentState().currentSearchPage).getAnnotationView().setSelectedSearchIndex(getCurrentState().currentSearchPageIndex);
                }

                // The page's hits list may hold fewer boundaries than total_hits, so scrolling
                // happens only when the local index has one.
                if(getCurrentState().currentSearchPageIndex < getCurrentBook().pages.get(getCurrentState().currentSearchPage).hits.size()) {
                    Rectangle rectangle = new Rectangle(getCurrentBook().pages.get(getCurrentState().currentSearchPage).hits.get(getCurrentState().currentSearchPageIndex).boundary);

                    // The vertical target is the hit's centre, the average of top and bottom, with
                    // x fixed at 0.
                    ScalePoint scalePoint = new ScalePoint(0f, (rectangle.top + rectangle.bottom) / 2f);
                    scrollToPoint(scalePoint, false);
                }

                if(cancelNotification.length == 0) {
                    notifyStateListeners();
                }

                break;
            }

            lastHits += page.total_hits;
        }
    }

    public void setSearchTotalCount(int count) {
        getCurrentState().searchTotalCount = count;
    }

    /**
     * Runs only when the caller asks, the preload setting is on and both a book and a pager exist.
     * It syncs annotations and loads up to five fragments around the current page.
     */
    public void preloadPages(boolean enabled) {
        if(enabled && preloadEnabled && getCurrentBook() != null && viewPager != null) {
            syncAnnotations(getCurrentBook().token, null);

            // The window is current - 2 to current + 2, clipped to the book. For example, at page
            // 0 only fragments 0, 1 and 2 that already exist are loaded.
            for(int i = getCurrentState().currentEBookPage - 2; i <= getCurrentState().currentEBookPage + 2; i++) {
                if(i >= 0 && i < getCurrentBook().pages.size() && pageManager != null && pageManager.getFragmentAt(i) != null) {
                    pageManager.getFragmentAt(i).loadPage();
                }
            }
        }
    }

    public void scrollToPoint(ScalePoint scalePoint, boolean... cancelNotification) {

    }

    public void openAnnotation(Annotation annotation) {
        if(readerCallback != null) {
            readerCallback.onAnnotationSelected(annotation);
        }
    }

    public void showAnnotationEditor() {
        if(readerCallback != null) {
            readerCallback.onAnnotationEditRequested();
        }
    }

    public void showAnnotationMenu() {
        if(readerCallback != null) {
            readerCallback.onAnnotationMenuRequested();
        }
    }

    public void hideAnnotationMenu() {
        if(readerCallback != null) {
            readerCallback.onAnnotationCleared();
        }
    }

    /**
     * Reports the source position held in frame 0 of a new Throwable, which is this method's own
     * frame.
     */
    public static String getLineNumberText() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }

    /**
     * Colors for indexes 1 and 2. Every other index, including 0, returns the same value as
     * getDefaultAnnotationColor.
     */
    public String getAnnotationColor(int index) {
        if(index == 1) {
            return "#14add7";
        }
        else if(index == 2) {
            return "#a2ca45";
        }
        else {
            return "#f35a55";
        }
    }

    public String getBookmarkColor() {
        return "#8e9111";
    }

    public String getDefaultAnnotationColor() {
        return "#f35a55";
    }

    /**
     * Returns the first bookmark annotation on the page that has deleted_at equal to 0. Returns
     * null if no book is loaded or the page has no annotations.
     */
    public Annotation getBookmarkAnnotation(int pageIndex) {
        if(getCurrentBook() != null && getCurrentBook().pages != null) {

            EBookPage page = getCurrentBook().pages.get(pageIndex);

            if(page.annotations == null) {
                return null;
            }

            for (Annotation annotation: page.annotations) {
                if(annotation.type.equals("bookmark") && annotation.deleted_at == 0) {
                    return annotation;
                }
            }
        }
        return null;
    }

    /**
     * Loads the page image through Glide and draws a two-page spread. The page with the
     * annotation's selection is on the left and an inflated title and author card on the right;
     * the result goes to shareBitmap. Every failing stage recycles the output, logs the error and
     * shows an error toast.
     */
    public void shareAnnotationImage(Annotation annotation, Dialog loadingDialog) {

        Glide.with(MainApplication.appContext)
                .asBitmap()
                        .load(getShareImage(annotation))
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {

                                Bitmap output = null;

                                try {
                                    // Margins and the number of stacked page edges drawn on each
                                    // side. These also set the output size.
                                    int padding = 50;
                                    int topPadding = 22;
                                    int shadowRange = 13;


                                    try {
                                        // The spread is two pages wide plus side margins. For
                                        // example, a 600×800 page gives a 1300×844 bitmap.
                                        output = Bitmap.createBitmap(
                                                bitmap.getWidth() * 2 + padding * 2,
                                                bitmap.getHeight() + topPadding * 2,
                                                Bitmap.Config.ARGB_8888);
                                    } catch (OutOfMemoryError ex) {
                                        if (output != null) {
                                            output.recycle();
                                        }
                                        Crashlytics.logException(ex);
                                        MainApplication.showLongErrorToast(MainApplication.appContext.getString(R.string.error));
                                        return;
                                    } catch (Exception ex) {
                                        if (output != null) {
                                            output.recycle();
                                        }
                                        Crashlytics.logException(ex);
                                        MainApplication.showLongErrorToast(MainApplication.appContext.getString(R.string.error));
                                        return;
                                    }

                                    int width = bitmap.getWidth();
                                    int height = bitmap.getHeight();
                                    Canvas canvas = new Canvas(output);
                                    canvas.drawColor(Color.parseColor("#b29036"));

                                    Paint paint = new Paint();
                                    paint.setStrokeWidth(1);

                                    int sheetFillColor = Color.parseColor("#d2cec2");
                                    int sheetStrokeColor = Color.parseColor("#93908A");

                                    // Draws 13 filled and stroked strips to the left of the page.
                                    // Each step narrows vertically and reaches further left, which
                                    // looks like stacked sheet edges.
                                    for (int i = shadowRange; i > 0; i--) {
                                        paint.setStyle(Paint.Style.FILL);
                                        paint.setColor(sheetFillColor);
                                        canvas.drawRect(padding - i * 2, topPadding + i, padding, topPadding + height - i, paint);

                                        paint.setStyle(Paint.Style.STROKE);
                                        paint.setColor(sheetStrokeColor);
                                        canvas.drawRect(padding - i * 2, topPadding + i, padding, topPadding + height - i, paint);
                                    }

                                    // Mirrors the sheet edges on the right of the second half,
                                    // starting at padding + 2 × width.
                                    for (int i = shadowRange; i > 0; i--) {
                                        paint.setStyle(Paint.Style.FILL);
                                        paint.setColor(sheetFillColor);
                                        canvas.drawRect(padding + width * 2, topPadding + i, padding + width * 2 + i * 2, topPadding + height - i, paint);

                                        paint.setStyle(Paint.Style.STROKE);
                                        paint.setColor(sheetStrokeColor);
                                        canvas.drawRect(padding + width * 2, topPadding + i, padding + width * 2 + i * 2, topPadding + height - i, paint);
                                    }

                                    canvas.drawBitmap(bitmap, padding, topPadding, new Paint());

                                    // Selection rectangles use coordinates from 0 to 1 and are
                                    // scaled by the page size. For example, left 0.1 on a 600-wide
                                    // page maps to 60 + 50 minus a 1dp pad.
                                    List<Rectangle> rectangles = RAnnotationView.getSelectionRectangles(annotation.properties.start, annotation.properties.end, getCurrentBook().pages.get(annotation.page_index));

                                    Paint rPaint = new Paint();
                                    rPaint.setColor(ContextCompat.getColor(MainApplication.appContext , R.color.purple));
                                    rPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
                                    rPaint.setAlpha(50);

                                    for (Rectangle rectangle : rectangles) {

                                        float pad = MiscUtils.dpToPx(1);
                                        canvas.drawRect(new Rect((int) (rectangle.left * width - pad + padding), (int) (rectangle.top * height - pad + topPadding), (int) (rectangle.right * width + pad + padding), (int) (rectangle.bottom * height + pad + topPadding)), rPaint);
                                    }

                                    Rect rect = new Rect();
                                    // The right half, where the book card is drawn, is the same
                                    // size as the page.
                                    rect.set(width + padding, topPadding, width * 2 + padding, height + topPadding);

                                    View v = LayoutInflater.from(MainApplication.appContext).inflate(R.layout.layout_shared_annotation, null);
                                    Book currentBook = null;
                                    // Takes the title and author from the library entry with the
                                    // current book's token. If none matches, the layout's default
                                    // texts remain.
                                    for (Book book : AppDataManager.getInstance().getLibrary()) {
                                        if (getCurrentBook().token.equals(book.token)) {
                                            currentBook = book;
                                        }
                                    }

                                    TextView title = v.findViewById(R.id.title);
                                    TextView subtitle = v.findViewById(R.id.publisher);

                                    try {
                                        MainApplication.applyBoldTypeface(title);
                                        MainApplication.applyLightTypeface(subtitle);
                                    } catch (OutOfMemoryError ex) {
                                        if (output != null) {
                                            output.recycle();
                                        }
                                        Crashlytics.logException(ex);
                                        MainApplication.showLongErrorToast(MainApplication.appContext.getString(R.string.error));
                                        return;
                                    } catch (Exception ex) {
                                        if (output != null) {
                                            output.recycle();
                                        }
                                        Crashlytics.logException(ex);
                                        MainApplication.showLongErrorToast(MainApplication.appContext.getString(R.string.error));
                                        return;
                                    }

                                    if (currentBook != null) {
                                        try {
                                            title.setText(currentBook.title);
                                            subtitle.setText(currentBook.getAuthor());
                                        } catch (OutOfMemoryError ex) {
                                            if (output != null) {
                                                output.recycle();
                                            }
                                            Crashlytics.logException(ex);
                                            MainApplication.showLongErrorToast(MainApplication.appContext.getString(R.string.error));
                                            return;
                                        } catch (Exception ex) {
                                            if (output != null) {
                                                output.recycle();
                                            }
                                            Crashlytics.logException(ex);
                                            MainApplication.showLongErrorToast(MainApplication.appContext.getString(R.string.error));
                                            return;
                                        }
                                    }

                                    try {
                                        // The card is measured and laid out to exactly the right
                                        // half's size. The canvas is moved to that half while
                                        // drawing, then moved back.
                                        v.measure(View.MeasureSpec.makeMeasureSpec(rect.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(rect.height(), View.MeasureSpec.EXACTLY));
                                        v.layout(0, 0, rect.width(), rect.height());

                                        canvas.translate(rect.left, rect.top);
                                        v.draw(canvas);
                                        canvas.translate(-rect.left, -rect.top);

                                        // A multiply pass tints the whole spread, including the
                                        // margins and edges.
                                        canvas.drawColor(Color.parseColor("#e9e9e9"), PorterDuff.Mode.MULTIPLY);

                                        Paint shadowPaint = new Paint();
                                        shadowPaint.setAlpha(50);
                                        shadowPaint.setDither(true);

                                        Paint shadowPaint2 = new Paint();
                                        shadowPaint2.setAlpha(30);
                                        shadowPaint2.setDither(true);

                                        // The left gradient runs from transparent to black across
                                        // the first page. The right one runs the other way across
                                        // the second page, so both darken toward the spine.
                                        LinearGradient shader = new LinearGradient(0, 0, width, 0, Color.argb(0, 0, 0, 0), Color.argb(255, 0, 0, 0), Shader.TileMode.CLAMP);
                                        LinearGradient shader2 = new LinearGradient(width * 2, 0, width, 0, Color.argb(0, 0, 0, 0), Color.argb(255, 0, 0, 0), Shader.TileMode.CLAMP);

                                        shadowPaint.setShader(shader);
                                        canvas.drawRect(padding, topPadding, width + padding, height + topPadding, shadowPaint);
                                        shadowPaint2.setShader(shader2);
                                        canvas.drawRect(width + padding, topPadding, width * 2 + padding, height + topPadding, shadowPaint2);
                                    } catch (OutOfMemoryError ex) {
                                        if (output != null) {
                                            output.recycle();
                                        }
                                        Crashlytics.logException(ex);
                                        MainApplication.showLongErrorToast(MainApplication.appContext.getString(R.string.error));
                                        return;
                                    } catch (Exception ex) {
                                        if (output != null) {
                                            output.recycle();
                                        }
                                        Crashlytics.logException(ex);
                                        MainApplication.showLongErrorToast(MainApplication.appContext.getString(R.string.error));
                                        return;
                                    }

                                    if(loadingDialog != null) {
                                        loadingDialog.dismiss();
                                    }

                                    shareBitmap(output);
                                } catch (OutOfMemoryError ex) {
                                    if (output != null) {
                                        output.recycle();
                                    }
                                    Crashlytics.logException(ex);
                                    MainApplication.showLongErrorToast(MainApplication.appContext.getString(R.string.error));
                                } catch (Exception ex) {
                                    if (output != null) {
                                        output.recycle();
                                    }
                                    Crashlytics.logException(ex);
                                    MainApplication.showLongErrorToast(MainApplication.appContext.getString(R.string.error));
                                }
                            }
                        });
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to one fixed file in external storage, replacing
     * the previous share, then hands a chooser intent to the host. Without a callback nothing is
     * shared.
     */
    public void shareBitmap(Bitmap bitmap){
        Intent share = new Intent();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

        String temp = Environment.getExternalStorageDirectory() + File.separator + "sharedImage.jpg";
        File f = new File(temp);
        try {
            f.createNewFile();
            try (FileOutputStream fo = new FileOutputStream(f)) {
                fo.write(stream.toByteArray());
            }
            // The bitmap is recycled only after its bytes are written. Callers must not use it
            // after this call succeeds.
            bitmap.recycle();

        } catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            MainApplication.showLongErrorToast(MainApplication.appContext.getString(R.string.error));
            return;
        }

        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
        share.setAction(Intent.ACTION_SEND);
        share.setType("image/*");

        if(readerCallback != null) {
            readerCallback.onShareIntent(Intent.createChooser(share, "Share Book Annotation"));
        }
    }

    /**
     * Stores the index, options and states as separate entries, each committed on its own.
     * loadPreferences reads all three back.
     */
    public void savePreferences() {
        MainApplication.getPlainPreferences().edit().putInt("currentEBook", currentIndex).commit();

        String optionsJson = new Gson().toJson(optionsList, new TypeToken<List<PDFReaderOptions>>() {}.getType());
        MainApplication.getPlainPreferences().edit().putString("openPdfReaderOptions", optionsJson).commit();

        String statesJson = new Gson().toJson(statesList, new TypeToken<List<PDFReaderState>>() {}.getType());
        MainApplication.getPlainPreferences().edit().putString("openPdfReaderStates", statesJson).commit();
    }

    /**
     * Restores sessions from preferences. Gson returns null for the empty strings clearPreferences
     * writes, which is why the null checks below exist.
     */
    public void loadPreferences() {
        currentIndex = MainApplication.getPlainPreferences().getInt("currentEBook", -1);

        String optionsJson = MainApplication.getPlainPreferences().getString("openPdfReaderOptions", "");
        optionsList = new Gson().fromJson(optionsJson, new TypeToken<List<PDFReaderOptions>>() {}.getType());

        String statesJson = MainApplication.getPlainPreferences().getString("openPdfReaderStates", "");
        statesList = new Gson().fromJson(statesJson, new TypeToken<List<PDFReaderState>>() {}.getType());

        if(optionsList == null) {
            optionsList = new ArrayList<>();
        }

        if(statesList == null) {
            statesList = new ArrayList<>();
        }

        // Lists of different lengths can't be paired by position, so both are dropped.
        if(optionsList.size() != statesList.size()) {
            optionsList = new ArrayList<>();
            statesList = new ArrayList<>();
        }

        // Preview sessions are not kept across restores. For example, [Read A, Preview B, Read C]
        // becomes [A, C].
        List<PDFReaderOptions> previewOptionsToRemove = new ArrayList<>();
        List<PDFReaderState> previewStatesToRemove = new ArrayList<>();
        for(int i = 0; i < optionsList.size(); i++) {
            if(optionsList.get(i).getType() == PDFReaderOptions.Type.Preview) {
                previewOptionsToRemove.add(optionsList.get(i));
                previewStatesToRemove.add(statesList.get(i));
            }
        }

        optionsList.removeAll(previewOptionsToRemove);
        statesList.removeAll(previewStatesToRemove);

        // Whatever index was stored, the last remaining session becomes current, or -1 if none
        // remain.
        currentIndex = optionsList.size() - 1;
    }

    /**
     * Writes empty values that loadPreferences turns into empty lists, and resets the in-memory
     * lists and index to match.
     */
    public void clearPreferences() {
        MainApplication.getPlainPreferences().edit().putInt("currentEBook", -1).commit();
        MainApplication.getPlainPreferences().edit().putString("openPdfReaderOptions", "").commit();
        MainApplication.getPlainPreferences().edit().putString("openPdfReaderStates", "").commit();

        optionsList = new ArrayList<>();
        statesList = new ArrayList<>();
        currentIndex = -1;
    }

    /**
     * A cached preview is answered synchronously with success. Otherwise the preview request runs,
     * and only successful results are cached under token + "-" + query.
     */
    public void loadPreviewBook(final String bookToken, final String query, final PreviewRequest.PreviewListener listener) {

        if(previewCache.get(bookToken + "-" + query) != null) {

            if(listener != null) {
                listener.onPreviewResult(new ResultHolder(true, null, null), previewCache.get(bookToken + "-" + query));
            }

            return;
        }

        PreviewRequest request = new PreviewRequest(false, false, new PreviewRequest.PreviewListener() {
            @Override
            public void onPreviewResult(ResultHolder resultHolder, EBook book) {

                if(resultHolder.success) {
                    previewCache.put(bookToken + "-" + query, book);
                }

                if (listener != null) {
                    listener.onPreviewResult(resultHolder, book);
                }
            }
        });
        request.addUrlParam("{book_token}", bookToken);
        request.addQueryParam("q", query);
        request.setBearerToken(AppDataManager.getInstance().getToken());
        request.execute();
    }

    /**
     * Resolves a book in this order: memory cache, decrypted offline file, network request. When
     * there is no download and no connection, it reports the offline-book error with a null book.
     */
    public void loadBook(final String bookToken, final EBookRequest.EBookListener listener) {

        if(bookCache.get(bookToken) != null) {

            if(listener != null) {
                listener.onBookResult(new ResultHolder(true, null, null), bookCache.get(bookToken));
            }

            return;
        }

        // The offline copy is read as encrypted and compressed. A failed read is reported with a
        // null book and is not cached.
        if(OfflineEBook.isEBookDownloaded(bookToken)) {

            EBook ebook = readEBook(bookToken, true, true);
            if(ebook != null) {
                bookCache.put(bookToken, ebook);
            }

            if (listener != null) {
                listener.onBookResult(new ResultHolder(ebook != null), ebook);
            }
        }
        else {

            if(BaseTask.isNetworkAvailable()) {
                EBookRequest request = new EBookRequest(true, true, new EBookRequest.EBookListener() {
                    @Override
                    public void onBookResult(ResultHolder resultHolder, EBook ebook) {

                        if(resultHolder.success) {
                            bookCache.put(bookToken, ebook);
                        }


                        if (listener != null) {
                            listener.onBookResult(resultHolder, ebook);
                        }
                    }
                });
                request.addUrlParam("{book_token}", bookToken);
                request.setBearerToken(AppDataManager.getInstance().getToken());
                request.execute();
            }
            else {
                if (listener != null) {
                    listener.onBookResult(new ResultHolder(false, null, MainApplication.appContext.getString(R.string.offline_book_does_not_exit)), null);
                }
            }
        }
    }

    /**
     * Same order as loadBook but per page. A loaded page is also placed into the cached book and
     * given its stored annotations before the listener runs.
     */
    public void loadPage(final String bookToken, final int pageIndex, final EBookPageRequest.EBookPageListener listener) {

        if(pageCache.get(bookToken + "-" + pageIndex) != null) {

            if(listener != null) {
                listener.onPageResult(new ResultHolder(true, null, null), pageCache.get(bookToken + "-" + pageIndex));
            }

            return;
        }

        if(OfflineEBook.isEBookDownloaded(bookToken)) {

            EBookPage ebookPage = readEBookPage(bookToken, pageIndex, true, true);
            if(ebookPage != null) {
                pageCache.put(bookToken + "-" + pageIndex, ebookPage);
                // Puts the page object into the book's list so the cache and the book share it,
                // then attaches annotations from the local store.
                updateBookPage(bookToken, ebookPage);

                refreshPageAnnotations(bookToken, ebookPage.index);
            }

            if (listener != null) {
                listener.onPageResult(new ResultHolder(ebookPage != null), ebookPage);
            }
        }
        else {

            if(BaseTask.isNetworkAvailable()) {
                EBookPageRequest request = new EBookPageRequest(true, true, new EBookPageRequest.EBookPageListener() {
                    @Override
                    public void onPageResult(ResultHolder resultHolder, EBookPage page) {

                        if(resultHolder.success) {
                            pageCache.put(bookToken + "-" + pageIndex, page);
                            updateBookPage(bookToken, page);

                            refreshPageAnnotations(bookToken, page.index);
                        }

                        if (listener != null) {
                            listener.onPageResult(resultHolder, page);
                        }
                    }
                });
                request.addUrlParam("{book_token}", bookToken);
                request.addUrlParam("{page_index}", String.valueOf(pageIndex));
                request.setBearerToken(AppDataManager.getInstance().getToken());
                request.execute();
            }
            else {
                if (listener != null) {
                    // The offline-without-download case carries a 404 code in its result.
                    listener.onPageResult(new ResultHolder(false, null, MainApplication.appContext.getString(R.string.offline_book_does_not_exit), 404), null);
                }
            }
        }
    }

    public List<Annotation> getAnnotations(String bookToken, int pageIndex) {
        return annotationStore.findByBookAndPage(bookToken, pageIndex);
    }

    /**
     * Replaces the entry at position page.index, which assumes the book's list is ordered by page
     * index.
     */
    public void updateBookPage(String bookToken, EBookPage page) {
        if(bookCache.get(bookToken) != null) {
            bookCache.get(bookToken).pages.set(page.index, page);
        }
    }

    /**
     * Updates only pages held in pageCache. Because loadPage shares those objects with the cached
     * book, the pager sees the new annotations too.
     */
    public void refreshPageAnnotations(String bookToken, int index) {
        if(pageCache.get(bookToken + "-" + index) != null) {
            pageCache.get(bookToken + "-" + index).annotations = getAnnotations(bookToken, index);
        }
    }

    /**
     * Starts the download service for one book at a time. It returns false after showing a toast
     * and telling downloadListener when another book is downloading or offline downloads are off;
     * the same token may start again.
     */
    public boolean downloadBook(final String bookToken, Activity context, final String type) {

        if(DownloadBookService.downloading && !DownloadBookService.currentToken.equals(bookToken)) {
            MainApplication.showLongErrorToast(MainApplication.appContext.getString(R.string.another_download_in_progress));

            if(downloadListener != null) {
                downloadListener.onResult(new ResultHolder(false, null, null), bookToken, type);
            }

            return false;
        }

        if(!AppDataManager.getInstance().isOfflineDownloadEnabled()) {
            MainApplication.showLongErrorToast(MainApplication.appContext.getString(R.string.offline_download_is_not_available));

            if(downloadListener != null) {
                downloadListener.onResult(new ResultHolder(false, null, null), bookToken, type);
            }

            return false;
        }

        String url = OfflineEBook.getDownloadUrl(context, bookToken, type);

        EventTracker.logDownload(bookToken);

        // The receiver is registered on the service before it starts. Progress is stored on the
        // OfflineEBook entry, and a failure marks that entry Failed, in both cases before
        // forwarding to downloadListener.
        DownloadBookService.setResultReceiver(new ServiceResultReceiver(MainApplication.mainHandler, bookToken, type) {

            @Override
            public void onProgress(int progress, String currentToken) {

                OfflineEBook.get(currentToken).setProgress(progress);

                if(downloadListener != null) {
                    downloadListener.onProgress(progress, currentToken);
                }
            }

            @Override
            public void onResult(ResultHolder resultHolder, String currentToken, String type) {

                if(resultHolder.success) {

                    if(downloadListener != null) {
                        downloadListener.onResult(resultHolder, currentToken, type);
                    }
                }
                else {
                    MainApplication.showLongErrorToast(MainApplication.appContext.getString(R.string.download_failed));

                    OfflineEBook.get(currentToken).setState(OfflineEBook.State.Failed);

                    if(downloadListener != null) {
                        downloadListener.onResult(resultHolder, currentToken, type);
                    }
                }
            }

            @Override
            public void onStarted(String currentToken) {

            }
        });

        // URL, token and type are passed as extras. downloadListener hears onStarted once the
        // service start has been requested.
        MainApplication.appContext.startService(
                new Intent(MainApplication.appContext, DownloadBookService.class)
                        .putExtra("URL", url)
                        .putExtra("TOKEN",bookToken)
                        .putExtra("TYPE", type));

        if(downloadListener != null) {
            downloadListener.onStarted(bookToken);
        }

        return true;
    }

    /**
     * Saves locally first: it fills in the book token and page, gives a time-based temporary
     * token, inserts into the store and refreshes the cached page. When online it also posts to
     * the server. The listener is told of success right after the local write.
     */
    public void saveAnnotation(final String bookToken, final int pageIndex, final Annotation annotation, final AnnotationPostRequest.AnnotationPostListener listener) {
        annotation.bookToken = bookToken;
        annotation.page_index = pageIndex;

        // For example, a save at millisecond 1700000000000 gets the token "1700000000000". Two
        // saves in the same millisecond get the same token.
        annotation.token = String.valueOf(System.currentTimeMillis());

        EventTracker.logAnnotation(annotation);

        annotationStore.insert(annotation);
        refreshPageAnnotations(bookToken, pageIndex);

        if(getCurrentAnnotationView() != null) {
            getCurrentAnnotationView().clearSelection();
            getCurrentAnnotationView().invalidate();
        }

        // Offline saves stay in the local store. syncAnnotations later sends its "add" list from
        // findUncreatedByBook.
        if(BaseTask.isNetworkAvailable()) {
            AnnotationPostRequest request = new AnnotationPostRequest(new AnnotationPostRequest.AnnotationPostListener() {
                @Override
                public void onAnnotationResult(ResultHolder resultHolder, Annotation serverAnnotation) {

                    if (resultHolder.success) {

                        // The server response does not carry the local context, so the book token
                        // and page index are set again before it is stored.
                        serverAnnotation.bookToken = bookToken;
                        serverAnnotation.page_index = pageIndex;

                        // the server copy replaces the locally created one
                        annotationStore.insert(serverAnnotation);
                        annotationStore.deleteByToken(annotation.token);

                        refreshPageAnnotations(bookToken, pageIndex);
                    }
                }
            });
            request.addUrlParam("{book_token}", bookToken);
            request.addUrlParam("{page_index}", String.valueOf(pageIndex));

            Gson gson = new Gson();
            request.setRawBody(gson.toJson(annotation));

            request.setBearerToken(AppDataManager.getInstance().getToken());

            request.execute();
        }

        if (listener != null) {
            listener.onAnnotationResult(new ResultHolder(true, null, null), annotation);
        }
    }

    /**
     * Delegates using the annotation's own token and location.
     */
    public void deleteAnnotation(Annotation annotation, final DeleteAnnotationRequest.DeleteAnnotationListener listener) {
        deleteAnnotation(annotation.bookToken, annotation.page_index, annotation.token, listener);
    }

    /**
     * Marks the annotation deleted locally, so getBookmarkAnnotation skips it if deleted_at is
     * set. When online it asks the server to remove it and hard-deletes the row on success. The
     * listener is told of success right after the local change.
     */
    public void deleteAnnotation(final String bookToken, final int pageIndex, final String token, final DeleteAnnotationRequest.DeleteAnnotationListener listener) {
        annotationStore.markDeleted(token);
        refreshPageAnnotations(bookToken, pageIndex);
        if(getCurrentAnnotationView() != null) {
            getCurrentAnnotationView().clearSelection();
            getCurrentAnnotationView().invalidate();
        }

        if(BaseTask.isNetworkAvailable()) {
            DeleteAnnotationRequest request = new DeleteAnnotationRequest(new DeleteAnnotationRequest.DeleteAnnotationListener() {
                @Override
                public void onDeleteResult(ResultHolder resultHolder) {

                    if(resultHolder.success) {
                        annotationStore.deleteByToken(token);
                        refreshPageAnnotations(bookToken, pageIndex);
                    }
                }
            });

            request.addUrlParam("{annotation_token}", token);
            request.setBearerToken(AppDataManager.getInstance().getToken());
            request.execute();
        }

        if (listener != null) {
            listener.onDeleteResult(new ResultHolder(true, null, null));
        }
    }

    /**
     * Builds the "remove" list for syncAnnotations from the store's deleted entries for the book.
     * Any serialization error gives an empty array.
     */
    public JSONArray getPendingAnnotationsJson(String bookToken) {
        try {
            JSONArray pendingAnnotations = new JSONArray();
            List<Annotation> notSyncedAnnotations = annotationStore.findDeletedByBook(bookToken);

            for (Annotation annotation : notSyncedAnnotations) {
                pendingAnnotations.put(new JSONObject(new Gson().toJson(annotation)));
            }

            return pendingAnnotations;
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            return new JSONArray();
        }
    }

    /**
     * Builds the "add" list from the store's uncreated entries for the book, with the same
     * empty-array fallback.
     */
    public JSONArray getNewAnnotationsJson(String bookToken) {
        try {
            JSONArray newAnnotations = new JSONArray();
            List<Annotation> notSyncedAnnotations = annotationStore.findUncreatedByBook(bookToken);

            for (Annotation annotation : notSyncedAnnotations) {
                newAnnotations.put(new JSONObject(new Gson().toJson(annotation)));
            }

            return newAnnotations;
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            return new JSONArray();
        }
    }

    /**
     * Sends pending removals and additions in one request marked with a "_method" of PUT. On
     * success it replaces every stored annotation of the book with the server's list and refreshes
     * each cached page that list touches.
     */
    public void syncAnnotations(final String bookToken, final AnnotationListRequest.AnnotationListListener listener) {
        AnnotationListRequest request = new AnnotationListRequest(bookToken, new AnnotationListRequest.AnnotationListListener() {
            @Override
            public void onAnnotationListResult(ResultHolder resultHolder, String bookToken, List<Annotation> annotations) {
                if (resultHolder.success) {

                    for (Annotation annotation : annotations) {
                        annotation.bookToken = bookToken;
                    }

                    // Delete then insert makes the server list the only local copy, which drops
                    // the temporary local entries that were just sent.
                    annotationStore.deleteByBook(bookToken);

                    annotationStore.insertAll(annotations);

                    for(Annotation annotation: annotations) {
                        refreshPageAnnotations(annotation.bookToken, annotation.page_index);
                    }
                }

                if (listener != null) {
                    listener.onAnnotationListResult(resultHolder, bookToken, annotations);
                }
            }
        });
        request.addUrlParam("{book_token}", bookToken);
        request.setBearerToken(AppDataManager.getInstance().getToken());

        // If building the body fails, the error is logged and whatever fields were already added
        // are still sent.
        JSONObject postObject = new JSONObject();

        try {
            postObject.put("remove", getPendingAnnotationsJson(bookToken));

            postObject.put("add", getNewAnnotationsJson(bookToken));

            postObject.put("_method", "PUT");
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        request.setRawBody(postObject.toString());

        request.execute();
    }


    /**
     * Passes the server's search results straight to the callback. Only the "q" parameter is
     * trimmed; the constructor receives the query as given.
     */
    public void searchInBook(final String bookToken, final String query, final SearchInBookRequest.SearchInBookCallback callback) {

        SearchInBookRequest request = new SearchInBookRequest(new SearchInBookRequest.SearchInBookCallback() {
            @Override
            public void onSearchInBookResult(ResultHolder resultHolder, String bookToken, List<SearchInBookResult> searchInBookResults, Pagination pagination) {

                if(callback != null) {
                    callback.onSearchInBookResult(resultHolder, bookToken, searchInBookResults, pagination);
                }
            }
        }, query);

        request.addUrlParam("{book_token}", bookToken);
        // Trimming keeps surrounding spaces out of the search term.
        request.addQueryParam("q", query.trim());
        request.setBearerToken(AppDataManager.getInstance().getToken());
        request.execute();
    }

    /**
     * Reads a downloaded book. When encrypted, the file is decrypted with a key derived from the
     * token; when compressed, that output is inflated. Returns null on any decrypt, inflate or
     * read failure.
     */
    public EBook readEBook(String bookToken, boolean encrypted, boolean compressed) {

        byte[] decryptedData = null;

        String json = "";

        try {
            if(encrypted) {
                decryptedData = CryptoUtils.decryptFile(new File(OfflineEBook.getEBookPath(bookToken)), CryptoUtils.md5Hex(CryptoUtils.decryptBookData(bookToken)), CryptoUtils.md5Hex("BOOK_KEY_SALT"));
            }
            if(compressed) {
                decryptedData = CryptoUtils.inflateBytes(decryptedData);
            }
        } catch (Exception ex) {
            return null;
        }

        try {
            if(decryptedData != null) {
                json = BaseTask.readText(new ByteArrayInputStream(decryptedData));
            }
            else if(!encrypted && !compressed){
                json = BaseTask.readText(new FileInputStream(new File(OfflineEBook.getEBookPath(bookToken))));
            }
        } catch (FileNotFoundException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return null;
        }

        // Records the offline copy's version from the parsed book.
        EBook book = new Gson().fromJson(json, EBook.class);

        OfflineEBook.setEBookVersion(book.token, book.version);

        return book;
    }

    /**
     * Same decrypt, inflate and read steps as readEBook, for one page file. It also logs the
     * decryption time and runs fillData on the parsed page.
     */
    public EBookPage readEBookPage(String bookToken, int pageIndex, boolean encrypted, boolean compressed) {

        byte[] decryptedData = null;

        String json = "";

        try {
            long start = System.currentTimeMillis();

            if(encrypted) {
                decryptedData = CryptoUtils.decryptFile(new File(OfflineEBook.getEBookPagePath(bookToken, pageIndex)), CryptoUtils.md5Hex(CryptoUtils.decryptBookData(bookToken)), CryptoUtils.md5Hex("BOOK_KEY_SALT"));
            }

            long diff = System.currentTimeMillis() - start;

            Log.v("test", "decrypted in " + diff);

            if(compressed) {

                decryptedData = CryptoUtils.inflateBytes(decryptedData);
            }
        } catch (Exception ex) {
            return null;
        }

        try {
            if(decryptedData != null) {
                json = BaseTask.readText(new ByteArrayInputStream(decryptedData));
            }
            else if(!encrypted && !compressed){
                json = BaseTask.readText(new FileInputStream(new File(OfflineEBook.getEBookPagePath(bookToken, pageIndex))));
            }
        } catch (FileNotFoundException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return null;
        }

        EBookPage page = EBookPage.fromJson(json);
        page.fillData();

        return page;
    }

    /**
     * Extracts the whole archive into destination. The source is deleted only after a successful
     * extract and only when asked, and any zip failure returns false.
     */
    public boolean unzipFile(String source, String destination, boolean deleteOnSuccess) {
        try {
            Log.v("DownloadBookService", "source:" + source + " - " + "destination:" + destination);
            new ZipFile(source).extractAll(destination);

            if(deleteOnSuccess) {
                new File(source).delete();
            }
            Log.v("DownloadBookService", "success for source:" + source + " - " + "destination:" + destination);
            return true;
        } catch (ZipException e) {
            Log.v("DownloadBookService", "error for source:" + source + " - " + "destination:" + destination);
            Crashlytics.logException(e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Receives the current session's state after each notified change, but only for the book the
     * listener registered with.
     */
    public interface ReaderStateListener {
        void onStateChanged(PDFReaderState state);
    }

    /**
     * How the manager reaches the hosting screen for reset, annotation dialogs and menus, and the
     * share chooser. Every call site checks for a null callback except the shape branch of
     * saveCurrentAnnotation.
     */
    public interface ReaderCallback {

        void onReaderReset();

        void onAnnotationSelected(Annotation annotation);
        void onAnnotationCreated(Annotation annotation);

        void onAnnotationEditRequested();
        void onAnnotationMenuRequested();
        void onAnnotationCleared();

        void onShareIntent(Intent intent);
    }

    /** The annotation's page image, loaded through BooketGlideModule, which decrypts it with the book key in read mode. */
    private com.qualaro.android.booket.pdfreader.modules.EBookPageImage getShareImage(Annotation annotation) {
        // The cached page image object is changed in place, so these settings stay on the book's
        // page after the share.
        com.qualaro.android.booket.pdfreader.modules.EBookPageImage image = getCurrentBook().pages.get(annotation.page_index).image;
        image.enableCrop = getCurrentOptions().getType() == PDFReaderOptions.Type.Read;
        image.zoomMode = CryptoUtils.decryptBookData(getCurrentBook().token);
        return image;
    }
}
