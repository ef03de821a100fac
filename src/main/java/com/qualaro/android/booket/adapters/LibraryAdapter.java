/*
 * Backs a RecyclerView that has one header row followed by one row per book, so list position p
 * shows books[p-1]. Four flags per book (can open, invalidated, downloaded once, downloaded) are
 * read into arrays in the constructor. refreshStatus re-reads them after a download result or a
 * deletion. bindBookItem draws a row from those arrays plus DownloadBookService's static flags.
 * startDownload requests the missing parts, and listenForDownload builds the one shared receiver
 * that updates the row's button and rebinds the row on the result.
 */
package com.qualaro.android.booket.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.customviews.LoadingButton;
import com.qualaro.android.booket.modules.book.Book;
import com.qualaro.android.booket.pdfreader.PDFReaderManager;
import com.qualaro.android.booket.pdfreader.modules.OfflineEBook;
import com.qualaro.android.booket.pdfreader.modules.PDFReaderOptions;
import com.qualaro.android.booket.receivers.ServiceResultReceiver;
import com.qualaro.android.booket.services.DownloadBookService;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BookDialogUtils;
import com.qualaro.android.booket.utilities.EventTracker;
import com.qualaro.android.booket.utilities.MiscUtils;
import com.qualaro.android.booket.utilities.ResultHolder;
import com.qualaro.android.booket.utilities.ServerUrls;
import com.qualaro.android.booket.utilities.crypto.CryptoUtils;

import java.util.List;

public class LibraryAdapter extends RecyclerView.Adapter {
    /**
     * Rows map to this list with an offset of one for the header.
     */
    public List<Book> books;

    public Activity activity;
    /**
     * Holds the receiver from the latest listenForDownload call, which replaces it each time; this
     * is the object handed to PDFReaderManager as the download listener.
     */
    public ServiceResultReceiver downloadReceiver;

    /**
     * Cached per-book flags indexed by list position minus one; bindBookItem reads only these, so
     * refreshStatus must run before a rebind after any change on disk.
     */
    public boolean[] canOpen,invalidated,downloadedOnce,downloaded;

    /**
     * Cover-load failure counts per book, indexed like the flags.
     */
    public int[] retryCounts;

