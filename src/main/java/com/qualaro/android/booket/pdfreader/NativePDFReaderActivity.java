/*
 * Shows a book loaded through the PDFReaderManager singleton. setUp binds the views, registers
 * this activity as the reader callback and loads either a preview with the options' search text or
 * the full book. showBook then hands the pager and its adapter to the manager. One overlay menu
 * holds either the in-book search or the stored annotations and bookmarks. Back closes that menu
 * first, then leaves the search row, then lets the manager handle it, and only then finishes the
 * screen.
 */
package com.qualaro.android.booket.pdfreader;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualaro.android.booket.R;
import com.qualaro.android.booket.modules.SearchInBookResult;
import com.qualaro.android.booket.pdfreader.adapter.AnnotationAdapter;
import com.qualaro.android.booket.pdfreader.adapter.BookPagerAdapter;
import com.qualaro.android.booket.pdfreader.adapter.BookmarkAdapter;
import com.qualaro.android.booket.pdfreader.adapter.SearchResultAdapter;
import com.qualaro.android.booket.pdfreader.customviews.RPanel;
import com.qualaro.android.booket.pdfreader.customviews.RViewPager;
import com.qualaro.android.booket.pdfreader.modules.Annotation;
import com.qualaro.android.booket.pdfreader.modules.EBook;
import com.qualaro.android.booket.pdfreader.modules.EBookPage;
import com.qualaro.android.booket.pdfreader.modules.PDFReaderOptions;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.ErrorMessages;
import com.qualaro.android.booket.utilities.ResultHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The page-image reader screen that PDFReaderManager.openReader starts. The boolean extra
 * "FROM_LIBRARY" tells whether the book was opened from the offline library.
 */
public class NativePDFReaderActivity extends AppCompatActivity implements PDFReaderManager.ReaderCallback {

    boolean fromLibrary;

