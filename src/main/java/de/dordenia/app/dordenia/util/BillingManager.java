/*
 * Tracks Google Play subscription state for a monthly and a yearly premium product and drives the
 * purchase flow. A caller first runs init, which connects the BillingClient and on success reads
 * the subscription purchase history into in-memory flags and stored expiry times in the
 * "MoneyPenny" preferences. querySkuDetailsAsync caches product details, and purchaseSku later
 * reads them to launch a purchase. Play reports results to onPurchasesUpdated, which re-derives
 * the flags through handlePurchases and reports isSubscribed to a registered callback.
 */
package de.dordenia.app.dordenia.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Klasse zur Verwaltung des Google Play Gewschäfts
 *
 */

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Single shared instance; context, sharedPref and billingClient stay null until init runs, so
     * every other method depends on init having been called first.
     */
    private static BillingManager instance = new BillingManager();
    private SharedPreferences sharedPref;
    private Context context;

    /**
     * Set to true only after a successful purchase-history query; nothing in this class resets it.
     */
    public boolean requestFinished;
    private BillingClient billingClient;
    /**
     * Filled by querySkuDetailsAsync, keyed by SKU, and read by purchaseSku to build the billing
     * flow.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    private boolean isReady = false;
    public static final String SKU_PREMIUM_MONTHLY = "premium_monthly";
    public static final String SKU_PREMIUM_YEARLY = "premium_yearly";
    /**
     * In-memory subscription flags, written by queryInventory and handlePurchases, cleared by
     * onPurchasesUpdated, and read by purchaseSku and isSubscribed.
     */
    public boolean premiumMonthly;
    public boolean premiumYearly;
    public boolean comingFromSettings = false;
    private Callbackable<Boolean> onPurchasesUpdatedCallback;

    /**
     * Shared acknowledgement listener; it shows a success toast only when the response is OK and
     * stays silent otherwise.
     */
    AcknowledgePurchaseResponseListener ackPurchase = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                Toast.makeText(context, "Erfolgreich abgeschlossen!", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private BillingManager(){

    }

    public List<String> getSkus() {
        List<String> skuList = new ArrayList<>();
        skuList.add(SKU_PREMIUM_MONTHLY);
        skuList.add(SKU_PREMIUM_YEARLY);
        return skuList;


    }

    public static BillingManager getInstance(){
        return instance;
    }

    /**
     * The callback receives queryInventory's result after a successful connection, or false on
     * disconnect; when setup finishes with a non-OK code it is not called at all.
     */
    public void init(Context context, final Callbackable<Boolean> isReadyCallback){

        this.context = context;


        this.sharedPref = context.getSharedPreferences("MoneyPenny", Context.MODE_PRIVATE);



        // Registering this object as listener routes purchase results to onPurchasesUpdated, and
        // enabling pending purchases lets PENDING states reach handlePurchases.
        billingClient = BillingClient.newBuilder(this.context)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {


                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isReady = true;

                    queryInventory(isReadyCallback);
                }



            }

            @Override
            public void onBillingServiceDisconnected() {
                isReady = false;
                if (isReadyCallback!=null) {
                    isReadyCallback.callback(false);
                }


            }
        });
    }

    /**
     * Reads subscription history, checks signatures, stores an expiry time per product and reports
     * readiness; if the query fails it falls back to the expiry times stored earlier.
     */
    private void queryInventory(final Callbackable<Boolean> isReadyCallback){


            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
                // One editor and one Calendar are created per listener and reused by every loop
                // pass; nothing is written until apply at the end.
                SharedPreferences.Editor editor = sharedPref.edit();
                Calendar cal = Calendar.getInstance();

                @Override
                public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> purchases) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        // Both flags are cleared at the top of each pass, and the loop stops at
                        // the first record with a valid signature whose first SKU is either
                        // product, so only that record's flag can end up true.
                        for (PurchaseHistoryRecord purchase : purchases) {
                            premiumMonthly = false;
                            premiumYearly = false;
                            if (!Security.verifyPurchase(Security.BASE_64_ENCODED_PUBLIC_KEY, purchase.getOriginalJson(), purchase.getSignature())) {
                                continue;
                            }
                            if (purchase.getSkus().get(0).equals(SKU_PREMIUM_MONTHLY)) {


                                    // The expiry is purchase time plus one calendar month; a
                                    // yearly record below adds one calendar year instead.
                                    cal.setTimeInMillis(purchase.getPurchaseTime());
                                    cal.add(Calendar.MONTH, 1);


                                    editor.putLong(SKU_PREMIUM_MONTHLY, cal.getTimeInMillis());
                                    premiumMonthly = true;
                                    break;

                            }else if (purchase.getSkus().get(0).equals(SKU_PREMIUM_YEARLY)) {


                                    cal.setTimeInMillis(purchase.getPurchaseTime());
                                    cal.add(Calendar.YEAR,1);
                                    editor.putLong(SKU_PREMIUM_YEARLY, cal.getTimeInMillis());
                                    premiumYearly = true;

                                break;

                            }
                        }

                        requestFinished=true;
                        // A product with no matching record gets expiry 0, which isSubscribed
                        // always reads as expired.
                        if (premiumMonthly == false) {
                            editor.putLong(SKU_PREMIUM_MONTHLY,0);
                        }

                        if (premiumYearly == false) {
                            editor.putLong(SKU_PREMIUM_YEARLY,0);
                        }

                        editor.apply();


                        if (isReadyCallback != null) {
                            isReadyCallback.callback(isReady);
                        }
                    }else {
                        // A failed query leaves the stored expiries untouched and derives the
                        // flags from them; the callback then gets false.
                        premiumMonthly = sharedPref.getLong(SKU_PREMIUM_MONTHLY,0) > System.currentTimeMillis() ? true : false;
                        premiumYearly = sharedPref.getLong(SKU_PREMIUM_YEARLY,0) > System.currentTimeMillis() ? true : false;

                        if (isReadyCallback != null) {
                            isReadyCallback.callback(false);
                        }
                    }
                }
            });




    }

    /**
     * The caller's listener runs before the results are cached, so it cannot rely on skuDetailsMap
     * already holding these SKUs.
     */
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {


        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(itemType).build();

        //Query details of the given SKUs and cache them for the billing flow
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (SkuDetails details : skuDetailsList) {
                        skuDetailsMap.put(details.getSku(), details);
                    }
                }
            }
        });
    }

    /**
     * Refuses to start a purchase when the in-memory flag for that product is already set;
     * otherwise it launches the flow with details that querySkuDetailsAsync must have cached for
     * this SKU.
     */
    public void purchaseSku(Activity activity, String skuid) {

        if ((skuid.equals(SKU_PREMIUM_MONTHLY) && premiumMonthly) || (skuid.equals(SKU_PREMIUM_YEARLY) && premiumYearly)) {
            Toast.makeText(context, "Bereits abonniert", Toast.LENGTH_SHORT).show();
        } else {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetailsMap.get(skuid))
                    .build();

            billingClient.launchBillingFlow(activity, flowParams);
        }
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

        // Clearing both flags first makes them reflect only the purchases handled in this update.
        premiumMonthly = false;
        premiumYearly = false;

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            handlePurchases(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

            // When Play reports the item as already owned, the current subscriptions are fetched
            // synchronously and handled like new purchases, so the flags and acknowledgements are
            // restored.
            Purchase.PurchasesResult  result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

            List<Purchase> purchaseList = result.getPurchasesList();
            if (purchaseList != null)
            handlePurchases(purchaseList);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(context, "Einkauf abgebrochen", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "Fehler:  " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
        }

        // Whatever the outcome, the callback gets isSubscribed, which also counts stored expiry
        // times still in the future.
        if (onPurchasesUpdatedCallback != null) {
            onPurchasesUpdatedCallback.callback(isSubscribed());
        }


    }

    public void setOnPurchasesUpdatedCallback(Callbackable<Boolean> onPurchasesUpdatedCallback){
        this.onPurchasesUpdatedCallback = onPurchasesUpdatedCallback;
    }


    /**
     * Only PURCHASED entries set a flag and get acknowledged; PENDING and unspecified states only
     * show a toast. A failed signature check returns at once, so later entries in the list are not
     * handled.
     */
    void handlePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                if (!isSignatureValid(purchase)) {
                    Toast.makeText(context, "Fehler : Ungültiger Einkaufsbestätigung", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only the first SKU of a purchase is checked; any other SKU sets no flag but is
                // still acknowledged below.
                switch (purchase.getSkus().get(0)) {
                    case SKU_PREMIUM_MONTHLY: premiumMonthly = true;

                    break;
                    case SKU_PREMIUM_YEARLY: premiumYearly = true;

                    break;
                }

                // Acknowledge the purchase if it hasn't already been acknowledged.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);


                }else{
                    Toast.makeText(context, "Bereits abonniert", Toast.LENGTH_SHORT).show();
                }
            } else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
                // Pending purchase: ask the user to complete it.
                Toast.makeText(context, "Bitte bestätigen Ihren Einkauf", Toast.LENGTH_SHORT).show();

            } else if(purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE){
                Toast.makeText(context, "Einkaufstatus unklar", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean isSignatureValid(Purchase purchase) {
        return Security.verifyPurchase(Security.BASE_64_ENCODED_PUBLIC_KEY, purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * True when either stored expiry lies in the future or either in-memory flag is set; for
     * example, a monthly expiry of 0 and a yearly flag of true give true.
     */
    public boolean isSubscribed(){

        boolean premiumMonthly = sharedPref.getLong(SKU_PREMIUM_MONTHLY,0) > System.currentTimeMillis() ? true : false;
        boolean premiumYearly = sharedPref.getLong(SKU_PREMIUM_YEARLY,0) > System.currentTimeMillis() ? true : false;

        return premiumMonthly || premiumYearly || this.premiumMonthly || this.premiumYearly;
    }
}