    public LibraryAdapter(List<Book> books, Activity activity) {
        this.books = books;
        this.activity = activity;
        // All arrays are sized from the list here, so the list must keep its size for the
        // adapter's lifetime.
        retryCounts=new int[books.size()];
        canOpen=new boolean[books.size()];
        invalidated=new boolean[books.size()];
        downloadedOnce=new boolean[books.size()];
        downloaded=new boolean[books.size()];

        for(int i=0;i<books.size();i++){
            Book book=books.get(i);
            canOpen[i]= BookDialogUtils.hasSucceededEBook(book);
            invalidated[i]= OfflineEBook.isEBookInvalidated(book.token);
            downloadedOnce[i]= OfflineEBook.isEBookDownloadedOnce(book.token);
            downloaded[i]= OfflineEBook.isEBookDownloaded(book.token);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 is the header, matching getItemViewType, which returns 0 only for position
        // 0.
        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_library_header, parent, false);
            return new HeaderViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_library_book, parent, false);
            return new BookViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Header rows carry no data, so only book rows are bound.
        if(holder instanceof BookViewHolder) {
            bindBookItem(holder,position);
        }
    }

    public void bindBookItem(RecyclerView.ViewHolder holder, final int position){
        final BookViewHolder bookViewHolder=(BookViewHolder)holder;
        //position-1 because we have header
        final Book book=getBook(position);
        // getBook returns null only for position 0, which onBindViewHolder never passes here.
        if(book!=null) {
            bookViewHolder.titleView.setText(book.title);
            bookViewHolder.authorView.setText(book.getAuthor());

            // The cover URL is the server base URL joined with the book's medium_rounded path; the
            // spinner is hidden only on success, so it keeps turning through retries and after the
            // last failure.
            Glide.with(MainApplication.appContext).load(ServerUrls.getBaseUrl()+book.front_cover.medium_rounded).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                    // A failed cover load rebinds the same row, which starts a new load. With the
                    // limit of 3 there are at most two rebinds per book per adapter instance,
                    // because the count is never reset. The rebind is posted, as Glide refuses a
                    // new load inside its own callback.
                    retryCounts[position-1]++;

                    if(retryCounts[position-1]<3)
                        MainApplication.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                bindBookItem(holder,position);
                            }
                        });

                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    bookViewHolder.loadingBar.setVisibility(View.GONE);
                    return false;
                }
            }).transition(DrawableTransitionOptions.withCrossFade(100)).into(bookViewHolder.coverImage);

            // The long press opens BookDialogUtils.showCuteBookDialog and returns true, which
            // consumes the press so no click follows.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    EventTracker.logSelectContent("cuteBook", EventTracker.getScreenName(activity));
                    BookDialogUtils.showCuteBookDialog(activity, book);
                    return true;
                }
            });

            // A no-op listener is set first; both branches below replace it with their own.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // Books failing BookDialogUtils.hasSucceededEBook get no reader, download, delete or
            // expiry controls.
            if (canOpen[position - 1]) {

                // The invalidated marker is hidden while this same book is the one being
                // downloaded, because the download is replacing it. It is shown only if the book
                // was downloaded at least once before.
                if(invalidated[position-1] && (!DownloadBookService.downloading
                        || !DownloadBookService.currentToken.equals(book.token))) {
                    if (downloadedOnce[position - 1])
                        bookViewHolder.invalidateView.setVisibility(View.VISIBLE);
                    else
                        bookViewHolder.invalidateView.setVisibility(View.GONE);
                }
                else
                {
                    bookViewHolder.invalidateView.setVisibility(View.GONE);
                }

                holder.itemView.setTag(position);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // When AppDataManager reports a time change, the reader is not opened and
                        // a warning dialog is shown instead.
                        if (!AppDataManager.getInstance().isTimeChanged())  {
                            PDFReaderManager.getInstance().openReader(activity,
                                    new PDFReaderOptions()
                                            .setBookToken(book.token)
                                            .setType(PDFReaderOptions.Type.Read),
                                    false);
                        }
                        else {
                            showTimeChangedDialog(activity);
                        }
                    }
                });

                // An expire_at of -1 hides the label; any other value is passed to formatExpiry.
                if(book.expire_at==-1){
                    bookViewHolder.expireView.setVisibility(View.GONE);
                }else {
                    bookViewHolder.expireView.setText(BookDialogUtils.formatExpiry(book.expire_at));
                    bookViewHolder.expireView.setVisibility(View.VISIBLE);
                }

                // A downloaded book shows only the delete control, and any other book shows only
                // the download control.
                if (downloaded[position - 1]) {
                    bookViewHolder.downloadLayout.setVisibility(View.GONE);
                    bookViewHolder.deleteLayout.setVisibility(View.VISIBLE);
                    bookViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDeleteDialog(activity, holder, position);
                        }
                    });
                } else {

                    bookViewHolder.downloadLayout.setVisibility(View.VISIBLE);
                    bookViewHolder.deleteLayout.setVisibility(View.GONE);

                    //if we are downloading this book, show its progress
                    if (DownloadBookService.downloading
                            && DownloadBookService.currentToken.equals(book.token)) {
                        // Mid-download the button shows the stored progress as Persian digits plus
                        // a percent sign, so 42 becomes ۴۲٪, and a fresh receiver is registered so
                        // further progress reaches this row.
                        bookViewHolder.downloadButton.setState(LoadingButton.LoadingState.Normal);
                        bookViewHolder.downloadImage.setVisibility(View.GONE);
                        bookViewHolder.downloadButton.setText(MiscUtils.
                                toPersianDigits(String.valueOf(OfflineEBook.get(book.token).getProgress())) + "٪");

                        listenForDownload(holder, position);
                        PDFReaderManager.getInstance().setDownloadListener(downloadReceiver);

                        // Clicks do nothing while this book's download runs.
                        bookViewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //wait
                            }
                        });

                    } else {
                        bookViewHolder.downloadButton.setState(LoadingButton.LoadingState.Normal);
                        bookViewHolder.downloadImage.setVisibility(View.VISIBLE);
                        bookViewHolder.downloadButton.setText("");
                        bookViewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A download starts only when both the stored key and this book's
                                // data decrypt to non-null; otherwise an error toast is shown.
                                if(CryptoUtils.loadDecryptedKey()!=null
                                        && CryptoUtils.decryptBookData(book.token)!=null) {
                                    startDownload(holder, position);
                                }
                                else {
                                    MainApplication.showShortToast(
                                            "خطایی پیش آمد. لطفا بعد از چند دقیقه دوباره امتحان کنید و در صورت مشاهده دوباره این پیام به تیم پشتیبانی نوبرگ مراجعه نمایید.");
                                }
                            }
                        });

                    }
                }
            } else {
                // Rows for books that cannot be opened respond to a click only when
                // BookDialogUtils.hasPendingEBook is true.
                holder.itemView.setTag(position);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (BookDialogUtils.hasPendingEBook(book))
                            BookDialogUtils.showPendingDialog(activity);
                    }
                });
                // All status controls are hidden because a recycled row may still show those of a
                // book that could be opened.
                bookViewHolder.invalidateView.setVisibility(View.GONE);
                bookViewHolder.downloadLayout.setVisibility(View.GONE);
                bookViewHolder.deleteLayout.setVisibility(View.GONE);
                bookViewHolder.expireView.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Maps a list position to its book; position 0 is the header and gives null.
     */
    private Book getBook(int position){
        //position-1 because we have header
        if(position>0){
            return books.get(position-1);
        }
        else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header.
        return books.size()+1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Requests whichever of the two parts is missing: json present and webp missing fetches webp,
     * the reverse fetches json, and neither present fetches both. With both present nothing is
     * requested and updating stays false.
     */
    public void startDownload(RecyclerView.ViewHolder holder, final int position){
        final BookViewHolder bookViewHolder=(BookViewHolder)holder;
        //position-1 because we have header
        final Book book=getBook(position);
        boolean updating=false;

        if(OfflineEBook.isEBookJsonDownloaded(book.token)
                && !OfflineEBook.isEBookWebpDownloaded(book.token)) {
            updating = PDFReaderManager.getInstance().downloadBook(book.token, activity, "webp");
        }
        else if(!OfflineEBook.isEBookJsonDownloaded(book.token)
                && OfflineEBook.isEBookWebpDownloaded(book.token)) {
            updating = PDFReaderManager.getInstance().downloadBook(book.token, activity, "json");
        }
        else if(!OfflineEBook.isEBookJsonDownloaded(book.token)
                && !OfflineEBook.isEBookWebpDownloaded(book.token)) {
            // When both parts are fetched, only the webp call's result decides whether the row
            // starts listening.
            updating = PDFReaderManager.getInstance().downloadBook(book.token, activity, "webp");
            PDFReaderManager.getInstance().downloadBook(book.token, activity, "json");
        }

        // The receiver and the click block are installed only when PDFReaderManager reports that a
        // download began.
        if(updating){
            listenForDownload(holder,position);
            PDFReaderManager.getInstance().setDownloadListener(downloadReceiver);
            bookViewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //wait
                }
            });
        }
    }

    public void listenForDownload(RecyclerView.ViewHolder holder, final int position){
        final BookViewHolder bookViewHolder=(BookViewHolder)holder;
        final Book book=getBook(position);
        // The receiver is tied to this book's token and the webp part, and delivers its callbacks
        // through MainApplication.mainHandler.
        downloadReceiver= new ServiceResultReceiver(
                MainApplication.mainHandler,book.token,"webp") {
            @Override
            public void onStarted(String message) {
                // Callbacks are dropped once the activity is gone or finishing, or the user is
                // logged out, so a late result leaves the views alone.
                if(activity==null || activity.isFinishing())
                    return;
                if (!AppDataManager.getInstance().isLoggedIn()) return;

                bookViewHolder.downloadImage.setVisibility(View.GONE);
                // The loading state lasts until the first progress report replaces it with a
                // percentage.
                bookViewHolder.downloadButton.setState(LoadingButton.LoadingState.Loading);

            }

            @Override
            public void onProgress(int progress, String message) {
                if(activity==null || activity.isFinishing())
                    return;
                if (!AppDataManager.getInstance().isLoggedIn()) return;

                bookViewHolder.downloadImage.setVisibility(View.GONE);
                bookViewHolder.downloadButton.setState(LoadingButton.LoadingState.Normal);
                bookViewHolder.downloadButton.setText(MiscUtils.toPersianDigits(String.valueOf(progress)) + "٪");

            }

            @Override
            public void onResult(ResultHolder resultHolder, String message, String details) {
                if(activity==null || activity.isFinishing())
                    return;
                if (!AppDataManager.getInstance().isLoggedIn()) return;

                bookViewHolder.downloadImage.setVisibility(View.VISIBLE);
                bookViewHolder.downloadButton.setState(LoadingButton.LoadingState.Normal);
                bookViewHolder.downloadButton.setText("");

                // Flags are re-read before rebinding so the row can switch to the delete control
                // once the book is on disk.
                refreshStatus(position);
                bindBookItem(holder,position);
            }
        };
    }

    /**
     * Re-reads the four cached flags for one book from the same sources the constructor uses;
     * position is a list position, so it must be at least 1.
     */
    public void refreshStatus(int position){
        canOpen[position-1]= BookDialogUtils.hasSucceededEBook(books.get(position-1));
        invalidated[position-1]=OfflineEBook.isEBookInvalidated(books.get(position-1).token);
        downloadedOnce[position-1]=OfflineEBook.isEBookDownloadedOnce(books.get(position-1).token);
        downloaded[position-1]=OfflineEBook.isEBookDownloaded(books.get(position-1).token);
    }

    public Dialog showDeleteDialog(final Activity activity, final RecyclerView.ViewHolder holder,
                                   final int position) {
        final Book book=getBook(position);
        // show() comes before setContentView because AlertDialog installs its own layout when
        // first shown, which would replace a layout set earlier.
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.show();
        dialog.setContentView(R.layout.dialog_notification);
        // A transparent window background leaves only the custom layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView text = dialog.findViewById(R.id.text);
        LoadingButton ok = dialog.findViewById(R.id.ok);
        LoadingButton cancel = dialog.findViewById(R.id.cancel);

        MainApplication.applyLightTypeface(text);
        MainApplication.applyLightTypeface(ok);
        MainApplication.applyLightTypeface(cancel);

        text.setText(activity.getString(R.string.delete_book_text));
        ok.setText(activity.getString(R.string.delete));
        cancel.setText(activity.getString(R.string.cancel));

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EventTracker.logSelectContent("deleteEBookFile", "fragmentLibrary");

                dialog.dismiss();
                // The file is deleted, the flags re-read and the row rebound, which brings back
                // the download control.
                OfflineEBook.deleteEBookFile(book.token,false);

                refreshStatus(position);
                bindBookItem(holder,position);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Tracked as its own screen each time the dialog is shown.
        EventTracker.trackScreen("DeleteBook");

        return dialog;
    }

    public Dialog showTimeChangedDialog(Activity activity) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.show();
        dialog.setContentView(R.layout.dialog_notification);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView text = dialog.findViewById(R.id.text);
        LoadingButton ok = dialog.findViewById(R.id.ok);
        LoadingButton cancel = dialog.findViewById(R.id.cancel);
        // Only an OK button is offered, and it just closes the dialog.
        cancel.setVisibility(View.GONE);

        MainApplication.applyLightTypeface(text);
        MainApplication.applyLightTypeface(ok);

        text.setText(activity.getString(R.string.library_time_changed_warning));
        ok.setText(activity.getString(R.string.ok));

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        EventTracker.trackScreen("TimeChangedDialog");
        return dialog;
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);

        }
    }

    private class BookViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout deleteLayout;
        public LoadingButton deleteButton;
        public RelativeLayout downloadLayout;
        public LoadingButton downloadButton;
        public ImageView downloadImage;
        public TextView titleView,authorView,expireView,invalidateView;
        public ImageView coverImage;
        public ProgressBar loadingBar;

        public BookViewHolder(View itemView) {
            super(itemView);
            deleteLayout=itemView.findViewById(R.id.libraryDeleteLayout);
            deleteButton=itemView.findViewById(R.id.libraryDelete);
            downloadLayout=itemView.findViewById(R.id.libraryDownloadLayout);
            downloadButton=itemView.findViewById(R.id.libraryDownload);
            downloadImage=itemView.findViewById(R.id.libraryDownloadImage);
            titleView=itemView.findViewById(R.id.title);
            authorView=itemView.findViewById(R.id.author);
            expireView=itemView.findViewById(R.id.expireTime);
            invalidateView=itemView.findViewById(R.id.invalidateText);
            coverImage=itemView.findViewById(R.id.image);
            loadingBar=itemView.findViewById(R.id.loading);

            // Typefaces are applied once when the holder is created, not on every bind.
            MainApplication.applyBoldTypeface(titleView);
            MainApplication.applyLightTypeface(authorView);
            MainApplication.applyLightTypeface(expireView);
            MainApplication.applyLightTypeface(invalidateView);
        }
    }
}
