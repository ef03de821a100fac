/*
 * Shows the user's shopping basket, lets them apply a coupon and starts one of two checkout paths.
 * Basket data comes from the shared AppDataManager, which reports back through the basket listener
 * methods, and each of these stores the basket and calls renderBasket. The pay button either sends
 * a validation request that ends in onValidated opening the payment page, or it goes through store
 * billing. The store path binds to the store app's login-check service, sets up billing, queries
 * products, and then pays from store credit (onPaid) or offers to buy credit (onCreditBought).
 * Listener results that arrive once the activity is finishing are ignored.
 */
package com.qualaro.android.booket;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bazaar.logincheck.LoginCheckService;
import com.crashlytics.android.Crashlytics;
import com.qualaro.android.booket.adapters.BasketAdapter;
import com.qualaro.android.booket.api.checkout.BazaarCreditRequest;
import com.qualaro.android.booket.api.checkout.BazaarPayRequest;
import com.qualaro.android.booket.api.checkout.PaymentValidationRequest;
import com.qualaro.android.booket.customviews.LoadingButton;
import com.qualaro.android.booket.customviews.LoadingLayout;
import com.qualaro.android.booket.modules.BNotification;
import com.qualaro.android.booket.modules.Basket;
import com.qualaro.android.booket.modules.Order;
import com.qualaro.android.booket.modules.ShopMethod;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.ErrorMessages;
import com.qualaro.android.booket.utilities.EventTracker;
import com.qualaro.android.booket.utilities.MiscUtils;
import com.qualaro.android.booket.utilities.NotificationHandler;
import com.qualaro.android.booket.utilities.ResultHolder;
import com.qualaro.android.booket.utilities.crypto.CryptoUtils;
import com.qualaro.android.booket.utilities.bazaarbilling.BazaarBilling;
import com.qualaro.android.booket.utilities.bazaarbilling.BazaarBillingHelper;
import com.qualaro.android.booket.utilities.bazaarbilling.BazaarInventory;
import com.qualaro.android.booket.utilities.bazaarbilling.BazaarProduct;
import com.qualaro.android.booket.utilities.bazaarbilling.BazaarPurchase;
import com.qualaro.android.booket.utilities.bazaarbilling.BazaarResult;

import java.util.ArrayList;
import java.util.List;

import ly.count.android.sdk.Countly;

