/*
 * Shows one showcase entry from a Vitrine model as a header image, a horizontal book list, a
 * banner image or a muted looping movie. Construction inflates the layout and caches its child
 * views in a VitrineViews holder. bind then stores the activity, the entry and the display flags,
 * and dispatches on the entry's type string; each bind method shows its own section and hides the
 * other three. Images load through Glide from the server base URL plus the entry's path. Taps are
 * logged through EventTracker before a URL or a book list screen opens. The MediaPlayer, its
 * Surface and the ready flag are shared by the texture callbacks, bind and onDetachedFromWindow.
 */
package com.qualaro.android.booket.customviews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.engine.GlideException;
import com.crashlytics.android.Crashlytics;
import com.qualaro.android.booket.BookListActivity;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.adapters.BookRecyclerAdapter;
import com.qualaro.android.booket.modules.vitrine.Vitrine;
import com.qualaro.android.booket.modules.vitrine.VitrineBanner;
import com.qualaro.android.booket.modules.vitrine.VitrineBookList;
import com.qualaro.android.booket.modules.vitrine.VitrineHeader;
import com.qualaro.android.booket.modules.vitrine.VitrineMovie;
import com.qualaro.android.booket.utilities.EventTracker;
import com.qualaro.android.booket.utilities.ServerUrls;
import com.qualaro.android.booket.utilities.UriIntentHelper;

import java.io.IOException;

public class VitrineLayout extends LinearLayout {
	
	/**
	 * Child view references, looked up once in initViews and reused by the bind methods.
	 */
	public VitrineViews views;
	
	public AppCompatActivity activity;
	public Vitrine vitrine;
	public BookRecyclerAdapter adapter;
	/**
	 * Passed to each new BookRecyclerAdapter; setTextColor rebinds a books entry so that a new
	 * color shows up.
	 */
	public int textColor;
	
	/**
	 * compactMode makes Glide skip its memory cache and is handed to the book adapter; flushBottom
	 * zeroes the bottom margin of the banner and movie sections.
	 */
	boolean compactMode;
	boolean flushBottom;
	
	/**
	 * moviePlayer stays null until a texture is available for a movie entry, and movieSurface
	 * wraps the latest texture. movieReady turns true only after prepareAsync completes, so start
	 * and pause in the callbacks wait for preparation.
	 */
	MediaPlayer moviePlayer;
	Surface movieSurface;
	boolean movieReady;
	public VitrineLayout(Context context) {
		super(context);
		
		initViews(context);
	}
	
