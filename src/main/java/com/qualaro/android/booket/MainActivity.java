/*
 * Hosts the app's five main tabs as fragments in one frame, switched by a bottom bar. On first
 * launch it sends the user to the tutorial; otherwise onCreate binds the views, starts the
 * settings, device info and account loads, handles any deep link, selects the tab named in the
 * intent, credits pending store purchases and fetches the surprise that the GIF button shows.
 * selectTab creates each fragment lazily, then hides the current one and adds or shows the target,
 * and updateTabIcons keeps the bar in step. The resume and pause methods mark the app active and
 * register it for notifications, and onStart reloads data flagged as changed.
 */
package com.qualaro.android.booket;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.qualaro.android.booket.api.BooketSurpriseRequest;
import com.qualaro.android.booket.network.auth.SettingRequest;
import com.qualaro.android.booket.api.checkout.BazaarCreditRequest;
import com.qualaro.android.booket.customviews.NonSwipeViewPager;
import com.qualaro.android.booket.fcm.FirebaseInstanceIdService;
import com.qualaro.android.booket.modules.BNotification;
import com.qualaro.android.booket.modules.BooketSurprise;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BookDialogUtils;
import com.qualaro.android.booket.utilities.ErrorMessages;
import com.qualaro.android.booket.utilities.EventTracker;
import com.qualaro.android.booket.utilities.GlideRequestManagers;
import com.qualaro.android.booket.utilities.NotificationHandler;
import com.qualaro.android.booket.utilities.ResultHolder;
import com.qualaro.android.booket.utilities.UriIntentHelper;
import com.qualaro.android.booket.utilities.crypto.CryptoUtils;
import com.qualaro.android.booket.utilities.bazaarbilling.BazaarBilling;
import com.qualaro.android.booket.utilities.bazaarbilling.BazaarBillingHelper;
import com.qualaro.android.booket.utilities.bazaarbilling.BazaarInventory;
import com.qualaro.android.booket.utilities.bazaarbilling.BazaarPurchase;
import com.qualaro.android.booket.utilities.bazaarbilling.BazaarResult;

import java.util.ArrayList;
import java.util.List;