public class BasketActivity extends AppCompatActivity implements BazaarCreditRequest.BazaarCreditListener,
        BazaarPayRequest.BazaarPayListener,
        PaymentValidationRequest.PaymentValidationListener,
        AppDataManager.BasketListener,
        NotificationHandler.NotificationCallback {
    public static int REQUEST_CODE = 1043;
    BasketViews views;
    Basket basket;
    BasketAdapter adapter;
    LoginCheckService loginService;
    LoginServiceConnection loginConnection;
    BazaarBillingHelper billingHelper;
    /**
     * Holds the last coupon sent for checking and is passed with both payment requests; an empty
     * string means no coupon. It is cleared when the check fails.
     */
    String couponCode = "";
    /**
     * Set only to the buy-credit dialog, so onCreditBought can dismiss it.
     */
    Dialog dialog;
    /**
     * Replaced on each inventory query by the products found for the configured SKUs.
     */
    List<BazaarProduct> bazaarProducts = new ArrayList<>();

    public static String getLocationTag() {
        // Both numbers come from frames created inside this class: the first is the source line in
        // this method where its Throwable is made, and the second is the matching line inside
        // getLineNumber, joined by a hyphen. The caller's position does not appear.
        String tag = String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + getLineNumber();
        return tag;
    }

    public static String getLineNumber() {
        String str = String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
        return str;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basket);
        initViews();
        // Registered here and removed in onDestroy, so basket callbacks can reach this activity
        // for its whole lifetime.
        AppDataManager.getInstance().addBasketListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        NotificationHandler.getInstance().setCallback(this);
        // The flag is cleared before the reload is posted, so the library and account are
        // refreshed once per change rather than on every resume.
        if (AppDataManager.getInstance().isImportantDataChanged()) {
            AppDataManager.getInstance().setImportantDataChanged(false);
            MainApplication.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    AppDataManager.getInstance().loadLibrary();
                    AppDataManager.getInstance().loadAccount();
                }
            });
        }
        // Each resume reloads the basket, and the result arrives in onBasketLoadResult.
        refreshBasket();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Pairs with setCallback in onResume, so this activity is the notification callback only
        // between resume and pause.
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
        // Undoes the registration made in onCreate. It then disposes of and drops the billing
        // helper and releases any login-service binding that is still held.
        AppDataManager.getInstance().removeBasketListener(this);
        super.onDestroy();
        if (billingHelper != null) {
            billingHelper.dispose();
        }
        billingHelper = null;
        unbindLoginService();
    }

    @Override
    public void onNotification(final BNotification notification) {
        // Posting makes sure the dialog is shown on the main thread, whatever thread delivers the
        // notification.
        MainApplication.postToMainThread(new Runnable() {
            @Override
            public void run() {
                NotificationHandler.getInstance().showDialog(BasketActivity.this, notification);
            }
        });
    }

    @Override
    public void onBasketUpdated(Basket basket) {
        // Listener callbacks can arrive after finish(), and returning early keeps them from
        // updating a closing screen.
        if (isFinishing()) return;
        this.basket = basket;
        renderBasket();
    }

    @Override
    public void onBasketRemoved(Basket basket) {
        if (isFinishing()) return;
        this.basket = basket;
        renderBasket();
    }

    @Override
    public void onBasketResult(ResultHolder result, Basket basket) {
        if (isFinishing()) return;
        views.checkButton.setState(LoadingButton.LoadingState.Normal);
        if (result.success) {
            views.couponInput.setText("");
            views.listView.setVisibility(View.VISIBLE);
            views.loadingLayout.hideLoading();
            this.basket = basket;
            renderBasket();
            MainApplication.showShortToast(getString(R.string.coupon_success));
        } else {
            // Clearing the stored code keeps a rejected coupon out of the payment requests; the
            // typed text stays in the field.
            couponCode = "";
            MainApplication.showLongErrorToast(ErrorMessages.getErrorMessage(result));
        }
    }

    @Override
    public void onBasketLoadResult(ResultHolder result, Basket basket) {
        if (isFinishing()) return;
        if (result.success) {
            views.listView.setVisibility(View.VISIBLE);
            views.loadingLayout.hideLoading();
            this.basket = basket;
            renderBasket();
        } else {
            // On failure the list stays hidden and the loading layout shows the error, and its
            // retry runs refreshBasket again.
            views.loadingLayout.showError(ErrorMessages.getErrorMessage(result));
        }
    }

    @Override
    public void onValidated(ResultHolder result) {
        if (isFinishing()) return;
        views.payButton.setState(LoadingButton.LoadingState.Normal);
        if (result.success) {
            // Validation passed, so the payment page is opened with the stored coupon and the
            // basket token.
            AppDataManager.getInstance().openPaymentPage(BasketActivity.this, couponCode, basket.token);
        } else {
            ErrorMessages.showError(result);
        }
    }

    @Override
    public void onCreditBought(ResultHolder result, final BazaarPurchase billing, int status) {
        if (isFinishing()) return;
        // The buy-credit dialog opened in setupBilling is closed whatever the outcome.
        if (dialog != null)
            dialog.dismiss();
        if (result.success) {
            // Both branches consume the purchase; the error branch also shows the error toast.
            billingHelper.consumeAsync(billing, new BazaarBillingHelper.PurchaseListener() {
                @Override
                public void onPurchaseFinished(BazaarPurchase purchase, BazaarResult response) {
                    MainApplication.showShortToast("افزایش اعتبار با موفقیت انجام شد");
                    response.isFailure();
                }
            });
        } else {
            billingHelper.consumeAsync(billing, new BazaarBillingHelper.PurchaseListener() {
                @Override
                public void onPurchaseFinished(BazaarPurchase purchase, BazaarResult response) {
                    MainApplication.showShortToast("افزایش اعتبار با موفقیت انجام شد");
                    response.isFailure();
                }
            });
            MainApplication.showLongErrorToast(ErrorMessages.getErrorMessage(result));
        }
    }

    @Override
    public void onPaid(ResultHolder result) {
        if (isFinishing()) return;
        views.payButton.setState(LoadingButton.LoadingState.Normal);
        if (result.success) {
            // After a successful payment the screen closes, and the shared basket is cleared and
            // the library reloaded on the main thread.
            finish();
            MainApplication.showShortToast("خرید با موفقیت انجام شد");
            MainApplication.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    AppDataManager.getInstance().clearBasket();
                    AppDataManager.getInstance().loadLibrary();
                }
            });
        } else MainApplication.showLongErrorToast(ErrorMessages.getErrorMessage(result));
    }

    public void refreshBasket() {
        // Hides the list and shows the loading state until onBasketLoadResult arrives. The pay
        // button is reset in case an earlier attempt left it loading.
        views.listView.setVisibility(View.GONE);
        views.payButton.setState(LoadingButton.LoadingState.Normal);
        views.loadingLayout.showLoading();
        AppDataManager.getInstance().loadBasket();
    }

    public void setupBilling() {
        // Called only after the login check finds the user signed in. The helper is kept for
        // onActivityResult, onCreditBought and onDestroy.
        billingHelper = new BazaarBillingHelper(this, CryptoUtils.publicKey);
        billingHelper.startSetup(new BazaarBillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BazaarResult result) {
                // When setup fails, the pay button goes back to normal and an error toast is
                // shown.
                if (!result.isSuccess()) {
                    views.payButton.setState(LoadingButton.LoadingState.Normal);
                    MainApplication.showLongErrorToast("خطایی در برقراری ارتباط با بازار پیش آمد");
                } else {
                    List<String> skus = BazaarBilling.getSemicolonList();
                    // With no configured SKUs, no inventory query is made.
                    if (skus.size() > 0) {
                        billingHelper.queryInventoryAsync(true, skus, new BazaarBillingHelper.InventoryListener() {
                            @Override
                            public void onQueryInventoryFinished(BazaarResult result, BazaarInventory inventory) {
                                views.payButton.setState(LoadingButton.LoadingState.Normal);
                                if (result.isFailure()) {
                                    MainApplication.showLongErrorToast("خطایی در برقراری ارتباط با بازار پیش آمد");
                                    views.payButton.setState(LoadingButton.LoadingState.Normal);
                                    return;
                                }
                                bazaarProducts = new ArrayList<BazaarProduct>();
                                // Products keep the order of the SKU list, and SKUs missing from
                                // the inventory are skipped.
                                for (String sku : skus) {
                                    BazaarProduct pr = inventory.getProduct(sku);
                                    if (pr != null)
                                        bazaarProducts.add(pr);
                                }
                                // Credit is divided by ten before it is compared with the basket's
                                // final price. With credit 50000 and a final price of 4000, 5000
                                // is not less than 4000, so the confirm dialog appears; with a
                                // final price of 6000 the buy-credit dialog opens instead.
                                if (AppDataManager.getInstance().getAccount().bazaar_credit / 10 < basket.final_price) {
                                    dialog = BazaarBilling.showBuyCreditDialog(BasketActivity.this, billingHelper, bazaarProducts);
                                } else {
                                    BazaarBilling.showConfirmPaymentByCreditDialog(BasketActivity.this, new BazaarBilling.ConfirmListener() {
                                        @Override
                                        public void onConfirm() {
                                            views.payButton.setState(LoadingButton.LoadingState.Loading);
                                            // On confirm, the payment is sent with the stored
                                            // coupon and the basket token, and its result comes
                                            // back in onPaid.
                                            BazaarPayRequest payRequest = new BazaarPayRequest(BasketActivity.this);
                                            payRequest.addBodyParam("coupon_code", couponCode);
                                            payRequest.addBodyParam("cart_token", basket.token);
                                            payRequest.setBearerToken(AppDataManager.getInstance().getToken());
                                            payRequest.startRequest();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        if (view != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), 0);
    }

    public void renderBasket() {
        // Needs a loaded basket. An empty order list hides the list and the pay controls and shows
        // the empty state instead.
        if (basket.orders.size() > 0) {
            views.listView.setVisibility(View.VISIBLE);
            views.payButton.setVisibility(View.VISIBLE);
            views.payBackground.setVisibility(View.VISIBLE);
            // A new adapter is built from the current orders on each render.
            adapter = new BasketAdapter(BasketActivity.this, basket.orders);
            views.listView.setAdapter(adapter);
            views.discountText.setText("تخفیف: " + MiscUtils.intToPersianDigits(basket.total_off) + " " + MiscUtils.currencyName(basket.currency));
            // A transport price of -1 hides the transport row; any other value, zero included, is
            // shown.
            if (basket.transport_price == -1)
                views.transportText.setVisibility(View.GONE);
            else {
                views.transportText.setVisibility(View.VISIBLE);
                views.transportText.setText("هزینه حمل و نقل: " + MiscUtils.intToPersianDigits(basket.transport_price) + " " + MiscUtils.currencyName(basket.currency));
            }
            views.finalPriceText.setText("مبلغ نهایی: " + MiscUtils.intToPersianDigits(basket.final_price) + " " + MiscUtils.currencyName(basket.currency));
            // An empty or null server message is replaced by a fixed default text.
            if (!TextUtils.isEmpty(basket.message)) {
                views.messageText.setText(basket.message);
            } else views.messageText.setText("بوکت");
        } else {
            views.listView.setVisibility(View.GONE);
            views.payButton.setVisibility(View.GONE);
            views.payBackground.setVisibility(View.GONE);
            views.loadingLayout.showEmpty(getString(R.string.empty_basket), R.drawable.icon_book);
        }
    }

    public void initViews() {
        // Must run after setContentView, because each lookup searches the inflated layout. The
        // footer's views are looked up in the footer inflated here rather than in the activity
        // layout.
        views = new BasketViews();
        views.listView = (ListView) findViewById(R.id.listView);
        views.payButton = (LoadingButton) findViewById(R.id.pay);
        views.payBackground = findViewById(R.id.payBackground);
        views.backButton = (ImageView) findViewById(R.id.back);
        views.loadingLayout = (LoadingLayout) findViewById(R.id.loadingLayout);
        views.titleText = (TextView) findViewById(R.id.t1);
        View v = LayoutInflater.from(this).inflate(R.layout.activity_basket_footer, null);
        // The coupon field, the price texts and the message live in this footer, so they scroll at
        // the end of the order list.
        views.listView.addFooterView(v);
        views.footerText = (TextView) v.findViewById(R.id.t2);
        views.messageText = (TextView) v.findViewById(R.id.t3);
        views.couponInput = (EditText) v.findViewById(R.id.coupon);
        views.checkButton = (LoadingButton) v.findViewById(R.id.check);
        views.discountText = (TextView) v.findViewById(R.id.discountedPrice);
        views.finalPriceText = (TextView) v.findViewById(R.id.finalPrice);
        views.transportText = (TextView) v.findViewById(R.id.transportPrice);
        MainApplication.applyBoldTypeface(views.titleText);
        MainApplication.applyLightTypeface(views.footerText);
        MainApplication.applyLightTypeface(views.messageText);
        MainApplication.applyLightTypeface(views.couponInput);
        MainApplication.applyLightTypeface(views.checkButton);
        MainApplication.applyBoldTypeface(views.payButton);
        MainApplication.applyLightTypeface(views.discountText);
        MainApplication.applyLightTypeface(views.finalPriceText);
        MainApplication.applyLightTypeface(views.transportText);
        views.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        views.loadingLayout.setOnLoadingLayoutListener(new LoadingLayout.LoadingLayoutListener() {
            @Override
            public void onRetry() {
                // Retry reloads the basket the same way onResume does.
                MainApplication.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshBasket();
                    }
                });
            }
        });
        views.checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input is ignored. Otherwise the code is stored before the request, so the
                // payment requests can use it, and the result arrives in onBasketResult.
                if (views.couponInput.getText().toString().length() != 0) {
                    couponCode = views.couponInput.getText().toString();
                    AppDataManager.getInstance().applyCoupon(views.couponInput.getText().toString());
                    views.checkButton.setState(LoadingButton.LoadingState.Loading);
                    hideKeyboard();
                }
            }
        });
        views.payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens for an empty basket.
                if (basket.orders.size() == 0) return;
                // Baskets with no print orders go through store billing when it is available,
                // starting with the login check. All other baskets are validated by the server and
                // finish in onValidated.
                if (isPayableOnline(basket) && BazaarBilling.isBazaarBillingAvailable()) {
                    views.payButton.setState(LoadingButton.LoadingState.Loading);
                    bindLoginService();
                } else {
                    EventTracker.logBeginCheckout(basket.total, basket.currency, basket.orders.size(), couponCode);
                    views.payButton.setState(LoadingButton.LoadingState.Loading);
                    PaymentValidationRequest request = new PaymentValidationRequest(BasketActivity.this);
                    request.setBearerToken(AppDataManager.getInstance().getToken());
                    request.startRequest();
                }
            }
        });
    }

    /**
     * Returns false as soon as one order has a print or print-only type. An empty order list
     * returns true.
     */
    public boolean isPayableOnline(Basket basket) {
        for (Order order : basket.orders) {
            if (order.type.equals(ShopMethod.print.toString()) || order.type.equals(ShopMethod.print_only.toString()))
                return false;
        }
        return true;
    }

    private void bindLoginService() {
        try {
            loginConnection = new LoginServiceConnection();
            // bind to Service
            Intent intent = new Intent("com.farsitel.bazaar.service.LoginCheckService.BIND");
            // Setting the package aims the bind intent at the store app only. A failure to bind is
            // logged and reported as a generic error.
            intent.setPackage("com.farsitel.bazaar");
            bindService(intent, loginConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Crashlytics.logException(e);
            ErrorMessages.showError(null);
        }
    }

    /**
     * Receives the login-check service binding, which is unbound as soon as the check is done, on
     * either outcome.
     */
    public class LoginServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
            try {
                loginService = LoginCheckService.Stub.asInterface(paramIBinder);
                // A signed-out user is sent to the store app's login screen and the pay button is
                // reset, so the user has to press pay again after logging in. A signed-in user
                // goes on to billing setup.
                if (!loginService.isLoggedIn()) {
                    Intent localIntent = new Intent("android.intent.action.VIEW");
                    localIntent.setData(Uri.parse("bazaar://login"));
                    localIntent.setPackage("com.farsitel.bazaar");
                    startActivity(localIntent);
                    views.payButton.setState(LoadingButton.LoadingState.Normal);
                } else
                    setupBilling();
                unbindLoginService();
            } catch (Exception e) {
                Crashlytics.logException(e);
                ErrorMessages.showError(null);
                e.printStackTrace();
            }
            Log.e("LoginCheck", "onServiceConnected(): Connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName paramComponentName) {
            // Drops the interface so a lost service is not called again through this field.
            loginService = null;
            Log.e("LoginCheck", "onServiceDisconnected(): Disconnected");
        }


    }


    private void unbindLoginService() {
        try {
            // Nulling the connection makes a second call do nothing, as when onDestroy runs after
            // the service callback has already unbound.
            if (loginConnection != null) unbindService(loginConnection);
            loginConnection = null;
        } catch (Exception e) {
            Crashlytics.logException(e);
            ErrorMessages.showError(null);
        }


    }

    /**
     * Holds the views looked up once in initViews, so the rest of the activity reuses them without
     * looking them up again.
     */
    public class BasketViews {
        ListView listView;
        ImageView backButton;
        TextView titleText;
        TextView footerText;
        TextView messageText;
        EditText couponInput;
        LoadingButton checkButton;
        LoadingButton payButton;
        View payBackground;
        LoadingLayout loadingLayout;
        TextView discountText;
        TextView finalPriceText;
        TextView transportText;
    }
}