    // Tag built from the source line numbers of this method and lineNumber()
    public static String getLineTag() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the extra is missing, the value defaults to false.
        fromLibrary = getIntent().getBooleanExtra("FROM_LIBRARY", false);
        setUp();
    }

    @Override
    public void onReaderReset() {
        // A reset of the reader by the manager ends this screen.
        finish();
    }

    @Override
    public void onAnnotationSelected(Annotation annotation) {
        showAnnotation(annotation);
    }

    @Override
    public void onAnnotationCreated(Annotation annotation) {
        // Both a picked annotation and a newly made one go through showAnnotation. A new one has
        // no token yet, so it gets the text prompt.
        showAnnotation(annotation);
    }

    @Override
    public void onAnnotationEditRequested() {
        // Editing opens the menu in its annotations-and-bookmarks mode (false), and a menu request
        // opens it in search mode (true).
        showMenu(false);
    }

    @Override
    public void onAnnotationMenuRequested() {
        showMenu(true);
    }

    @Override
    public void onAnnotationCleared() {
        menu.setVisibility(View.GONE);
    }

    @Override
    public void onShareIntent(Intent intent) {
        startActivity(intent);
    }

    public static String lineNumber() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }

    PDFReaderManager reader;
    RPanel panel;
    RViewPager viewPager;
    TextView message;
    View menu;
    EditText searchText;
    TextView menuMessage;
    ListView annotationList;
    ListView bookmarkList;
    ListView searchList;

    void setUp() {
        reader = PDFReaderManager.getInstance();
        // The callback is registered before the layout is set and before the load below is
        // started.
        reader.setReaderCallback(this);
        setContentView(R.layout.activity_native_pdf_reader);
        panel = findViewById(R.id.panel);
        viewPager = findViewById(R.id.viewPager);
        message = findViewById(R.id.readerMessage);
        menu = findViewById(R.id.readerMenu);
        searchText = findViewById(R.id.readerSearchText);
        menuMessage = findViewById(R.id.readerMenuMessage);
        annotationList = findViewById(R.id.readerAnnotations);
        bookmarkList = findViewById(R.id.readerBookmarks);
        searchList = findViewById(R.id.readerSearchResults);
        // The manager gets the panel here, while the pager and its adapter are handed over only in
        // showBook, once the pages are known.
        reader.setPanel(panel);

        findViewById(R.id.readerMenuClose).setOnClickListener(v -> onAnnotationCleared());
        findViewById(R.id.readerSearchButton).setOnClickListener(v -> search());
        // The clicked annotation is read from the list to go to its page, then shown.
        annotationList.setOnItemClickListener((parent, view, position, id) -> {
            onAnnotationCleared();
            reader.goToPage(((Annotation) parent.getItemAtPosition(position)).page_index);
            showAnnotation((Annotation) parent.getItemAtPosition(position));
        });
        bookmarkList.setOnItemClickListener((parent, view, position, id) -> {
            onAnnotationCleared();
            reader.goToPage(((Annotation) parent.getItemAtPosition(position)).page_index);
        });
        searchList.setOnItemClickListener((parent, view, position, id) -> {
            onAnnotationCleared();
            // parent.getCount() is the number of results in the list; it becomes the total for the
            // search row's counter.
            showSearchResult(parent.getCount(), position);
        });

        PDFReaderOptions options = reader.getCurrentOptions();
        // The Preview type loads with the options' search text, and every other type loads the
        // full book.
        if (options.getType() == PDFReaderOptions.Type.Preview) {
            reader.loadPreviewBook(options.getBookToken(), options.getSearch(), this::showBook);
        } else {
            reader.loadBook(options.getBookToken(), this::showBook);
        }
    }

    /** The book's pages in the pager; a preview counts its search hits, a read book syncs its annotations. */
    void showBook(ResultHolder result, EBook book) {
        // A load can finish after the screen has begun closing; the views are left alone then.
        if (isFinishing()) {
            return;
        }
        findViewById(R.id.readerLoading).setVisibility(View.GONE);
        // A failed result or a null book shows the error text in place of pages. The loading view
        // is hidden in both cases.
        if (!result.success || book == null) {
            message.setText(ErrorMessages.getErrorMessage(result));
            message.setVisibility(View.VISIBLE);
            return;
        }
        boolean preview = reader.getCurrentOptions().getType() == PDFReaderOptions.Type.Preview;
        if (preview) {
            // The total is the sum of each page's total_hits; for example, pages with 2, 0 and 5
            // hits give 7.
            int hits = 0;
            for (EBookPage page : book.pages) {
                hits += page.total_hits;
            }
            reader.setSearchTotalCount(hits);
            // Layout state 3, the same one showSearchResult sets, is chosen when the preview has
            // search text, and 4 when it is empty.
            reader.setLayoutState(reader.getCurrentOptions().getSearch().isEmpty() ? 4 : 3);
        } else {
            reader.setFilterEnabled(true);
        }
        // One adapter serves as both the manager's page manager and the pager's adapter, so both
        // work on the same pages.
        BookPagerAdapter pages = new BookPagerAdapter(getSupportFragmentManager(), book.pages);
        reader.setPageManager(pages);
        viewPager.setAdapter(pages);
        reader.setViewPager(viewPager);
        // Preloading is on only for a full read, and onDestroy turns it off again.
        reader.setPreloadEnabled(!preview);
        if (!preview) {
            // Annotations are synced only for a read book, using the loaded book's own token.
            reader.syncAnnotations(book.token, null);
        }
        // Listeners are told only after the pager and the adapter are in place.
        reader.notifyStateListeners();
    }

    /** A new annotation asks for its text; a saved one shows its text with delete and share. */
    void showAnnotation(final Annotation annotation) {
        // A null token marks an annotation that was just made and is not yet saved; it is asked
        // for its text, and OK passes that text to the manager.
        if (annotation.token == null) {
            final EditText text = new EditText(this);
            text.setHint(R.string.reader_annotation_text);
            new AlertDialog.Builder(this).setView(text)
                    .setPositiveButton(R.string.ok, (dialog, which) -> reader.setAnnotationText(text.getText().toString()))
                    .setNegativeButton(R.string.cancel, null).show();
            return;
        }
        // A saved annotation with no text shows the empty-annotation string instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(annotation.text != null ? annotation.text : getString(R.string.empty_annotation_text))
                .setNegativeButton(R.string.delete, (dialog, which) -> reader.deleteAnnotation(annotation, null));
        // The share button is added only when the stored setting enables it.
        if (AppDataManager.getInstance().isShareAnnotationEnabled()) {
            builder.setPositiveButton(R.string.reader_share_annotation, (dialog, which) -> reader.shareAnnotationImage(annotation, null));
        }
        builder.show();
    }

    /** The search in the book, or the book's annotations and bookmarks, from the local store. */
    void showMenu(boolean search) {
        // In annotation mode the search bar is made INVISIBLE rather than GONE, so it keeps its
        // place in the layout.
        findViewById(R.id.readerSearchBar).setVisibility(search ? View.VISIBLE : View.INVISIBLE);
        searchList.setVisibility(search ? View.VISIBLE : View.GONE);
        annotationList.setVisibility(search ? View.GONE : View.VISIBLE);
        bookmarkList.setVisibility(search ? View.GONE : View.VISIBLE);
        menuMessage.setVisibility(View.GONE);
        if (!search) {
            // Annotations and bookmarks are read from the local store each time the menu opens,
            // keeping only the entries that pass live.
            AnnotationDatabaseHelper store = new AnnotationDatabaseHelper(this);
            List<Annotation> annotations = live(store.findMarkupsByBook(reader.getCurrentOptions().getBookToken()));
            List<Annotation> bookmarks = live(store.findBookmarksByBook(reader.getCurrentOptions().getBookToken()));
            annotationList.setAdapter(new AnnotationAdapter(annotations));
            bookmarkList.setAdapter(new BookmarkAdapter(bookmarks));
            // The empty message shows only when both lists are empty.
            if (annotations.isEmpty() && bookmarks.isEmpty()) {
                menuMessage.setText(R.string.reader_no_annotations);
                menuMessage.setVisibility(View.VISIBLE);
            }
        }
        menu.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps only the annotations whose deleted_at is 0, in their original order.
     */
    private static List<Annotation> live(List<Annotation> annotations) {
        List<Annotation> out = new ArrayList<>();
        for (Annotation annotation : annotations) {
            if (annotation.deleted_at == 0) {
                out.add(annotation);
            }
        }
        return out;
    }

    void search() {
        // Blank or whitespace-only input starts no search; otherwise the untrimmed text is sent.
        if (searchText.getText().toString().trim().isEmpty()) {
            return;
        }
        reader.searchInBook(reader.getCurrentOptions().getBookToken(), searchText.getText().toString(), (result, query, results, pagination) -> {
            if (isFinishing()) {
                return;
            }
            menuMessage.setVisibility(View.GONE);
            if (!result.success) {
                menuMessage.setText(ErrorMessages.getErrorMessage(result));
                menuMessage.setVisibility(View.VISIBLE);
                return;
            }
            // After a successful search, every page of the current book gets its hit words from
            // the manager; showSearchResult later counts these into total_hits.
            for (EBookPage page : reader.getCurrentBook().pages) {
                page.hits = reader.getWordsForPage(page);
            }
            searchList.setAdapter(new SearchResultAdapter(this, results, query));
            // An empty result list still replaces the adapter, and then the no-result message
            // shows.
            if (results.isEmpty()) {
                menuMessage.setText(R.string.reader_search_no_result);
                menuMessage.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open menu, then leaves the search row, then lets the manager
        // consume it; the activity finishes only when none of these applied.
        if (menu.getVisibility() == View.VISIBLE) {
            onAnnotationCleared();
        } else if (!leaveSearch() && !reader.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes what setUp and showBook turned on: the callback registration and preloading.
        reader.clearReaderCallback(this);
        reader.setPreloadEnabled(false);
        super.onDestroy();
    }

    /** A picked hit opens the panel's search row at it, whose next and previous step through the hits. */
    void showSearchResult(int count, int position) {
        // Each page's total_hits is set to the size of its hits list from the last search, or 0
        // when it has none, which replaces any preview counts set in showBook.
        for (EBookPage page : reader.getCurrentBook().pages) {
            page.total_hits = page.hits == null ? 0 : page.hits.size();
        }
        // The search text, the total and layout state 3 are set before the jump, so the search row
        // can show the picked hit's position among count hits.
        reader.getCurrentState().searchText = searchText.getText().toString();
        reader.setSearchTotalCount(count);
        reader.setLayoutState(3);
        reader.goToSearchResult(position);
    }

    /** Back from the search row of a read book goes to the main row. */
    boolean leaveSearch() {
        // Only a full read in layout state 3 with zoom off leaves the search row, moving to state
        // 1. A false return lets onBackPressed pass Back on to the manager.
        if (reader.getCurrentState().layoutState != 3 || reader.getCurrentState().zoomEnable || reader.getCurrentOptions().getType() != PDFReaderOptions.Type.Read) {
            return false;
        }
        reader.setLayoutState(1);
        reader.notifyStateListeners();
        return true;
    }
}
