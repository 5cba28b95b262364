/*
 * Sells coin packs through Google Play Billing. The constructor builds one CoinPack per product id
 * from parallel resource arrays and then connects the billing client. A successful setup queries
 * store details for every id, attaches them to their packs, and then loads cached in-app
 * purchases. The selector dialog fills numbered views for each pack and wires each price button to
 * startPurchase, which launches the billing flow with that pack's SkuDetails. Completed purchases
 * arrive in onPurchasesUpdated, which credits coins, refreshes the stored workshop, shows a result
 * dialog and consumes the purchase.
 */
package com.cynovik.kamikazelander.monetization;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.cynovik.kamikazelander.KLApplication;
import com.cynovik.kamikazelander.R;
import com.cynovik.kamikazelander.WorkshopActivity;
import com.cynovik.kamikazelander.utils.DialogHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * This one instance is the listener for purchase updates, consume results, SKU detail queries and
 * connection state, so every billing callback lands here.
 */
public class KLSaleManager implements PurchasesUpdatedListener,
        ConsumeResponseListener,
        SkuDetailsResponseListener,
        BillingClientStateListener
{

    /**
     * A non-static inner class that pairs a product id with its display texts, its coin value and
     * its store SkuDetails.
     */
    public class CoinPack
    {
        public final String id;
        public final String title;
        public final String description;
        public final int value;

        /**
         * Stays null until onSkuDetailsResponse returns a matching SKU, and the selector dialog
         * shows a disabled no-stock button while it is null.
         */
        private SkuDetails skuData;

        public CoinPack(String product, String title, String description, int value)
        {
            this.id = product;
            this.title = title;
            this.description = description;
            this.value = value;
        }

        public SkuDetails getSkuDetails()
        {
            return skuData;
        }

        public void setSkuDetails(SkuDetails skuData)
        {
            this.skuData = skuData;
        }
    }

    private final String LOG_TAG = "LSD SaleManager";

    private final KLApplication app;
    private final Resources res;
    /**
     * Holds the activity from the latest showProductSelectorDialog call, which onPurchasesUpdated
     * refreshes and uses as the parent of the result dialog.
     */
    private WorkshopActivity workshop;

    private final String[] productIDs;

    /**
     * Keyed by product id, so the billing callbacks find packs by the SKU the store returns, which
     * has to match an id from the resources.
     */
    private final HashMap<String, CoinPack> productPacks;

    private boolean isBillingAvailable;
    private BillingClient billingClient;

    /**
     * Replaced as a whole by queryCachedPurchases and stays null until that query answers OK, so
     * until then isItemBought returns false.
     */
    private List<Purchase> fullPurchaseHistory;

    public KLSaleManager(KLApplication app)
    {
        this.app = app;
        this.res = app.getResources();

        // load product info
        productIDs = res.getStringArray(R.array.products);

        // The four arrays are parallel: index i of each describes the same product, so titles,
        // descriptions and coin amounts need at least as many entries as there are product ids.
        String[] product_titles = res.getStringArray(R.array.product_titles);
        String[] product_details = res.getStringArray(R.array.product_descriptions);
        int[] product_coin_values = res.getIntArray(R.array.product_coin_amounts);

        // create all packs
        productPacks = new HashMap<>();

        // For example, three product ids give three packs, each stored under its own id.
        for(int i = 0; i < productIDs.length; i++)
        {
            CoinPack newPack = new CoinPack(productIDs[i],
                    product_titles[i],
                    product_details[i],
                    product_coin_values[i]);
            productPacks.put(productIDs[i], newPack);
        }

        // Connecting happens last, so productPacks is already filled before any billing callback
        // can look into it.
        initBillingConnection();
    }

    /**
     * Consuming by purchase token ends ownership of the one-time product, so the same pack can be
     * bought again, and the result goes to onConsumeResponse.
     */
    private void consumeBoughtProduct(Purchase bought)
    {
        String product_id = bought.getSku();
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(bought.getPurchaseToken())
                .build();
        billingClient.consumeAsync(consumeParams, this);
    }

    private void initBillingConnection()
    {
        // Only a successful onBillingSetupFinished sets this flag back to true.
        isBillingAvailable = false;

        // Pending purchases are allowed here; they reach onPurchasesUpdated in a non-PURCHASED
        // state and are skipped there.
        billingClient = BillingClient.newBuilder(app.getApplicationContext())
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // start connecting
        billingClient.startConnection(this);
    }

    private void queryCachedPurchases()
    {
        // A synchronous query of in-app purchases cached by the client, and only an OK response
        // replaces the stored history.
        Purchase.PurchasesResult cachedPurchaseResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

        if(cachedPurchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            // load cached purchase history
            fullPurchaseHistory = cachedPurchaseResult.getPurchasesList();

            if(fullPurchaseHistory != null && !fullPurchaseHistory.isEmpty())
            {
                for(Purchase bought : fullPurchaseHistory)
                {
                    bought.toString();
                }
            }
        }
    }

    /**
     * Asks the store for the details of every id in productIDs; the answer arrives in
     * onSkuDetailsResponse.
     */
    private void queryInAppSkus()
    {
        SkuDetailsParams skuParams = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.INAPP)
                .setSkusList(Arrays.asList(productIDs))
                .build();
        billingClient.querySkuDetailsAsync(skuParams, this);
    }

    public void destroy()
    {
        // Closes the connection that initBillingConnection opened.
        billingClient.endConnection();
    }

    public boolean isBillingAvailable()
    {
        return isBillingAvailable;
    }

    /**
     * Does a linear scan of the cached history and returns true on the first purchase whose SKU
     * equals the given id.
     */
    public boolean isItemBought(String product_id)
    {
        if(fullPurchaseHistory != null)
        {
            for(Purchase bought : fullPurchaseHistory)
            {
                String sku = bought.getSku();
                String orderID = bought.getOrderId();
                String purchaseToken = bought.getPurchaseToken();

                if(bought.getSku().equals(product_id))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * This is the first step of the startup chain: setup, then the SKU query, then the cached
     * purchases.
     */
    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult)
    {
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            isBillingAvailable = true;
        }

        // The flag is set only above, so a failed setup never attaches SKU details, and every
        // price button then shows no stock.
        if(isBillingAvailable)
        {
            // get all product skus
            queryInAppSkus();
        }
    }

    @Override
    public void onBillingServiceDisconnected()
    {

    }

    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s)
    {
        String msg = billingResult.getDebugMessage();

    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list)
    {
        // Coins are granted only when the flow reports OK with a non-empty list.
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && !list.isEmpty())
        {
            // all purchases were successful, add coins
            for(Purchase bought : list)
            {
                // pending purchases are not paid yet, only completed ones grant coins
                if(bought.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                {
                    continue;
                }

                //first lets get all necessary data
                String product_id = bought.getSku();
                // The pack is found by the purchased SKU, which gives the coin amount and the
                // title for the result dialog.
                CoinPack boughtPack = productPacks.get(product_id);

                int coins_amount = boughtPack.value;
                // The coins are credited before the purchase is consumed, and each completed
                // purchase in the list is handled on its own.
                app.getPlayerProfile().addMetalCoins(coins_amount);

                //update store activity UI
                workshop.showUpgradeItems(null);

                //show dialog result
                showPurchaseResultDialog(workshop, boughtPack);

                // Consuming comes last, after the coins and the UI have been updated for this
                // purchase.
                consumeBoughtProduct(bought);
            }
        }
    }

    @Override
    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list)
    {
        if(list == null)
        {
            return;
        }

        for(SkuDetails skuDetails : list)
        {
            String product_id = skuDetails.getSku();
            CoinPack pack = productPacks.get(product_id);
            // Each returned SKU fills its pack, and packs the store did not return keep null
            // details.
            pack.setSkuDetails(skuDetails);
        }

        //all SKU details acquired, begin caching current purchases
        queryCachedPurchases();
    }

    public void showProductSelectorDialog(final WorkshopActivity context)
    {
        // Stored so that later purchase callbacks can refresh this activity and show the result
        // dialog on it.
        workshop = context;

        //log to analytics firebase
        app.logFirebaseEvent(1, this.getClass().getSimpleName(), "ProductSelectorDialog");

        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(context);
        // View ids are built from a name plus i+1, so the first product uses pack_title_1,
        // price_button_1 and so on; the layout therefore needs one numbered set of views per
        // product id, in array order.
        View dialog_layout = inflater.inflate(R.layout.dialog_product_select, null, false);

        // package name used to look up the pack view ids
        String APP_PACKAGE = app.getPackageName();

        //fill in the views of each pack
        for(int i = 0; i < productIDs.length; i++)
        {
            // A final copy so the click listener below can capture the id for this pack.
            final String productID = productIDs[i];
            CoinPack pack = productPacks.get(productID);
            SkuDetails skuDetails = pack.getSkuDetails();

            ((TextView) dialog_layout.findViewById(res.getIdentifier("pack_title_"+(i+1), "id", APP_PACKAGE))).setText(pack.title);
            ((TextView) dialog_layout.findViewById(res.getIdentifier("pack_details_"+(i+1), "id", APP_PACKAGE))).setText(pack.description);

            //set product effect text
            ((TextView) dialog_layout.findViewById(res.getIdentifier("pack_effect_"+(i+1), "id", APP_PACKAGE)))
                    .setText(res.getString(R.string.sale_product_effect, pack.value));

            //set product price text
            Button priceButton = dialog_layout.findViewById(res.getIdentifier("price_button_"+(i+1), "id", APP_PACKAGE));

            //if sku data has loaded
            if(skuDetails != null)
            {
                // The price string comes from the store as already formatted for display.
                priceButton.setText(skuDetails.getPrice());
                priceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        startPurchase(context, productID);
                    }
                });
            }

            //else just show 'no stock'
            else
            {
                priceButton.setText(res.getString(R.string.sale_product_no_stock));
                priceButton.setEnabled(false);
            }
        }

        // setup pop up ui
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so the close icon is the only way to dismiss the dialog.
        builder.setCancelable(false);
        builder.setView(dialog_layout);

        final AlertDialog productDialog = builder.create();

        //close dialog when button pressed
        dialog_layout.findViewById(R.id.close_dialog_icon).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                productDialog.dismiss();
            }
        });

        // The animation is set on the created dialog's window before it is shown.
        productDialog.getWindow().setWindowAnimations(R.style.KamikazeLander_Dialogs_Animated);

        //finally show buy dialog
        productDialog.show();

        DialogHelper.adaptDialogSize(productDialog, R.id.product_select_dialog, true);
    }

    /**
     * The result text is formatted with the pack's title and coin value, and the close icon and
     * the button share one dismiss listener.
     */
    public void showPurchaseResultDialog(final Activity context, final CoinPack product)
    {
        String title = product.title;

        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialog_layout = inflater.inflate(R.layout.dialog_product_result, null, false);

        //set text to display
        String textContent = res.getString(R.string.sale_product_result, product.title, product.value);
        ((TextView) dialog_layout.findViewById(R.id.product_result)).setText(textContent);

        // setup pop up ui
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setView(dialog_layout);

        final AlertDialog resultDialog = builder.create();

        View closeIcon = dialog_layout.findViewById(R.id.close_dialog_icon);
        Button closeButton = dialog_layout.findViewById(R.id.dialog_close_button);

        //close dialog when button pressed
        View.OnClickListener closeListener;
        closeListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                resultDialog.dismiss();
            }
        };

        closeIcon.setOnClickListener(closeListener);
        closeButton.setOnClickListener(closeListener);

        resultDialog.getWindow().setWindowAnimations(R.style.KamikazeLander_Dialogs_Animated);

        //finally show result dialog
        resultDialog.show();
    }

    /**
     * Reads the pack's SkuDetails; the selector only wires buttons for packs whose details have
     * loaded. The outcome of the flow arrives in onPurchasesUpdated.
     */
    public void startPurchase(Activity activity, String product_id)
    {
        CoinPack pack = productPacks.get(product_id);
        SkuDetails skuDetails = pack.getSkuDetails();

        String id = skuDetails.getSku();

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        int response = billingClient.launchBillingFlow(activity, flowParams).getResponseCode();
    }


}