import ly.count.android.sdk.Countly;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, SettingRequest.SettingCallback, NotificationHandler.NotificationCallback {
    /**
     * Name of the intent extra that onCreate reads to choose the first tab; when it is missing,
     * tab 0, the store, is used.
     */
    public static String FRAGMENT_INDEX_KEY = "FRAGMENT_INDEX";
    /**
     * The fragment hidden on the next tab switch.
     */
    public Fragment currentFragment;
    public StoreFragment homeFragment;
    public LibraryFragment libraryFragment;
    public CategoryFragment categoryFragment;
    public SearchFragment searchFragment;
    public ProfileFragment profileFragment;
    public Views views;
    /**
     * Starts at -1 so that the first selectTab call, even for tab 0, is not stopped by the
     * same-tab check.
     */
    public int currentTab = -1;
    @Override
    public void onBackPressed() {
        // Tab 3 and tab 2 fragments may consume back first. If they don't, the activity goes back
        // and finishes once.
        if(this.currentTab == 3 && this.getCategoryFragment() != null) {
            if(this.getCategoryFragment().goBack()) {
                return;
            }

            super.onBackPressed();
            finish();
            return;
        }

        if(this.currentTab == 2 && this.getSearchFragment() != null) {
            if(this.getSearchFragment().handleBack()) {
                return;
            }

            super.onBackPressed();
            finish();
            return;
        }

        super.onBackPressed();
        finish();
    }

    public void logStep(String step){}
    long startTime;
    public void recordStartTime()
    {
        startTime = System.currentTimeMillis();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        recordStartTime();
        logStep("1");
        super.onCreate(savedInstanceState);
        logStep("2");
        // finish() is called inside onCreate, so the framework goes straight to onDestroy and
        // skips onStart and onResume, which both rely on state set up in the else branch.
        if(!AppDataManager.getInstance().isTutorialShown()) {
            EventTracker.logOpen();
            finish();
            startActivity(new Intent(this, TutorialActivity.class));
        } else {
            logStep("3");
            EventTracker.logOpen();
            logStep("4");
            // The layout must be set before initViews, which looks up every view by id.
            setContentView(R.layout.activity_main);
            logStep("5");
            this.initViews();
            logStep("6");
            this.loadUserData();
            logStep("7");
            this.startService(new Intent(this, FirebaseInstanceIdService.class));
            logStep("8");
            AppDataManager.getInstance().sendDeviceInfo();
            logStep("9");
            FirebaseInstanceIdService.refreshTokenInBackground();
            logStep("10");
            // A resolvable deep link finishes this activity and starts its target, but the
            // remaining setup steps below still run.
            this.handleIntent(this.getIntent());
            logStep("11");
            AppDataManager.getInstance().loadBasket();
            logStep("12");
            AppDataManager.getInstance().loadAccount();
            logStep("13");
            AppDataManager.getInstance().loadLibrary();
            logStep("14");
            AppDataManager.getInstance().loadStaticData();
            logStep("15");
            // Runs after initViews because selectTab calls updateTabIcons, which reads the bound
            // icon views.
            this.selectTab(this.getIntent().getIntExtra(FRAGMENT_INDEX_KEY, 0));
            logStep("16");
            this.checkPurchases();
            this.loadSurprise();
        }
    }

    /**
     * Tab indexes are 0 store, 1 library, 2 search, 3 categories and 4 profile; any other index
     * leaves fragment null. Selecting the current tab again returns at once.
     */
    public synchronized void selectTab(int index) {
        if(this.currentTab == index) {
            return;
        }

        // Set when the fragment was just created and must be added to the frame; existing
        // fragments are only shown again.
        boolean isNewFragment = false;
        Fragment fragment = null;
        switch(index) {
            case 0:
                if(this.homeFragment == null) {
                    this.homeFragment = new StoreFragment();
                    isNewFragment = true;
                }

                fragment = this.homeFragment;
                break;
            case 1:
                if(this.libraryFragment == null) {
                    this.libraryFragment = new LibraryFragment();
                    isNewFragment = true;
                }

                // A library fragment that is already attached reloads each time its tab is
                // selected.
                if(this.libraryFragment.isAdded()) {
                    this.libraryFragment.reload();
                }

                if(!AppDataManager.getInstance().isLoggedInFlag()) {
                    // A user who is not logged in gets the register screen with type 3, while the
                    // tab still switches to the library behind it.
                    this.startActivity((new Intent(this, RegisterActivity.class)).putExtra("type", 3));
                }

                fragment = this.libraryFragment;
                break;
            case 2:
                if(this.searchFragment == null) {
                    this.searchFragment = new SearchFragment();
                    isNewFragment = true;
                }

                if(this.currentTab == 2 && this.searchFragment.isAdded()) {
                    this.searchFragment.startSearch();
                }

                fragment = this.searchFragment;
                break;
            case 3:
                if(this.categoryFragment == null) {
                    this.categoryFragment = new CategoryFragment();
                    isNewFragment = true;
                }

                fragment = this.categoryFragment;
                break;
            case 4:
                if(this.profileFragment == null) {
                    this.profileFragment = new ProfileFragment();
                    isNewFragment = true;
                }

                fragment = this.profileFragment;
        }

        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        if(this.currentFragment != null) {
            fragmentTransaction.hide(this.currentFragment);
        }

        // A fragment created in this call is added to the frame; an existing one was only hidden
        // earlier, so showing it keeps its state.
        if(isNewFragment) {
            fragmentTransaction.add(R.id.frame, fragment);
        } else {
            fragmentTransaction.show(fragment);
        }

        // commit schedules the transaction, and the tab bookkeeping below is updated right away
        // without waiting for it.
        fragmentTransaction.commit();
        this.updateTabIcons(index);
        // Updated last, so the early-return check matches the tab that was just shown.
        this.currentTab = index;
        this.currentFragment = fragment;
    }

    /**
     * The activity is passed as the settings callback.
     */
    public void loadUserData() {
        (new SettingRequest(this)).startRequest();
    }

    /**
     * Unlike LinkActivity, this finishes only when a target resolves; otherwise the main screen
     * stays. The intent is stored either way, so the getIntent read of the tab extra in onCreate
     * sees it.
     */
    public void handleIntent(Intent intent) {
        try {
            if(intent != null) {
                Uri data = intent.getData();
                if(data != null) {
                    Intent target = UriIntentHelper.resolveUriIntent(this, data);
                    if(target != null) {
                        this.finish();
                        this.startActivity(target);
                    }
                }
            }

            this.setIntent(intent);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Runs only when Bazaar is installed. After setup it queries the inventory for the SKU list,
     * sends the first owned purchase's package name, SKU and token to the server with the user's
     * bearer token, and consumes the purchase only after the server reports success. A purchase
     * whose credit request fails is left unconsumed.
     */
    public void checkPurchases() {
        try {
            if(BazaarBilling.isBazaarInstalled()) {
                final BazaarBillingHelper billingHelper = new BazaarBillingHelper(this, CryptoUtils.publicKey);
                billingHelper.startSetup(new BazaarBillingHelper.SetupListener() {
                    @Override
                    public void onSetupFinished(final BazaarResult result) {
                        if(result.isSuccess()) {
                            final List list = BazaarBilling.getSemicolonList();
                            // An empty SKU list skips the inventory query entirely.
                            if(list.size() > 0) {
                                billingHelper.queryInventoryAsync(true, list, new BazaarBillingHelper.InventoryListener() {
                                    @Override
                                    public void onQueryInventoryFinished(BazaarResult result, BazaarInventory inventory) {
                                        if(result.isSuccess()) {
                                            for (String semicolon : (List<String>) list) {
                                                final BazaarPurchase purchase = inventory.getPurchase(semicolon);
                                                if(purchase != null) {
                                                    BazaarCreditRequest request = new BazaarCreditRequest(purchase, new BazaarCreditRequest.BazaarCreditListener() {
                                                        @Override
                                                        public void onCreditBought(ResultHolder result, BazaarPurchase purchase, int credit) {
                                                            if(result.success) {
                                                                billingHelper.consumeAsync(purchase, new BazaarBillingHelper.PurchaseListener() {
                                                                    @Override
                                                                    public void onPurchaseFinished(BazaarPurchase purchase, BazaarResult result) {
                                                                    }
                                                                });
                                                            }

                                                        }
                                                    });
                                                    request.addBodyParam("package_name", purchase.getPackageName());
                                                    request.addBodyParam("product_id", purchase.getSku());
                                                    request.addBodyParam("purchase_token", purchase.getToken());
                                                    request.setBearerToken(AppDataManager.getInstance().getToken());
                                                    request.startRequest();
                                                    // Leaves the inventory callback after the first
                                                    // purchase found, so at most one purchase is sent
                                                    // per check.
                                                    return;
                                                }
                                            }
                                        }

                                    }
                                });
                            }
                        }

                    }
                });
            }
        } catch (Exception e) {
            // Exceptions thrown while setting up are logged to Crashlytics, and showError is then
            // called with null.
            Crashlytics.logException(e);
            ErrorMessages.showError(null);
        }

    }

    /**
     * Works with or without a login; the bearer token is attached only for a logged-in user. A
     * successful result is saved and later read by the GIF button's click handler.
     */
    public void loadSurprise() {
        BooketSurpriseRequest request = new BooketSurpriseRequest(new BooketSurpriseRequest.SurpriseCallback() {
            @Override
            public void onSurpriseResult(ResultHolder result, BooketSurprise surprise) {
                if(result.success) {
                    AppDataManager.getInstance().saveBooketSurprise(surprise);
                }

            }
        });
        if(AppDataManager.getInstance().isLoggedIn()) {
            request.setBearerToken(AppDataManager.getInstance().getToken());
        }

        request.startRequest();
    }

    /**
     * The lists are built in the same index order as selectTab, so index i matches the same tab
     * everywhere. Example: index 2 tints the search icon orange at full alpha and dims the other
     * four to grey at 0.4 alpha.
     */
    public void updateTabIcons(int index) {
        ArrayList<ImageView> tabViews = new ArrayList<>();
        tabViews.add(this.views.storeIcon);
        tabViews.add(this.views.libraryIcon);
        tabViews.add(this.views.searchIcon);
        tabViews.add(this.views.categoriesIcon);
        tabViews.add(this.views.profileIcon);
        ArrayList<String> tabNames = new ArrayList<>();
        tabNames.add(this.getString(R.string.store));
        tabNames.add(this.getString(R.string.library));
        tabNames.add(this.getString(R.string.search));
        tabNames.add(this.getString(R.string.categories));
        tabNames.add(this.getString(R.string.profile));
        ArrayList<Integer> onIconIds = new ArrayList<>();
        onIconIds.add(R.drawable.home_on);
        onIconIds.add(R.drawable.library_on);
        onIconIds.add(R.drawable.search_on);
        onIconIds.add(R.drawable.category_on);
        onIconIds.add(R.drawable.profile_on);
        ArrayList<Integer> offIconIds = new ArrayList<>();
        offIconIds.add(R.drawable.home_off);
        offIconIds.add(R.drawable.library_off);
        offIconIds.add(R.drawable.search_off);
        offIconIds.add(R.drawable.category_off);
        offIconIds.add(R.drawable.profile_off);

        for(int i = 0; i < tabViews.size(); ++i) {
            if(i == index) {
                tabViews.get(i).setImageResource(offIconIds.get(i));
                tabViews.get(i).setColorFilter(ContextCompat.getColor(this.getApplicationContext(), R.color.orange));
                tabViews.get(i).setAlpha(1.0F);
            } else {
                tabViews.get(i).setImageResource(onIconIds.get(i));
                tabViews.get(i).setColorFilter(ContextCompat.getColor(this.getApplicationContext(), R.color.ali_grey));
                tabViews.get(i).setAlpha(0.4F);
            }
        }

    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to pass, so nothing is hidden.
        if(this.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getApplicationWindowToken(), 0);
        }

    }

    /**
     * Every tab except search hides the keyboard before switching.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.store) {
            this.hideKeyboard();
            this.selectTab(0);
        }

        if(v.getId() == R.id.library) {
            this.hideKeyboard();
            this.selectTab(1);
        }

        if(v.getId() == R.id.search) {
            this.selectTab(2);
        }

        if(v.getId() == R.id.categories) {
            this.hideKeyboard();
            this.selectTab(3);
        }

        if(v.getId() == R.id.profile) {
            this.hideKeyboard();
            this.selectTab(4);
        }

    }

    @Override
    public void onSettingsLoaded(ResultHolder result) {
    }

    @Override
    public void onNotification(final BNotification notification) {
        MainApplication.postToMainThread(new Runnable() {
            @Override
            public void run() {
                NotificationHandler.getInstance().showDialog(MainActivity.this, notification);
            }
        });
    }

    public void initViews() {
        this.views = new Views();
        this.views.frame = (FrameLayout)this.findViewById(R.id.frame);
        this.views.actionBar = (LinearLayout)this.findViewById(R.id.actionBar);
        this.views.store = (RelativeLayout)this.findViewById(R.id.store);
        this.views.search = (RelativeLayout)this.findViewById(R.id.search);
        this.views.library = (RelativeLayout)this.findViewById(R.id.library);
        this.views.categories = (RelativeLayout)this.findViewById(R.id.categories);
        this.views.profile = (RelativeLayout)this.findViewById(R.id.profile);
        this.views.storeIcon = (ImageView)this.findViewById(R.id.storeIcon);
        this.views.searchIcon = (ImageView)this.findViewById(R.id.searchIcon);
        this.views.libraryIcon = (ImageView)this.findViewById(R.id.libraryIcon);
        this.views.categoriesIcon = (ImageView)this.findViewById(R.id.categoriesIcon);
        this.views.profileIcon = (ImageView)this.findViewById(R.id.profileIcon);
        this.views.gifImageView = (ImageView)this.findViewById(R.id.gifImageView);
        this.views.viewPager = (NonSwipeViewPager)this.findViewById(R.id.viewPager);
        // The dev-mode indicator is looked up by the id x; onResume sets its visibility.
        this.views.devModeIndicator = this.findViewById(R.id.x);
        this.views.profile.setOnClickListener(this);
        this.views.store.setOnClickListener(this);
        this.views.search.setOnClickListener(this);
        this.views.library.setOnClickListener(this);
        this.views.categories.setOnClickListener(this);
        GlideRequestManagers.getRequestManager(this).asGif().load(Integer.valueOf(R.raw.ask_guy)).into(this.views.gifImageView);
        // Reads whatever surprise loadSurprise last saved, so a tap before that request finishes
        // gets any earlier saved value.
        this.views.gifImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BooketSurprise surprise = AppDataManager.getInstance().getBooketSurprise();
                BookDialogUtils.handleSurprise(MainActivity.this, surprise);
            }
        });
    }

    // Pager fragments are tagged "android:switcher:<pagerId>:<position>"
    public SearchFragment getSearchFragment() {
        // A fragment found by the tag replaces the cached field; otherwise the field is returned
        // as it is, which may be null.
        Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("android:switcher:2131558633:2");
        if(fragment != null) {
            return this.searchFragment = (SearchFragment)fragment;
        } else {
            return this.searchFragment;
        }
    }

    public CategoryFragment getCategoryFragment() {
        // Same lookup as getSearchFragment, using position 1 of the same tag.
        Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("android:switcher:2131558633:1");
        if(fragment != null) {
            return this.categoryFragment = (CategoryFragment)fragment;
        } else {
            return this.categoryFragment;
        }
    }

    @Override
    protected void onResume() {
        logStep("17");
        // Checked on every resume, so a dev-mode change made on another screen shows when the user
        // returns here.
        if(AppDataManager.getInstance().isDevMode()) {
            this.views.devModeIndicator.setVisibility(View.VISIBLE);
        } else {
            this.views.devModeIndicator.setVisibility(View.GONE);
        }

        logStep("18");

        // Paired with setActive(false) in onPause, so the app counts as active only while this
        // screen is resumed.
        MainApplication.setActive(true);
        logStep("19");
        NotificationHandler.getInstance().setCallback(this);
        logStep("20");
        super.onResume();
        logStep("21 and finiiiiiiiiiiiish");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        logStep("22 and finiiiiiiiiiiildkjfslfjkdslfkjsdlfjslkfjslkjsdlfjcish");
    }

    @Override
    protected void onPause() {
        MainApplication.setActive(false);
        NotificationHandler.getInstance().clearCallback();
        super.onPause();
    }

    @Override
    protected void onStart() {
        // The flag is cleared before the reloads are posted, so one change triggers only one
        // reload of the basket, library and account.
        if(AppDataManager.getInstance().isImportantDataChanged()) {
            AppDataManager.getInstance().setImportantDataChanged(false);
            MainApplication.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    AppDataManager.getInstance().loadBasket();
                    AppDataManager.getInstance().loadLibrary();
                    AppDataManager.getInstance().loadAccount();
                }
            });
        }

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
        // Clears Glide's memory cache, which holds images such as the GIF loaded in initViews.
        com.bumptech.glide.Glide.get(this).clearMemory();
        super.onDestroy();
    }

    /**
     * Holds the views bound once in initViews, so handlers and tab updates don't repeat
     * findViewById.
     */
    public class Views {
        FrameLayout frame;
        LinearLayout actionBar;
        RelativeLayout store;
        RelativeLayout library;
        RelativeLayout search;
        RelativeLayout categories;
        RelativeLayout profile;
        ImageView storeIcon;
        ImageView libraryIcon;
        ImageView searchIcon;
        ImageView categoriesIcon;
        ImageView profileIcon;
        ImageView gifImageView;
        NonSwipeViewPager viewPager;
        View devModeIndicator;
    }
}
