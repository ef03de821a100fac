/*
 * Shows one book's page: a header with cover, title, key facts, description and buy, rent, preview
 * or read actions, followed by a list of vitrines. Each time a token is opened, loadBook starts
 * three requests at once: book detail, vitrines and a PDF preview. It first fills the header from
 * a partial book passed in the intent. Replies come back through the callback methods, and each
 * one is applied only if it still matches the bookToken field. Opening a new token pushes the
 * accepted current book onto bookStack, and back pops it and reloads it. The library and
 * notification listeners are registered and removed in step with the lifecycle.
 */
package com.qualaro.android.booket;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.qualaro.android.booket.adapters.VitrineAdapter;
import com.qualaro.android.booket.api.BookDetailRequest;
import com.qualaro.android.booket.api.VitrineRequest;
import com.qualaro.android.booket.customviews.KeyValueView;
import com.qualaro.android.booket.customviews.LoadingButton;
import com.qualaro.android.booket.customviews.LoadingLayout;
import com.qualaro.android.booket.modules.BNotification;
import com.qualaro.android.booket.modules.book.Book;
import com.qualaro.android.booket.modules.vitrine.Vitrine;
import com.qualaro.android.booket.paragraph.ParagraphActivity;
import com.qualaro.android.booket.pdfreader.PDFReaderManager;
import com.qualaro.android.booket.pdfreader.api.PreviewRequest;
import com.qualaro.android.booket.pdfreader.modules.EBook;
import com.qualaro.android.booket.pdfreader.modules.PDFReaderOptions;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BookDialogUtils;
import com.qualaro.android.booket.utilities.ErrorMessages;
import com.qualaro.android.booket.utilities.EventTracker;
import com.qualaro.android.booket.utilities.MiscUtils;
import com.qualaro.android.booket.utilities.NotificationHandler;
import com.qualaro.android.booket.utilities.ResultHolder;
import com.qualaro.android.booket.utilities.ServerUrls;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import ly.count.android.sdk.Countly;

/**
 * Acts as the callback for the detail, preview, library and notification events. Vitrine replies
 * are not delivered to it directly but pass through a token-checking wrapper built in loadBook.
 */
