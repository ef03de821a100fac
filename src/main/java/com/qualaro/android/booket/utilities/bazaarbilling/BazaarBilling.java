/*
 * Gathers helpers for paying through the Bazaar store: checks whether its billing can be used,
 * builds dialogs for buying credit and for confirming a credit payment, and splits the stored SKU
 * list. The buy dialog lists the given products and starts the purchase flow through the supplied
 * BazaarBillingHelper when a row is tapped. On success it sends the purchase details to the server
 * in a BazaarCreditRequest. The confirm dialog only dismisses itself and calls the caller's
 * ConfirmListener, so the payment itself is left to that caller.
 */
package com.qualaro.android.booket.utilities.bazaarbilling;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualaro.android.booket.BasketActivity;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.adapters.SkuListAdapter;
import com.qualaro.android.booket.api.checkout.BazaarCreditRequest;
import com.qualaro.android.booket.customviews.LoadingButton;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.EventTracker;
import com.qualaro.android.booket.utilities.MiscUtils;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;

public class BazaarBilling {

    /**
     * Callback run when the user taps the confirm button, after the dialog has been dismissed.
     */
    public interface ConfirmListener{
        void onConfirm();
    }

    public static boolean isBazaarInstalled(){
        return AppDataManager.getInstance().isPackageInstalled("com.farsitel.bazaar");
    }

    public static boolean isInstalledFromBazaar(){
        try{
            String installerPackageName=MainApplication.appContext.getPackageManager().getInstallerPackageName("com.qualaro.android.booket");

            if(installerPackageName!=null && installerPackageName.equals("com.farsitel.bazaar"))
                return true;

        }catch (Exception e){}

        return true;
    }

    public static boolean isBazaarBillingAvailable() {
        // Billing is offered only when the store is installed, this app counts as installed from
        // it, and the server flag kept by AppDataManager allows Bazaar purchases.
        return isBazaarInstalled() && isInstalledFromBazaar() && AppDataManager.getInstance().isBazaarPurchaseEnabled();
    }

    // Invites are hidden where purchases go through Bazaar billing (server setting bazaarPurchaseEnable).
    public static boolean isInviteDisabled() {
        return isBazaarBillingAvailable();
    }

    public static Dialog showBuyCreditDialog(BasketActivity activity, BazaarBillingHelper mHelper, List<BazaarProduct> skuList){
        Dialog dialog;
        // The dialog is shown before setContentView because AlertDialog installs its own content
        // when it is first shown, which would replace a layout set earlier.
        dialog = new AlertDialog.Builder(activity).create();
        dialog.show();
        dialog.setContentView(R.layout.dialog_buy_credit);
        // Clearing these flags lets views in the custom layout take focus and bring up the soft
        // keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // A transparent window background leaves only the layout's own shape visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        TextView textViewTitle=(TextView)dialog.findViewById(R.id.t1);
        TextView textViewCredit=(TextView)dialog.findViewById(R.id.credit);
        ListView listView=(ListView)dialog.findViewById(R.id.listView);
        CircularProgressBar smoothProgressBarLoading=(CircularProgressBar)dialog.findViewById(R.id.smoothProgressBarLoading);

        MainApplication.applyBoldTypeface(textViewTitle);
        MainApplication.applyBoldTypeface(textViewCredit);

        // Shows the account's bazaar_credit divided by 10 in Persian digits, between a Persian
        // label and the IRR currency name; a stored 25000 is displayed as 2500.
        textViewCredit.setText("اعتبار فعلی "+ MiscUtils.intToPersianDigits(AppDataManager.getInstance().getAccount().bazaar_credit/10)+" "+ MiscUtils.currencyName("IRR"));

        SkuListAdapter skuListAdapter=new SkuListAdapter(skuList);
        listView.setAdapter(skuListAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Shows the spinner while the purchase runs; only the failure branch below hides
                // it again.
                smoothProgressBarLoading.setVisibility(View.VISIBLE);
                // The tapped position indexes skuList directly, so the adapter must list the
                // products in the same order. The account token is passed as the flow's last
                // argument.
                mHelper.launchPurchaseFlow(activity,skuList.get(position).getSku(), BasketActivity.REQUEST_CODE,
                        new BazaarBillingHelper.OnPurchaseFinishedListener() {
                    @Override
                    public void onPurchaseFinished(BazaarResult result, BazaarPurchase purchase) {
                        // On failure the user sees an error toast and nothing is sent to the
                        // server.
                        if(result.isFailure()){
                            MainApplication.showLongErrorToast("پرداخت موفقیت آمیز نبود");
                            smoothProgressBarLoading.setVisibility(View.GONE);
                            return;
                        }
                        // A successful purchase's package name, SKU and token are posted with the
                        // stored bearer token.
                        BazaarCreditRequest bazaarCreditRequest=new BazaarCreditRequest(purchase, activity);
                        bazaarCreditRequest.addBodyParam("package_name",purchase.getPackageName());
                        bazaarCreditRequest.addBodyParam("product_id",purchase.getSku());
                        bazaarCreditRequest.addBodyParam("purchase_token",purchase.getToken());
                        bazaarCreditRequest.setBearerToken(AppDataManager.getInstance().getToken());
                        bazaarCreditRequest.startRequest();
                    }
                },AppDataManager.getInstance().getAccount().token);
            }
        });
        EventTracker.trackScreen("BuyCreditDialog");
        return dialog;
    }

    public static Dialog showConfirmPaymentByCreditDialog(BasketActivity activity, final ConfirmListener listener){
        Dialog dialog;
        dialog = new AlertDialog.Builder(activity).create();
        dialog.show();
        dialog.setContentView(R.layout.dialog_confirm_payment_by_credit);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));


        TextView textViewTitle=(TextView)dialog.findViewById(R.id.t1);
        TextView textViewCredit=(TextView)dialog.findViewById(R.id.credit);
        LoadingButton yes=(LoadingButton) dialog.findViewById(R.id.yes);

        MainApplication.applyBoldTypeface(textViewTitle);
        MainApplication.applyBoldTypeface(textViewCredit);

        textViewCredit.setText("اعتبار فعلی "+ MiscUtils.intToPersianDigits(AppDataManager.getInstance().getAccount().bazaar_credit/10)+" "+ MiscUtils.currencyName("IRR"));

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing first closes the dialog before the listener begins the payment.
                dialog.dismiss();
                listener.onConfirm();
            }
        });
        EventTracker.trackScreen("ConfirmPaymentByCreditDialog");
        return dialog;
    }

    public static List<String> getSemicolonList(){
        // Splits the stored SKU string on semicolons. For example "a;b;;" gives [a, b], because
        // split drops trailing empty strings. An empty string gives a single empty entry, and null
        // gives an empty list.
        String tmp=AppDataManager.getInstance().getSkuList();
        if(tmp!=null) {
            String[] array=tmp.split(";");
            List<String> semicolonList=new ArrayList<>();
            if(array!=null){
                for(int i=0;i<array.length;i++){
                    semicolonList.add(array[i]);
                }
            }
            return semicolonList;
        }else{
            return new ArrayList<String>();
        }
    }
}
