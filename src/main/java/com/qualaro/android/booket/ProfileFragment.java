/*
 * Shows the user's profile screen: either a login prompt or a key-value list of account details,
 * plus a basket count and buttons that open registration activities, share invite text, open web
 * links and show dialogs. The fragment registers with the AppDataManager singleton in onCreate as
 * both a data listener and a change listener. onDataChanged reloads the account and switches
 * between the logged-in and logged-out layouts, while onChanged refreshes the basket count.
 * onCreateView inflates the layout once, runs bindViews, then calls both callbacks so the first
 * frame already reflects the current state. Until that view exists, or while the activity is
 * finishing, both callbacks return without doing anything.
 */
package com.qualaro.android.booket;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.qualaro.android.booket.customviews.KeyValueView;
import com.qualaro.android.booket.customviews.LoadingButton;
import com.qualaro.android.booket.modules.Account;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BookDialogUtils;
import com.qualaro.android.booket.utilities.EventTracker;
import com.qualaro.android.booket.utilities.ServerUrls;
import com.qualaro.android.booket.utilities.bazaarbilling.BazaarBilling;

/**
 * Implements both AppDataManager listener interfaces so login-state changes and basket changes
 * each reach their own callback.
 */
public class ProfileFragment extends Fragment implements
		AppDataManager.DataListener, AppDataManager.ChangeListener {

	/**
	 * Holder filled by bindViews. It stays null until onCreateView first runs, which is why both
	 * callbacks check rootView before touching it.
	 */
	ProfileViews views;
	/**
	 * Cached inflated layout. Because it is kept for the fragment's lifetime, a later onCreateView
	 * returns the same tree without rebinding or re-adding listeners.
	 */
	View rootView;
	/**
	 * Set by onDataChanged and null while logged out. The invite listeners read it at click time
	 * rather than capturing it, so they always see the latest account.
	 */
	Account account;

	/**
	 * Counts taps on the hint dialog's image. As a field it persists across hint dialogs, and any
	 * long press resets it to 0.
	 */
	int tapCount;

	/**
	 * Builds its result from the first frame of a fresh Throwable's stack trace, which is this
	 * method's own frame, then joins it with a hyphen to getCurrentLineNumber's result.
	 */
	public static String getCallerLocation() {
		return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + getCurrentLineNumber();
	}

	/**
	 * Start of the current timing interval, used by logTiming.
	 */
	long lastTimestamp;

	public void markStartTime() {
		lastTimestamp = System.currentTimeMillis();
	}

	/**
	 * Logs the milliseconds since the last mark and starts a new interval. For example, a mark at
	 * 1000 followed by a call at 1040 logs "2 after 40", and the next interval starts at 1040.
	 */
	public void logTiming(String msg) {
		Log.v("MAIN_APPLICATION",
				msg + " after " + (System.currentTimeMillis() - lastTimestamp));
		lastTimestamp = System.currentTimeMillis();
	}

	/**
	 * Registers for session and basket callbacks; onDestroy removes both, so each registration here must
	 * have a matching removal there.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppDataManager.getInstance().addDataListener(this);
		AppDataManager.getInstance().addChangeListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating only when no cached view exists keeps one view tree for the fragment's
		// lifetime. It is inflated with attachToRoot false because the fragment machinery attaches
		// the returned view itself.
		if (rootView == null) {
			markStartTime();
			rootView = inflater.inflate(R.layout.fragment_profile, container,
					false);
			bindViews(rootView);
			// Both callbacks are called directly so the current login state and basket count
			// appear immediately. This must come after bindViews, since both callbacks dereference
			// views.
			onDataChanged();
			onChanged();
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Removes the two registrations made in onCreate. Doing this in onDestroy rather than
		// onDestroyView lets the cached rootView keep receiving updates while the fragment exists.
		AppDataManager.getInstance().removeDataListener(this);
		AppDataManager.getInstance().removeChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onDataChanged() {
		// Skips updates when detached, finishing, or before the layout is built. Without this
		// guard, getString and the views field could be used while unavailable.
		if (getActivity() == null || getActivity().isFinishing() || rootView == null) {
			return;
		}
		if (AppDataManager.getInstance().isLoggedIn()) {
			account = AppDataManager.getInstance().getAccount();
			updateLoginVisibility(true);
		} else {
			account = null;
			updateLoginVisibility(false);
		}
	}

	@Override
	public void onChanged() {
		if (getActivity() == null || getActivity().isFinishing() || rootView == null) {
			return;
		}
		// The raw count is turned into display text by BookDialogUtils.formatBasketCount before
		// being shown.
		int totalCount = AppDataManager.getInstance().getBasketCount();
		views.basketDetail.setText(BookDialogUtils.formatBasketCount(totalCount));
	}

	/**
	 * With show true and a non-null account, it clears and rebuilds the detail list. Clearing
	 * first stops repeated calls from appending duplicate rows. If show is true but account is
	 * null, the old list stays and only the visibility switch runs. The change-password button is
	 * hidden in both branches.
	 */
	public void updateLoginVisibility(boolean show) {
		if (show) {
			if (account != null) {
				views.keyValueView.clear();
				views.keyValueView.setType(KeyValueView.LayoutType.Vertical);
				views.keyValueView.setValueMaxLines(2);
				// Each string field falls back to the "unknown" resource when it is null or equal
				// to "". For university, study field, city and degree, the fallback applies when
				// the nested object is null or its title is "".
				views.keyValueView.addEntry(getString(R.string.username),
						account.title == null || account.title.equals("") ?
								getString(R.string.unknown) :
								account.title);
				views.keyValueView.addEntry(getString(R.string.name),
						account.user.firstname == null || account.user.firstname.equals("") ?
								getString(R.string.unknown) :
								account.user.firstname);
				views.keyValueView.addEntry(getString(R.string.lastname),
						account.user.lastname == null || account.user.lastname.equals("") ?
								getString(R.string.unknown) :
								account.user.lastname);
				views.keyValueView.addEntry(getString(R.string.email),
						account.email == null || account.email.equals("") ?
								getString(R.string.unknown) :
								account.email);
				views.keyValueView.addEntry(getString(R.string.university),
						account.user.university == null || account.user.university.title.equals("") ?
								getString(R.string.unknown) :
								account.user.university.title);
				views.keyValueView.addEntry(getString(R.string.study_field),
						account.user.study_field == null || account.user.study_field.title.equals("") ?
								getString(R.string.unknown) :
								account.user.study_field.title);
				views.keyValueView.addEntry(getString(R.string.city),
						account.user.city == null || account.user.city.title.equals("") ?
								getString(R.string.unknown) :
								account.user.city.title);
				views.keyValueView.addEntry(getString(R.string.degree),
						account.user.degree == null || account.user.degree.title.equals("") ?
								getString(R.string.unknown) :
								account.user.degree.title);
				views.keyValueView.addEntry(getString(R.string.phone),
						account.phone == null || account.phone.equals("") ?
								getString(R.string.unknown) :
								account.phone);
				views.keyValueView.addEntry(getString(R.string.address),
						account.address == null || account.address.equals("") ?
								getString(R.string.unknown) :
								account.address);
				views.keyValueView.addEntry(getString(R.string.postal_code),
						account.postal_code == null || account.postal_code.equals("") ?
								getString(R.string.unknown) :
								account.postal_code);
				// The invite-code row is clickable. Its handler repeats the invite button's share
				// logic, but first returns immediately when BazaarBilling reports invites
				// disabled.
				views.keyValueView.addEntryWithListener(getString(R.string.invite_code),
						account.invite_code == null || account.invite_code.equals("") ?
								getString(R.string.unknown) :
								account.invite_code, new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								if (BazaarBilling.isInviteDisabled()) {
									return;
								}
								try {
									String invite;
									// Re-checks login and invite code at click time, since the
									// account may have changed after the row was built.
									if (AppDataManager.getInstance().isLoggedIn() && account != null && account.invite_code != null) {
										EventTracker.logInvite("normal", true);
										// "===" in the template is the placeholder for the quoted invite code
										invite = AppDataManager.getInstance().getInviteWithCodeText().replace("===", "\"" + account.invite_code + "\"");
									} else {
										EventTracker.logInvite("normal", false);
										invite = AppDataManager.getInstance().getInviteText();
									}
									Intent sendIntent = new Intent();
									sendIntent.setAction(Intent.ACTION_SEND);
									sendIntent.setType("text/plain");
									sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Invite Code");
									sendIntent.putExtra(Intent.EXTRA_TEXT, invite);
									startActivity(Intent.createChooser(sendIntent, "Share Using"));
								} catch (Exception e) {
									Crashlytics.logException(e);
								}
							}
						});
			}
			// Logged in: hides the login prompt and shows the profile list, edit-profile button
			// and logout button.
			views.loginLayout.setVisibility(View.GONE);
			views.profileLayout.setVisibility(View.VISIBLE);
			views.changeProfileButton.setVisibility(View.VISIBLE);
			views.changePasswordButton.setVisibility(View.GONE);
			views.logoutButton.setVisibility(View.VISIBLE);
		} else {
			// Logged out: only the login prompt is shown.
			views.loginLayout.setVisibility(View.VISIBLE);
			views.profileLayout.setVisibility(View.GONE);
			views.changeProfileButton.setVisibility(View.GONE);
			views.changePasswordButton.setVisibility(View.GONE);
			views.logoutButton.setVisibility(View.GONE);
			return;
		}
	}

	/**
	 * Looks up every view into a new ProfileViews, applies typefaces, fills the version label and
	 * wires the click listeners. It uses getActivity(), so it must run while the fragment is
	 * attached, as it does inside onCreateView.
	 */
	public void bindViews(View view) {
		views = new ProfileViews();
		views.basketLayout = (LinearLayout) view
				.findViewById(R.id.profileBasketLayout);
		views.profileLayout = (LinearLayout) view
				.findViewById(R.id.profileLayout);
		views.loginLayout = (LinearLayout) view
				.findViewById(R.id.profileLoginLayout);

		views.textOne = (TextView) view.findViewById(R.id.profileT1);
		views.basketDetail = (TextView) view.findViewById(R.id.profileBasketDetail);
		views.textTwo = (TextView) view.findViewById(R.id.profileT2);

		views.keyValueView = (KeyValueView) view
				.findViewById(R.id.profileKeyValue);

		views.textFive = (TextView) view.findViewById(R.id.profileT5);
		views.textSix = (TextView) view.findViewById(R.id.profileT6);

		views.signUpButton = (TextView) view.findViewById(R.id.profileSignUp);
		views.loginButton = (TextView) view.findViewById(R.id.profileLogin);
		views.feedbackButton = (TextView) view.findViewById(R.id.profileFeedback);
		views.rateUsButton = (TextView) view.findViewById(R.id.profileRateUs);
		views.disableNotificationsButton = (TextView) view.findViewById(R.id.profileDisableNotifications);
		views.hintButton = (TextView) view.findViewById(R.id.profileHint);
		views.inviteFriendsButton = (TextView) view.findViewById(R.id.profileInviteFriends);
		views.aboutUsButton = (TextView) view.findViewById(R.id.profileAboutUs);
		views.contactUsButton = (TextView) view.findViewById(R.id.profileContactUs);
		views.telegramButton = (TextView) view.findViewById(R.id.profileTelegramSupport);
		views.changeProfileButton = (TextView) view
				.findViewById(R.id.profileChangeProfile);
		views.changePasswordButton = (TextView) view
				.findViewById(R.id.profileChangePassword);
		views.versionText = (TextView) view
				.findViewById(R.id.profileVersion);
		views.logoutButton = (TextView) view
				.findViewById(R.id.profileLogout);

		// Logs the time since markStartTime in onCreateView, covering inflation plus the view
		// lookups.
		logTiming("2");

		MainApplication.applyBoldTypeface(views.textOne);

		MainApplication.applyLightTypeface(views.basketDetail);
		MainApplication.applyBoldTypeface(views.textTwo);

		MainApplication.applyBoldTypeface(views.textFive);
		MainApplication.applyBoldTypeface(views.textSix);

		MainApplication.applyBoldTypeface(views.signUpButton);
		MainApplication.applyBoldTypeface(views.loginButton);
		MainApplication.applyBoldTypeface(views.feedbackButton);
		MainApplication.applyBoldTypeface(views.rateUsButton);
		MainApplication.applyBoldTypeface(views.disableNotificationsButton);
		MainApplication.applyBoldTypeface(views.hintButton);
		MainApplication.applyBoldTypeface(views.inviteFriendsButton);
		MainApplication.applyBoldTypeface(views.aboutUsButton);
		MainApplication.applyBoldTypeface(views.contactUsButton);
		MainApplication.applyBoldTypeface(views.telegramButton);
		MainApplication.applyBoldTypeface(views.changeProfileButton);
		MainApplication.applyBoldTypeface(views.changePasswordButton);
		MainApplication.applyBoldTypeface(views.versionText);
		MainApplication.applyBoldTypeface(views.logoutButton);

		try {
			// Reads this app's own versionName and shows it after a fixed prefix. If the lookup
			// fails, the exception is reported to Crashlytics and the label keeps its layout text.
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			views.versionText.setText("نسخه " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}

		views.basketLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				EventTracker.logSelectContent("basket", "fragmentProfile");
				// Logged-out users go to RegisterActivity with type 1 instead of the basket. The
				// listed buttons pass these type extras: sign-up 2, login 3, edit profile 7,
				// change password 5, logout 6.
				if (!AppDataManager.getInstance().isLoggedIn()) {
					getActivity().startActivity(new Intent(getActivity(), RegisterActivity.class).putExtra("type", 1));
				} else {
					getActivity().startActivity(new Intent(getActivity(),BasketActivity.class));
				}

			}
		});

		views.signUpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getActivity(), RegisterActivity.class).putExtra("type", 2));
			}
		});

		views.loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getActivity(), RegisterActivity.class).putExtra("type", 3));
			}
		});

		views.hintButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				EventTracker.logSelectContent("hint", "fragmentProfile");
				createHintDialog(getActivity());
			}
		});

		views.inviteFriendsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					String invite;
					// The personalised template is used only when logged in with a loaded account
					// and a non-null invite code. Its "===" placeholder becomes the quoted code:
					// for example, "Use === now" with code ABC becomes Use "ABC" now. Otherwise
					// the generic invite text is sent.
					if (AppDataManager.getInstance().isLoggedIn() && account != null && account.invite_code != null) {
						EventTracker.logInvite("normal", true);
						invite = AppDataManager.getInstance().getInviteWithCodeText().replace("===", "\"" + account.invite_code + "\"");
					} else {
						EventTracker.logInvite("normal", false);
						invite = AppDataManager.getInstance().getInviteText();
					}
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Invite Code");
					sendIntent.putExtra(Intent.EXTRA_TEXT, invite);
					// Wraps the ACTION_SEND intent in a chooser so the user picks the sharing app.
					// Any exception in this block is sent to Crashlytics instead of crashing the
					// screen.
					startActivity(Intent.createChooser(sendIntent, "Share Using"));
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
			}
		});
		// Invite visibility is decided once at bind time. Because rootView is cached, later
		// changes to the flag do not update the button until the view is rebuilt.
		if (BazaarBilling.isInviteDisabled()) {
			views.inviteFriendsButton.setVisibility(View.GONE);
		} else {
			views.inviteFriendsButton.setVisibility(View.VISIBLE);
		}

		views.aboutUsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				EventTracker.logSelectContent("aboutUs", "fragmentProfile");
				// The about page URL is the server base URL plus a fixed path, opened by whatever
				// app handles ACTION_VIEW.
				String url = ServerUrls.getBaseUrl() + "/about-us";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});

		views.contactUsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				EventTracker.logSelectContent("contactUs", "fragmentProfile");
				createAboutDialog(getActivity());
			}
		});

		views.telegramButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				EventTracker.logSelectContent("telegramSupport", "fragmentProfile");
				// The support link comes from AppDataManager at click time and is opened with
				// ACTION_VIEW.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(AppDataManager.getInstance()
								.getAndroidSupportLink()));
				startActivity(browserIntent);
			}
		});

		views.changeProfileButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				EventTracker.logSelectContent("changeProfile", "fragmentProfile");

				startActivity(new Intent(getActivity(), RegisterActivity.class).putExtra("type", 7));
			}
		});

		views.changePasswordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				EventTracker.logSelectContent("changePassword", "fragmentProfile");
				startActivity(new Intent(getActivity(), RegisterActivity.class).putExtra("type", 5));
			}
		});

		views.logoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getActivity(), RegisterActivity.class).putExtra("type", 6));
			}
		});
	}

	/**
	 * show() is called before setContentView because AlertDialog installs its own layout when
	 * first shown, which would replace content set earlier. The findViewById calls therefore also
	 * have to come after show().
	 */
	public Dialog createHintDialog(final Activity activity) {
		final AlertDialog d = new AlertDialog.Builder(
				activity).create();
		d.show();
		d.setContentView(R.layout.dialog_simple_text);
		// A transparent window background lets only the custom layout's own background show.
		d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		TextView text = (TextView) d.findViewById(R.id.text);
		LoadingButton okButton = (LoadingButton) d.findViewById(R.id.ok);
		final ImageView i1 = (ImageView) d.findViewById(R.id.i1);

		i1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tapCount++;
			}
		});

		// Three taps followed by a long press toggles developer mode and restarts the main screen
		i1.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Only exactly three taps followed by a long press toggles dev mode; for example,
				// four taps then a long press just resets the count. On a match it dismisses the
				// dialog, toasts the new state, finishes the host activity and starts
				// MainActivity. Returning true consumes the long press.
				if (tapCount == 3) {
					d.dismiss();
					AppDataManager.getInstance().setDevMode(!AppDataManager.getInstance().isDevMode());
					MainApplication.showShortToast("Dev mode " + (AppDataManager.getInstance().isDevMode() ? "enabled" : "disabled"));
					getActivity().finish();
					startActivity(new Intent(getActivity(), MainActivity.class));
				}
				tapCount = 0;
				return true;
			}
		});

		MainApplication.applyLightTypeface(text);
		MainApplication.applyBoldTypeface(okButton);

		// The flag-taking Html.fromHtml overload exists from API 24 (N) on, so older devices use
		// the single-argument form.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			text.setText( Html.fromHtml(getActivity().getString(R.string.profile_hint), Html.FROM_HTML_MODE_COMPACT) );
		} else {
			text.setText( Html.fromHtml(getActivity().getString(R.string.profile_hint)) );
		}

		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				d.dismiss();
			}
		});

		return d;
	}

	/**
	 * Builds the contact dialog in the same show-then-setContentView order as the hint dialog. The
	 * centred, bold text is HTML from AppDataManager's contact-us text.
	 */
	public Dialog createAboutDialog(final Activity activity) {
		final AlertDialog d = new AlertDialog.Builder(
				activity).create();
		d.show();
		d.setContentView(R.layout.dialog_simple_text);
		d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		TextView text = (TextView) d.findViewById(R.id.text);
		LoadingButton okButton = (LoadingButton) d.findViewById(R.id.ok);

		MainApplication.applyBoldTypeface(text);
		MainApplication.applyBoldTypeface(okButton);
		text.setGravity(Gravity.CENTER);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			text.setText( Html.fromHtml(AppDataManager.getInstance().getContactUsText(), Html.FROM_HTML_MODE_COMPACT) );
		} else {
			text.setText( Html.fromHtml(AppDataManager.getInstance().getContactUsText()) );
		}

		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				d.dismiss();
			}
		});

		return d;
	}

	/**
	 * Returns the line number from the first frame of a fresh Throwable, which is the frame of
	 * this method itself.
	 */
	public static String getCurrentLineNumber() {
		return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
	}

	/**
	 * Plain holder for the views that bindViews looks up, so callbacks can reach them without
	 * repeated findViewById calls.
	 */
	public static class ProfileViews {
		LinearLayout basketLayout;
		LinearLayout profileLayout;
		LinearLayout loginLayout;
		TextView textOne;
		TextView basketDetail;
		TextView textTwo;
		KeyValueView keyValueView;
		TextView textFive;
		TextView textSix;
		TextView signUpButton;
		TextView loginButton;
		TextView feedbackButton;
		TextView rateUsButton;
		TextView disableNotificationsButton;
		TextView hintButton;
		TextView inviteFriendsButton;
		TextView aboutUsButton;
		TextView contactUsButton;
		TextView telegramButton;
		TextView changeProfileButton;
		TextView changePasswordButton;
		TextView versionText;
		TextView logoutButton;
	}

}