public class BookActivity extends AppCompatActivity
    implements BookDetailRequest.BookDetailCallback, VitrineRequest.VitrineCallback,
    PreviewRequest.PreviewListener, AppDataManager.LibraryListener, NotificationHandler.NotificationCallback {
  /**
   * Token of the book now on screen. Every reply is compared with it, so a late answer for a book
   * that has since been left is dropped.
   */
  String bookToken;
  /**
   * Partial book taken from the intent, used to fill the header before the detail reply arrives.
   * It is replaced by the full book once that reply is accepted.
   */
  Book lazyBook;
  /**
   * Last book whose detail reply matched bookToken. It stays null until one does, and onNewIntent
   * pushes it only when its token is the one being left.
   */
  Book currentBook;
  /**
   * Vitrine list from the most recent accepted reply. onBackPressed reinstalls it.
   */
  List<Vitrine> vitrines;

  // Previously shown books, restored when going back
  Stack<Book> bookStack = new Stack<>();

  /**
   * Holder of the view references. initViews fills it, and it must run before any method that
   * touches views.
   */
  Views views;
  VitrineAdapter adapter;
  /**
   * Whether the description is currently shown in full. showBook resets it to false on every
   * render.
   */
  boolean descriptionExpanded;

  /**
   * The first stack frame belongs to the Throwable created here, so the number returned is that of
   * this statement inside the method, not the caller's line.
   */
  public static String lineNumber() {
    return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
  }

  /**
   * Joins two numbers with a hyphen: the line of this method's own Throwable, then the one
   * lineNumber reports for its own statement.
   */
  public static String lineTag() {
    String line = String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    return line + "-" + lineNumber();
  }

  @Override
  public void onBackPressed() {
    // With an earlier book saved, back returns to it instead of closing. The list is scrolled to
    // the top and detached first, and then the popped book is both reloaded from the server and
    // shown at once from its stored detail.
    if (bookStack.size() > 0) {
      views.listView.setSelection(0);
      views.listView.setAdapter(null);
      currentBook = bookStack.pop();
      bookToken = currentBook.token;
      loadBook(currentBook);
      showBook(currentBook);
      // Reinstalls the field's last vitrine list. The vitrine reply for the popped token replaces
      // it when that reply arrives.
      setVitrines(vitrines);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_book);
    initViews();
    // Registered here and removed in onDestroy, so library changes re-render the page for the
    // whole life of the activity.
    AppDataManager.getInstance().addLibraryListener(this);

    // Both extras are read before the first loadBook call, which sends the token in its requests
    // and draws the lazy book.
    bookToken = getIntent().getStringExtra("bookToken");
    lazyBook = (Book) getIntent().getSerializableExtra("lazyBook");

    EventTracker.logViewItem("title", "book", bookToken);
    loadBook(lazyBook);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    String oldBookToken = this.bookToken;
    this.bookToken = intent.getStringExtra("bookToken");
    this.lazyBook = (Book) intent.getSerializableExtra("lazyBook");

    // Only a different token starts a new page. The book being left is pushed so onBackPressed can
    // return to it, once its detail has been accepted; reopening the same token keeps the current
    // state.
    if (!oldBookToken.equals(this.bookToken)) {
      // Clears the header and list so the previous book is not visible while the new one loads.
      showBook(null);
      setVitrines(null);
      if (currentBook != null && oldBookToken.equals(currentBook.token)) {
        bookStack.add(currentBook);
      }
      EventTracker.logViewItem("title", "book", this.bookToken);
      loadBook(lazyBook);
    }
  }

  @Override
  protected void onResume() {
    // The notification callback is held only while the activity is in the foreground. It is set
    // here and cleared in onPause, so a dialog is never attempted from a paused page.
    NotificationHandler.getInstance().setCallback(this);
    super.onResume();
  }

  @Override
  protected void onPause() {
    NotificationHandler.getInstance().clearCallback();
    super.onPause();
  }

  @Override
  protected void onStart() {
    Countly.sharedInstance().onStart(this);
    super.onStart();
  }

  @Override
  protected void onStop() {
    Countly.sharedInstance().onStop();
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    AppDataManager.getInstance().removeLibraryListener(this);
    super.onDestroy();
  }

  @Override
  public void onNotification(final BNotification notification) {
    // Posted to the main thread so the dialog is built there, whatever thread delivers the
    // notification.
    MainApplication.postToMainThread(new Runnable() {
      @Override
      public void run() {
        NotificationHandler.getInstance().showDialog(BookActivity.this, notification);
      }
    });
  }

  @Override
  public void onLibraryChanged() {
    // Re-renders the accepted book so ownership changes move it between the buy and bought
    // layouts. Nothing happens before a detail reply has been accepted.
    if (isFinishing()) return;
    if (currentBook != null) {
      showBook(currentBook);
    }
  }

  /**
   * Puts the page into its loading state and starts the detail, vitrine and preview requests for
   * the token in the bookToken field. It then draws whatever the given book offers and empties the
   * list. Callers set bookToken before calling, and the book argument only affects the quick
   * header.
   */
  public void loadBook(Book book) {
    views.progressCircular.setVisibility(View.VISIBLE);
    views.bookHeaderLayout.setVisibility(View.GONE);
    views.showDetailButton.setVisibility(View.GONE);
    views.loadingLayout.showLoading();
    BookDetailRequest request = new BookDetailRequest(this);
    // The detail reply comes back to onBookDetail, which checks the token itself.
    request.addUrlParam("{book_token}", bookToken);
    request.startRequest();

    // The reply carries no book, so it is matched here against the token it was asked for, as
    // onBookDetail matches detail replies.
    final String requestedToken = bookToken;
    VitrineRequest vitrineRequest = new VitrineRequest(new VitrineRequest.VitrineCallback() {
      @Override
      public void onVitrineResult(ResultHolder result, Book book, List<Vitrine> vitrines) {
        if (requestedToken.equals(bookToken)) {
          BookActivity.this.onVitrineResult(result, book, vitrines);
        }
      }
    });
    vitrineRequest.addUrlParam("{book_token}", bookToken);
    vitrineRequest.startRequest();
    // The preview result goes to onPreviewResult. It only decides whether a long press on the
    // cover opens the details dialog.
    PDFReaderManager.getInstance().loadPreviewBook(bookToken, "", this);
    // Drawn right after the requests start, so a partial book fills the header while they run. A
    // null book or one without title or cover leaves the header empty.
    showBookInfo(book);
    setVitrines(null);
  }

  @Override
  public void onVitrineResult(ResultHolder result, Book book, List<Vitrine> vitrines) {
    if (isFinishing()) return;
    // A successful vitrine reply also ends the loading state: it hides the spinner and shows the
    // header. The list can therefore appear before the detail reply. A failure shows the loading
    // layout's error state, and its retry calls loadBook again.
    if (result.success) {
      views.progressCircular.setVisibility(View.GONE);
      views.bookHeaderLayout.setVisibility(View.VISIBLE);
      views.loadingLayout.showContent();
      this.vitrines = vitrines;
      setVitrines(vitrines);
    } else {
      views.loadingLayout.showError(ErrorMessages.getErrorMessage(result));
    }
  }

  @Override
  public void onBookDetail(ResultHolder result, Book book, List<Vitrine> vitrines) {
    if (isFinishing()) return;
    if (result.success) {
      // Accepted only when the reply is for the token still on screen. This is the only place
      // currentBook and lazyBook are set to a full book, which is what later lets onNewIntent push
      // this book onto the stack.
      if (bookToken.equals(book.token)) {
        views.bookHeaderLayout.setVisibility(View.VISIBLE);
        views.loadingLayout.showContent();
        this.bookToken = book.token;
        this.currentBook = book;
        this.vitrines = vitrines;
        lazyBook = book;
        showBook(book);
      }
    } else {
      views.loadingLayout.showError(ErrorMessages.getErrorMessage(result));
    }
  }

  @Override
  public void onPreviewResult(ResultHolder result, final EBook book) {
    if (isFinishing()) return;
    // The long press is enabled only when the preview has at least one page. It opens the details
    // of the book that is current at press time.
    if (result.success && book != null && book.pages != null && book.pages.size() > 0) {
      views.coverImage.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          BookDialogUtils.showBookDetailsDialog(BookActivity.this, currentBook);
          return true;
        }
      });
    }
  }

  /**
   * Fills the header quickly from a partial book. It does nothing unless the book has a non-empty
   * title and a cover. Unlike showBook, it adds a key/value entry only for an author or publisher
   * that is non-empty and a page count that is not zero. It also hides the description and
   * buy/bought sections until the full detail arrives.
   */
  public void showBookInfo(Book book) {
    if (book == null || TextUtils.isEmpty(book.title) || book.front_cover == null) {
      return;
    }

    views.titleView.setText(book.title);
    if (book.front_cover != null) {
      // The cover is loaded from the application context so the request is not bound to this
      // activity's lifecycle. Skipping the memory cache makes each render fetch the image again
      // rather than reuse one held in memory.
      Glide.with(MainApplication.appContext).load(ServerUrls.getBaseUrl() + book.front_cover.medium_rounded).listener(new RequestListener<Drawable>() {
        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
          views.coverLoading.setVisibility(View.GONE);
          // Returning false lets Glide still place the drawable into the ImageView. The listener
          // is used only to hide the cover spinner.
          return false;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
          return false;
        }
      }).apply(new RequestOptions().skipMemoryCache(true)).into(views.coverImage);
    }

    views.keyValueView.clear();
    views.keyValueView.setType(KeyValueView.LayoutType.Horizontal);
    if (!TextUtils.isEmpty(book.getAuthor())) {
      views.keyValueView.addEntry(getString(R.string.kv_author) + ":", MiscUtils.toPersianDigits(book.getAuthor()));
    }
    if (!TextUtils.isEmpty(book.publisher_title)) {
      views.keyValueView.addEntry(getString(R.string.kv_nasher) + ":", MiscUtils.toPersianDigits(String.valueOf(book.publisher_title)));
    }
    if (book.pages_count != 0) {
      views.keyValueView.addEntry(getString(R.string.kv_pages_count) + ":", MiscUtils.toPersianDigits(String.valueOf(book.pages_count)));
    }

    views.descriptionLayout.setVisibility(View.GONE);
    views.buyLayout.setVisibility(View.GONE);
    views.boughtLayout.setVisibility(View.GONE);
    views.bookHeaderLayout.setVisibility(View.VISIBLE);

    views.showDetailButton.setVisibility(View.VISIBLE);
  }

  /**
   * A null book clears the header, which onNewIntent uses while the next book loads. Otherwise it
   * draws the full page and rebinds every click listener to this book, so calling it again after a
   * library change switches the layout between buy and bought.
   */
  public void showBook(final Book book) {
    if (book == null) {
      views.bookHeaderLayout.setVisibility(View.GONE);
      views.showDetailButton.setVisibility(View.GONE);
      views.titleView.setText("");
      return;
    }

    views.coverLoading.setVisibility(View.VISIBLE);
    views.loadingLayout.showContent();
    views.showDetailButton.setVisibility(View.VISIBLE);
    views.titleView.setText(book.title);
    views.authorView.setText(book.getAuthor());
    views.shareButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The shared text is the site address followed by /books/ and the token.
        sendIntent.putExtra(Intent.EXTRA_TEXT, ServerUrls.getBaseUrl() + "/books/" + book.token);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "choose one"));
      }
    });

    if (book.front_cover != null) Glide.with(MainApplication.appContext).load(ServerUrls.getBaseUrl() + book.front_cover.medium_rounded)
        .listener(new RequestListener<Drawable>() {
          @Override
          public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            views.coverLoading.setVisibility(View.GONE);
            return false;
          }

          @Override
          public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            return false;
          }
        }).apply(new RequestOptions().skipMemoryCache(true)).into(views.coverImage);

    views.paragraphButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Sends the bookToken field as read at click time, together with the title of the book
        // that was rendered.
        startActivity(new Intent(BookActivity.this, ParagraphActivity.class)
            .putExtra("bookToken", bookToken).putExtra("bookTitle", book.title));
      }
    });
    // Ownership is checked against the in-memory library each time the page renders. That is why
    // onLibraryChanged calls this method again.
    if (isBookOwned(book.token)) {
      views.buyLayout.setVisibility(View.GONE);
      views.boughtLayout.setVisibility(View.VISIBLE);

      if (book.e_book == null) {
        views.showBookButton.setVisibility(View.GONE);
      } else {
        views.showBookButton.setVisibility(View.VISIBLE);
      }
      views.showBookButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // An e-book still pending shows the pending dialog instead of the reader. The reader
          // also stays closed while the library reports a changed device time, and a warning is
          // shown instead.
          if (BookDialogUtils.hasPendingEBook(book)) {
            BookDialogUtils.showPendingDialog(BookActivity.this);
          } else {
            if (!AppDataManager.getInstance().isTimeChanged()) {
              PDFReaderManager.getInstance().openReader(BookActivity.this, new PDFReaderOptions().setBookToken(book.token).setType(PDFReaderOptions.Type.Read));
            } else {
              showTimeChangedDialog(BookActivity.this);
            }
          }
        }
      });
    } else {
      views.buyLayout.setVisibility(View.VISIBLE);
      views.boughtLayout.setVisibility(View.GONE);
      // A negative price means the option is not offered. For example, rent prices of -1, -1 and
      // 100 keep the rent button, while three negative ones hide it. The buy button follows the
      // same rule for the print and e-book prices.
      if (book.rent_3_price < 0 && book.rent_6_price < 0 && book.rent_12_price < 0) {
        views.rentButton.setVisibility(View.GONE);
      } else {
        views.rentButton.setVisibility(View.VISIBLE);
      }
      if (book.print_price < 0 && book.ebook_price < 0) {
        views.buyButton.setVisibility(View.GONE);
      } else {
        views.buyButton.setVisibility(View.VISIBLE);
      }
      views.buyButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          BookDialogUtils.showBuyOptionDialog(BookActivity.this, book, false);
          // The buy and rent dialogs are opened first, so a pending dialog, when needed, is opened
          // after them.
          if (BookDialogUtils.hasPendingEBook(book)) {
            BookDialogUtils.showPendingDialog(BookActivity.this);
          }
        }
      });
      views.rentButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          BookDialogUtils.showRentOptionDialog(BookActivity.this, book);
          if (BookDialogUtils.hasPendingEBook(book)) {
            BookDialogUtils.showPendingDialog(BookActivity.this);
          }
        }
      });
      // Preview is offered only to books that are not owned, and only when the e-book has
      // succeeded.
      if (!BookDialogUtils.hasSucceededEBook(book)) {
        views.previewButton.setVisibility(View.GONE);
      } else {
        views.previewButton.setVisibility(View.VISIBLE);
      }
      views.previewButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          PDFReaderManager.getInstance().openReader(BookActivity.this, new PDFReaderOptions().setBookToken(book.token).setType(PDFReaderOptions.Type.Preview));

        }
      });
    }

    views.descriptionLayout.setVisibility(View.VISIBLE);
    descriptionExpanded = false;
    views.moreButton.setText(getString(R.string.more_book_description));
    views.moreButton.setVisibility(View.GONE);
    views.descriptionView.setMaxLines(Integer.MAX_VALUE);
    views.descriptionView.setText(book.description);
    // The limit of an earlier render is lifted above, so the count is the whole text's.
    // getLineCount() is only valid after the TextView has been laid out, so the check runs in a
    // posted Runnable. Text longer than 4 lines is clipped to 4 and the more button is shown; 4
    // lines or fewer keeps the button hidden.
    views.descriptionView.post(new Runnable() {
      @Override
      public void run() {
        if (views.descriptionView.getLineCount() > 4) {
          views.moreButton.setVisibility(View.VISIBLE);
          views.descriptionView.setMaxLines(4);
        } else {
          views.moreButton.setVisibility(View.GONE);
        }
      }
    });
    views.moreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Collapsing returns the text to 4 lines and then scrolls the list to the top once it is
        // laid out again. Expanding removes the limit and shows the close label.
        if (descriptionExpanded) {
          views.moreButton.setText(getString(R.string.more_book_description));
          views.descriptionView.setMaxLines(4);
          views.descriptionView.post(new Runnable() {
            @Override
            public void run() {
              views.listView.smoothScrollToPosition(0);
            }
          });
        } else {
          views.moreButton.setText(getString(R.string.close));
          views.descriptionView.setMaxLines(Integer.MAX_VALUE);

        }
        descriptionExpanded = !descriptionExpanded;
      }
    });

    // Unlike showBookInfo, all three entries are added even when a value is empty or zero.
    views.keyValueView.clear();
    views.keyValueView.setType(KeyValueView.LayoutType.Horizontal);
    views.keyValueView.addEntry(getString(R.string.kv_author) + ":", MiscUtils.toPersianDigits(book.getAuthor()));
    views.keyValueView.addEntry(getString(R.string.kv_nasher) + ":", MiscUtils.toPersianDigits(String.valueOf(book.publisher_title)));
    views.keyValueView.addEntry(getString(R.string.kv_pages_count) + ":", MiscUtils.toPersianDigits(String.valueOf(book.pages_count)));

    views.showDetailButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        BookDialogUtils.showBookDetailsDialog(BookActivity.this, book);
      }
    });
  }

  /**
   * Shows a single-button warning that the device time has changed. It is called when the read
   * button is pressed while the library reports a time change.
   */
  public Dialog showTimeChangedDialog(Activity activity) {
    final AlertDialog dialog = new AlertDialog.Builder(activity).create();

    // show() comes first because AlertDialog installs its own layout when it is first created on
    // show. Content set earlier would be replaced, so the custom layout and view lookups follow
    // it.
    dialog.show();
    dialog.setContentView(R.layout.dialog_notification);
    // A transparent window background lets the custom layout's own shape show instead of the
    // default dialog frame.
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    TextView textView = (TextView) dialog.findViewById(R.id.text);
    LoadingButton yesButton = (LoadingButton) dialog.findViewById(R.id.ok);
    LoadingButton noButton = (LoadingButton) dialog.findViewById(R.id.cancel);

    // Only the ok button is used, and it just dismisses the dialog.
    noButton.setVisibility(View.GONE);

    MainApplication.applyLightTypeface(textView);
    MainApplication.applyLightTypeface(yesButton);

    textView.setText(activity.getString(R.string.library_time_changed_warning));
    yesButton.setText(activity.getString(R.string.ok));

    yesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    EventTracker.trackScreen("TimeChangedDialog");
    return dialog;
  }

  /**
   * Scans the whole library for a book with the given token, so the cost grows with library size.
   * An empty library means not owned.
   */
  public boolean isBookOwned(String bookToken) {
    List<Book> library = AppDataManager.getInstance().getLibrary();
    for (Book book : library) {
      if (book.token.equals(bookToken)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A null or empty list still installs an adapter, built on an empty list, so the ListView and
   * its header stay displayed. Every call creates a new adapter rather than updating the old one.
   */
  public void setVitrines(List<Vitrine> vitrines) {
    if (vitrines == null || vitrines.size() <= 0) {
      adapter = new VitrineAdapter(this, new ArrayList<Vitrine>(), true);
      views.listView.setAdapter(adapter);
      return;
    }

    adapter = new VitrineAdapter(this, vitrines, true);
    views.listView.setAdapter(adapter);
  }

  /**
   * Finds every view once into the holder and makes the book header the ListView's header, so the
   * header and the vitrines scroll as one list. It must run right after setContentView, because
   * every other method reads from views.
   */
  public void initViews() {
    views = new Views();
    views.rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
    views.backButton = (ImageView) findViewById(R.id.back);
    views.shareButton = (ImageView) findViewById(R.id.share);
    views.titleView = (TextView) findViewById(R.id.title);
    views.loadingLayout = (LoadingLayout) findViewById(R.id.loadingLayout);
    views.listView = (ListView) findViewById(R.id.listView);

    views.rootLayout.setDrawingCacheEnabled(false);

    // The header is inflated without a parent and added before any adapter is set, as ListView
    // required on older platform versions.
    View header = LayoutInflater.from(this).inflate(R.layout.activity_book_header, null);
    views.listView.addHeaderView(header);

    views.progressCircular = (ProgressBar) header.findViewById(R.id.progress_circular);
    views.bookHeaderLayout = (LinearLayout) header.findViewById(R.id.bookHeaderLayout);
    views.descriptionLayout = (LinearLayout) header.findViewById(R.id.descriptionLayout);
    views.buyLayout = (LinearLayout) header.findViewById(R.id.buyLayout);
    views.boughtLayout = (LinearLayout) header.findViewById(R.id.boughtLayout);
    views.coverImage = (ImageView) header.findViewById(R.id.image);
    views.coverLoading = (ProgressBar) header.findViewById(R.id.imageLoading);
    views.authorView = (TextView) header.findViewById(R.id.author);
    views.publisherView = (TextView) header.findViewById(R.id.t1);
    views.descriptionView = (TextView) header.findViewById(R.id.description);
    views.moreButton = (TextView) header.findViewById(R.id.more);
    views.keyValueView = (KeyValueView) header.findViewById(R.id.keyValueView);
    views.showDetailButton = (LoadingButton) header.findViewById(R.id.showDetail);
    views.buyButton = (LoadingButton) header.findViewById(R.id.buy);
    views.rentButton = (LoadingButton) header.findViewById(R.id.rent);
    views.previewButton = (LoadingButton) header.findViewById(R.id.preview);
    views.showBookButton = (LoadingButton) header.findViewById(R.id.showBook);
    views.paragraphButton = (LoadingButton) header.findViewById(R.id.paragraph);

    // The details button stays hidden until a book is drawn, and both showBookInfo and showBook
    // show it.
    views.showDetailButton.setVisibility(View.GONE);

    MainApplication.applyBoldTypeface(views.titleView);
    MainApplication.applyLightTypeface(views.authorView);
    MainApplication.applyLightTypeface(views.publisherView);
    MainApplication.applyLightTypeface(views.descriptionView);
    MainApplication.applyBoldTypeface(views.moreButton);
    MainApplication.applyBoldTypeface(views.buyButton);
    MainApplication.applyBoldTypeface(views.rentButton);
    MainApplication.applyBoldTypeface(views.previewButton);
    MainApplication.applyBoldTypeface(views.showBookButton);
    MainApplication.applyBoldTypeface(views.paragraphButton);

    views.backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    // Retry reloads with the last accepted book. If none was accepted yet, currentBook is null, so
    // the header stays empty while the requests run again.
    views.loadingLayout.setOnLoadingLayoutListener(new LoadingLayout.LoadingLayoutListener() {
      @Override
      public void onRetry() {
        MainApplication.postToMainThread(new Runnable() {
          @Override
          public void run() {
            loadBook(currentBook);
          }
        });
      }
    });

  }

  /**
   * Holds plain references to the views of the activity layout and the inflated header. It is
   * filled only by initViews.
   */
  public class Views {
    RelativeLayout rootLayout;
    ImageView backButton;
    ImageView shareButton;

    LoadingLayout loadingLayout;
    ListView listView;
    LinearLayout bookHeaderLayout;
    LinearLayout descriptionLayout;
    LinearLayout buyLayout;
    LinearLayout boughtLayout;
    ImageView coverImage;
    ProgressBar progressCircular;
    ProgressBar coverLoading;
    TextView titleView;
    TextView authorView;
    TextView publisherView;
    TextView descriptionView;
    TextView moreButton;
    KeyValueView keyValueView;
    LoadingButton showDetailButton;
    LoadingButton buyButton;
    LoadingButton rentButton;
    LoadingButton previewButton;
    LoadingButton showBookButton;
    LoadingButton paragraphButton;
  }
}