	public VitrineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	public VitrineLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}
	
	/**
	 * Called from each constructor. Inflating with this as the root attaches the children of
	 * layout_vitrine to this LinearLayout, so findViewById can find them.
	 */
	public void initViews(Context context) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_vitrine, this);
		views = new VitrineViews();
		
		views.headerLayout = (LinearLayout) findViewById(R.id.headerLayout);
		views.bookListLayout = (LinearLayout) findViewById(R.id.bookListLayout);
		views.bannerLayout = (RelativeLayout) findViewById(R.id.bannerLayout);
		views.movieLayout = (RatioLayout) findViewById(R.id.movieLayout);
		
		views.title = (TextView) findViewById(R.id.title);
		views.subtitle = (TextView) findViewById(R.id.t1);
		views.shadow = findViewById(R.id.shadow);
		
		views.bannerImage = (ImageView) findViewById(R.id.image);
		views.bannerLoading = (ProgressBar) findViewById(R.id.loading);
		views.movieTexture = (TextureView) findViewById(R.id.movie);
		views.movieTitle = (TextView) findViewById(R.id.movieTitle);
		views.movieDesc = (TextView) findViewById(R.id.movieDesc);
		views.movieLoading = (LoadingLayout) findViewById(R.id.loadingLayout);
		
		views.bookList = (RecyclerView) findViewById(R.id.rListView);
		
		views.headerImage = (ImageView) findViewById(R.id.headerImage);
		views.headerLoading = (ProgressBar) findViewById(R.id.headerLoading);
		
		LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, true);
		layoutManager.setStackFromEnd(true);
		views.bookList.setLayoutManager(layoutManager);
		
		MainApplication.applyBoldTypeface(views.title);
		MainApplication.applyLightTypeface(views.subtitle);
		MainApplication.applyBoldTypeface(views.movieTitle);
		MainApplication.applyLightTypeface(views.movieDesc);
		
	}
	
	/**
	 * The type strings checked below exclude one another, so at most one bind method runs. An
	 * unknown type leaves section visibility as the previous bind set it.
	 */
	public void bind(AppCompatActivity activity, Vitrine vitrine, boolean compactMode, boolean flushBottom) {
		
		// A player belongs to the entry it was made for, so another entry releases it.
		if (this.vitrine != vitrine) {
			releaseMovie();
		}
		this.activity = activity;
		this.vitrine = vitrine;
		this.compactMode = compactMode;
		this.flushBottom = flushBottom;
		
		// A null entry hides all four sections and returns before setTitle, so the title's text
		// and visibility stay as an earlier entry left them.
		if (vitrine == null) {
			views.headerLayout.setVisibility(View.GONE);
			views.bookListLayout.setVisibility(View.GONE);
			views.bannerLayout.setVisibility(View.GONE);
			views.movieLayout.setVisibility(View.GONE);
			
			return;
		}
		
		// Runs before the type dispatch for every non-null entry, so all section types show or
		// hide the shared title and subtitle the same way.
		setTitle(vitrine.title);
		
		if(vitrine.type.equals("header")) {
			bindHeader();
		}
		
		if (vitrine.type.equals("books")) {
			bindBookList();
		}
		
		if (vitrine.type.equals("baner")) {
			bindBanner();
		}
		
		if (vitrine.type.equals("movie")) {
			bindMovie();
		}
	}
	
	/**
	 * The spinner shows first and is hidden only when the image arrives. At that point the
	 * header's color string, for example "#336699", is parsed and painted behind the image.
	 * Color.parseColor throws IllegalArgumentException for a string it does not recognise.
	 */
	public void bindHeader() {
		views.headerLoading.setVisibility(VISIBLE);
		views.headerLayout.setVisibility(VISIBLE);
		views.bookListLayout.setVisibility(GONE);
		views.bannerLayout.setVisibility(GONE);
		views.movieLayout.setVisibility(GONE);
		// The image path is appended to the base URL unchanged, and the cast assumes that a header
		// entry is a VitrineHeader.
		Glide.with(MainApplication.appContext)
			.load(ServerUrls.getBaseUrl() + ((VitrineHeader) vitrine).image)
				.apply(new RequestOptions().skipMemoryCache(compactMode))
				.listener(new RequestListener<Drawable>() {
					@Override
					public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
						views.headerImage.setBackgroundColor(Color.parseColor(((VitrineHeader) vitrine).color));
						views.headerLoading.setVisibility(GONE);
						// Returning false lets Glide go on and set the drawable into headerImage.
						return false;
					}
					
					@Override
					public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
						// Returning false leaves the failure to Glide's own handling for the
						// target.
						return false;
					}
				})
				.into(views.headerImage);
		
		views.headerImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EventTracker.logSelectContent("header", EventTracker.getScreenName(activity));
				// An entry without a URL still logs the tap but opens nothing.
				if (vitrine.url != null)
					UriIntentHelper.openUri(activity, Uri.parse(vitrine.url));
			}
		});
	}
	
	/**
	 * The subtitle follows the title's visibility, but its text is not set here.
	 */
	public void setTitle(String title) {
		if (title != null) {
			views.title.setVisibility(VISIBLE);
			views.subtitle.setVisibility(VISIBLE);
			views.title.setText(title);
		} else {
			views.title.setVisibility(GONE);
			views.subtitle.setVisibility(GONE);
		}
	}
	
	public void bindBookList() {
		views.headerLayout.setVisibility(GONE);
		views.bookListLayout.setVisibility(View.VISIBLE);
		views.bannerLayout.setVisibility(GONE);
		views.movieLayout.setVisibility(GONE);
		
		// With zero books the shadow is hidden, so an empty row shows no shadow.
		if (((VitrineBookList) vitrine).books.size() == 0) {
			views.shadow.setVisibility(GONE);
		} else {
			views.shadow.setVisibility(VISIBLE);
		}
		
		// A new adapter is built on every call, including reruns from setTextColor, so the current
		// text color and compact flag reach the rows.
		adapter = new BookRecyclerAdapter(activity, ((VitrineBookList) vitrine).books, textColor, compactMode);
		views.bookList.setAdapter(adapter);
		
		// Title and subtitle both log the tap and then open BookListActivity with the entry's URL
		// and title as extras.
		views.title.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EventTracker.logSelectContent("vitrineMore", EventTracker.getScreenName(activity));
				activity.startActivity(new Intent(activity, BookListActivity.class)
							.putExtra("vitrineUrl", vitrine.url)
							.putExtra("title", vitrine.title));
			}
		});
		
		views.subtitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EventTracker.logSelectContent("vitrineMore", EventTracker.getScreenName(activity));
				activity.startActivity(new Intent(activity, BookListActivity.class)
							.putExtra("vitrineUrl", vitrine.url)
							.putExtra("title", vitrine.title));
			}
		});
	}
	
	public void bindBanner() {
		views.headerLayout.setVisibility(GONE);
		views.bookListLayout.setVisibility(GONE);
		views.bannerLayout.setVisibility(VISIBLE);
		views.movieLayout.setVisibility(GONE);
		
		// Only the bottom margin is set to zero; the other three margins are copied from the
		// current params. The cast relies on the section's parent being a LinearLayout.
		if (flushBottom) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) views.bannerLayout.getLayoutParams();
			layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, 0);
			views.bannerLayout.setLayoutParams(layoutParams);
		}
		
		// Same loading flow as the header: once the image is ready the spinner hides and the
		// banner's color fills the area behind it.
		Glide.with(MainApplication.appContext)
			.load(ServerUrls.getBaseUrl() + ((VitrineBanner) vitrine).image)
				.apply(new RequestOptions().skipMemoryCache(compactMode))
				.listener(new RequestListener<Drawable>() {
					@Override
					public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
						views.bannerImage.setBackgroundColor(Color.parseColor(((VitrineBanner) vitrine).color));
						views.bannerLoading.setVisibility(GONE);
						return false;
					}
					
					@Override
					public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
						return false;
					}
				})
				.into(views.bannerImage);
		
		views.bannerImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EventTracker.logSelectContent("banner", EventTracker.getScreenName(activity));
				if (vitrine.url != null)
					UriIntentHelper.openUri(activity, Uri.parse(vitrine.url));
			}
		});
		
	}
	
	/**
	 * The text is set from the VitrineMovie on each bind, while playback waits for the texture
	 * callbacks registered below.
	 */
	public void bindMovie() {
		views.headerLayout.setVisibility(GONE);
		views.bookListLayout.setVisibility(GONE);
		views.bannerLayout.setVisibility(GONE);
		views.movieLayout.setVisibility(VISIBLE);
		
		if (flushBottom) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) views.movieLayout.getLayoutParams();
			layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, 0);
			views.movieLayout.setLayoutParams(layoutParams);
		}
		
		views.movieTitle.setText(((VitrineMovie) vitrine).title);
		views.movieDesc.setText(((VitrineMovie) vitrine).description);
		
		// Playback is tied to the texture surface. The player is created on the first surface,
		// reused on later ones, and paused when the surface goes away. It is released when the view
		// leaves its window or another entry is bound.
		views.movieTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				// setDataSource is the only call here that throws IOException. If it does, the
				// exception is logged to Crashlytics and the new player stays created but
				// unprepared.
				try {
					if (moviePlayer != null) {
						// An existing player gets a Surface for the new texture. It resumes only
						// if it was prepared, because MediaPlayer.start on an unprepared player is
						// an illegal state.
						moviePlayer.setSurface(movieSurface = new Surface(surface));
						if (!moviePlayer.isPlaying() && movieReady) {
							moviePlayer.start();
						}
					} else {
						// First availability: the loading overlay stays up until onPrepared hides
						// it.
						views.movieLoading.showLoading();
						
						moviePlayer = new MediaPlayer();
						// Zero volume on both channels and looping, so the clip plays silently and
						// repeats until it is paused or released.
						moviePlayer.setVolume(0, 0);
						moviePlayer.setLooping(true);
						moviePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								views.movieLoading.hideLoading();
								movieReady = true;
								moviePlayer.start();
							}
						});
						// The data source and surface must be set before prepareAsync, which
						// prepares in the background and calls onPrepared when done.
						moviePlayer.setDataSource(ServerUrls.getBaseUrl() + ((VitrineMovie) vitrine).movie);
						moviePlayer.setSurface(movieSurface = new Surface(surface));
						moviePlayer.prepareAsync();
					}
				} catch (IOException e) {
					Crashlytics.logException(e);
					e.printStackTrace();
				}
			}
			
			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				// A player that is still preparing is not paused, because pause is valid only
				// after preparation.
				if (moviePlayer != null && movieReady) {
					moviePlayer.pause();
				}
				// The surface made from the texture is released here, and returning true tells the
				// framework to release the SurfaceTexture itself.
				if (movieSurface != null) {
					movieSurface.release();
				}
				return true;
			}
			
			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			
			}
			
			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			
			}
		});
		// A texture that is already available gets no new callback, so a player released by bind
		// is made for it here.
		if (moviePlayer == null && views.movieTexture.isAvailable()) {
			// Calls the listener directly with the current texture and its size, so the else
			// branch builds and prepares a new player.
			views.movieTexture.getSurfaceTextureListener().onSurfaceTextureAvailable(views.movieTexture.getSurfaceTexture(), views.movieTexture.getWidth(), views.movieTexture.getHeight());
		}
	}
	
	/**
	 * Releases the player, if any; the next available surface makes a new one.
	 */
	public void releaseMovie() {
		// movieReady is cleared along with the player, so the texture callbacks will not start or
		// pause a released player.
		if (moviePlayer != null) {
			moviePlayer.release();
			moviePlayer = null;
			movieReady = false;
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Frees the player when the view leaves its window, whether or not the surface callback
		// paused it first.
		releaseMovie();
	}
	
	/**
	 * Only a books entry is rebound, because only the book adapter uses the color; other types
	 * keep the value for a later bind.
	 */
	public void setTextColor(int textColor) {
		this.textColor = textColor;
		if (vitrine != null && vitrine.type.equals("books")) {
			bindBookList();
		}
	}
	
	/**
	 * Plain holder for the child views found in initViews. It is an inner class, so each instance
	 * belongs to one layout.
	 */
	class VitrineViews {
		LinearLayout headerLayout;
		LinearLayout bookListLayout;
		RelativeLayout bannerLayout;
		RatioLayout movieLayout;
		
		TextView title;
		TextView subtitle;
		View shadow;
		
		ImageView bannerImage;
		ProgressBar bannerLoading;
		
		TextureView movieTexture;
		TextView movieTitle;
		TextView movieDesc;
		LoadingLayout movieLoading;
		
		RecyclerView bookList;
		
		ImageView headerImage;
		ProgressBar headerLoading;
	}
}
