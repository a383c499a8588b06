/*
 * Wraps one Play Billing client for an activity. It connects when constructed, then runs
 * product-detail queries, owned-purchase queries, purchase flows and consumption. Results go to a
 * BillingUpdatesListener, and cancellations also go to a PurchaseEventListener. Every request
 * passes through executeServiceRequest, which runs it at once when the connected flag is set and
 * otherwise reconnects first, running it only if that setup succeeds. Live purchase updates and
 * owned-purchase queries both end in onPurchasesUpdated, which refills one shared purchases list.
 * Product details for the ids in Billing3.PRODUCT_LIST are cached as ShopProduct objects by
 * setProductRowDataList.
 */
package com.dalvetra.libbilling3.playbilling;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.dalvetra.commonlibrary.BaseGlobalApplication;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.libbilling3.Billing3;
import com.dalvetra.libbilling3.purchase.PurchaseEventListener;
import com.dalvetra.libbilling3.shop.ShopProduct;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingFacade implements PurchasesUpdatedListener {
    private static final String TAG = "[WebSolterio] BillingFacade";
    private final BillingUpdatesListener billingUpdatesListener;
    private final Activity activity;
    /**
     * Reused for every update: it is cleared and refilled in onPurchasesUpdated, and this same
     * list object is what the listener receives, so its contents change on the next update.
     */
    private final List<Purchase> purchases = new ArrayList<>();
    public static final int RESPONSE_CODE_UNINITIALIZED = -1;
    /**
     * Last setup response code from onBillingSetupFinished; stays -1 until the first setup
     * callback arrives.
     */
    private int responseCode = RESPONSE_CODE_UNINITIALIZED;
    /**
     * These start as empty strings and are only set and read through the accessors below.
     */
    private String solterioLoginId = "";
    private String solterioLoginPassword = "";
    private String solterioLoginOrgId = "";
    private final BillingClient billingClient;
    /**
     * Set by purchaseProduct and used only to report a user cancel; null until the first purchase
     * flow starts.
     */
    private PurchaseEventListener purchaseEventListener;

    /**
     * Cache of product details, filled by setProductRowDataList and returned as the same list by
     * getProductRowDataList.
     */
    private final ArrayList<ShopProduct> shopProductDataList = new ArrayList<>();

    /**
     * Listener to the updates that happen when purchases list was updated or consumption of the
     * product finished.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onPurchasesUpdated(List<Purchase> purchaseList);

        void onConsumeFinished(String token, int result);
    }

    /**
     * True after a setup result of OK and false again after a disconnect; executeServiceRequest
     * uses it to decide whether to reconnect first.
     */
    private boolean isServiceConnected;

    /**
     * Created on the first consumeAsync call; tokens are added but never removed, so each token is
     * sent for consumption at most once per instance.
     */
    private Set<String> tokensToBeConsumed;

    /**
     * The client is built before the connection starts because startServiceConnection uses it;
     * onBillingClientSetupFinished fires only if that first setup returns OK.
     */
    public BillingFacade(Activity activity, BillingUpdatesListener updatesListener) {
        this.activity = activity;
        this.billingUpdatesListener = updatesListener;

        // Create the object
        billingClient = getClient(activity);
        startServiceConnection(() -> {
            this.billingUpdatesListener.onBillingClientSetupFinished();
            CUtils.LOGD(TAG, "Setup successful.");
        });
    }

    public void setUserPassword(String password) {
        this.solterioLoginPassword = password;
    }
    public String getUserPassword() {
        return this.solterioLoginPassword;
    }
    public void setUserId(String id) {
        this.solterioLoginId = id;
    }
    public String getUserId() {
        return this.solterioLoginId;
    }
    public void setUserOrgId(String orgId) {
        this.solterioLoginOrgId = orgId;
    }
    public String getUserOrgId() {
        return this.solterioLoginOrgId;
    }
    public int getResponseCode() {
        return responseCode;
    }

    public PurchaseEventListener getPurchaseEventListener() {
        return purchaseEventListener;
    }

    /**
     * Registers this object as the purchases listener, so every purchase flow result arrives in
     * onPurchasesUpdated; pending purchases are enabled for one-time products.
     */
    private BillingClient getClient(Activity activity) {
        return BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .build();
    }

    /**
     * Start a connection to Google Billing.
     *
     * @param executeOnSuccess this optional Runnable is executed once connection to
     *                         Google Billing was successfully established.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                @BillingClient.BillingResponseCode final int responseCode = billingResult.getResponseCode();
                // Stored for every result, not only OK, so getResponseCode also reports the latest
                // failure code.
                BillingFacade.this.responseCode = responseCode;
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    BillingFacade.this.isServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    // On failure the runnable is dropped and the result text is shown as a toast;
                    // posting to the main looper keeps the toast on the UI thread whatever thread
                    // the callback came on.
                    new Handler(Looper.getMainLooper()).postDelayed(() ->
                    {
                        Toast.makeText(BaseGlobalApplication.AppManager.shared().GetActivity(), billingResult.toString(), Toast.LENGTH_LONG).show();
                    }, 0);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag is cleared here; the next request through executeServiceRequest
                // reconnects.
                BillingFacade.this.isServiceConnected = false;
            }
        });
    }

    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> list) {
        // Cleared first so a failed or cancelled result leaves no earlier purchases in the list.
        purchases.clear();
        final int responseCode = billingResult.getResponseCode();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // A null list on OK is ignored and the listener is not called.
                if (list != null) {
                    for (Purchase purchase : list) {
                        handlePurchase(purchase);
                    }
                    // Called once per update with the whole batch, after each purchase has been
                    // logged and added.
                    this.billingUpdatesListener.onPurchasesUpdated(this.purchases);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                CUtils.LOGD(TAG, "onPurchasesUpdated: user cancelled");
                // Only a listener set by purchaseProduct hears the cancel; every other non-OK code
                // is only logged.
                if (this.purchaseEventListener != null) {
                    this.purchaseEventListener.onPurchaseCanceled();
                }
                break;
            default:
                CUtils.LOGE(TAG, "onPurchasesUpdated: unknown resultCode: " + responseCode);
                break;
        }
    }

    private void handlePurchase(Purchase purchase) {
        CUtils.LOGD(TAG, "handlePurchase: " + purchase.getOriginalJson());
        this.purchases.add(purchase);
    }

    public void queryProductDetailsAsync(final List<QueryProductDetailsParams.Product> products,
                                         final ProductDetailsResponseListener listener) {
        // The billing client calls the listener with the result; if reconnection fails the
        // listener is never called.
        executeServiceRequest(() -> {
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(products)
                    .build();
            billingClient.queryProductDetailsAsync(params, listener);
        });
    }

    /**
     * Queries the in-app purchases owned by the user and passes them on as a purchases update.
     */
    public void queryPurchases() {
        executeServiceRequest(() -> {
            // Only in-app products are queried; the result goes through onQueryPurchasesFinished
            // so owned purchases reach the listener the same way as new ones.
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (billingResult, purchaseList) -> onQueryPurchasesFinished(billingResult, purchaseList));
        });
    }

    private void onQueryPurchasesFinished(BillingResult result, List<Purchase> purchaseList) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (billingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            CUtils.LOGE(TAG, "onQueryPurchasesFinished: bad result");
            return;
        }

        // Update the UI and purchases inventory with new list of purchases
        this.purchases.clear();

        // Reuses the live-update path: an OK result with two owned purchases gives the updates
        // listener a list of exactly those two.
        onPurchasesUpdated(result, purchaseList);
    }

    /**
     * Starts the UI flow for a purchase.
     *
     * @param productDetails product details for the product to purchase
     */
    public void purchaseProduct(ProductDetails productDetails, PurchaseEventListener purchaseEventListener) {
        // Stored before the request so a cancel reported to onPurchasesUpdated reaches this
        // listener; a later call replaces it.
        this.purchaseEventListener = purchaseEventListener;
        executeServiceRequest(() -> {
            // Exactly one product goes into each flow.
            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                    .setProductDetails(productDetails)
                                    .build()
                    );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // Launch the billing flow
            billingClient.launchBillingFlow(activity, billingFlowParams);
        });
    }

    /**
     * Consume the purchase token.
     */
    public void consumeAsync(final String purchaseToken) {
        // Each token is scheduled for consumption only once
        if (this.tokensToBeConsumed == null) {
            this.tokensToBeConsumed = new HashSet<>();
        } else if (this.tokensToBeConsumed.contains(purchaseToken)) {
            CUtils.LOGD(TAG, "consumeAsync: token already scheduled");
            return;
        }

        // Added before the request runs, so a repeat call with the same token returns early even
        // while the first consume is still in flight or after it failed.
        this.tokensToBeConsumed.add(purchaseToken);

        executeServiceRequest(() -> {
            final ConsumeParams params = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
            billingClient.consumeAsync(params, (billingResult, outToken) -> {
                // Reports the token and response code for every result, success or failure.
                billingUpdatesListener.onConsumeFinished(outToken, billingResult.getResponseCode());
            });
        });
    }

    private void executeServiceRequest(final Runnable onSuccess) {
        if (this.isServiceConnected) {
            onSuccess.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time
            this.startServiceConnection(onSuccess);
        }
    }

    /**
     * Same as the Runnable form with no callback.
     */
    public void setProductRowDataList() {
        setProductRowDataList(null);
    }
    public void setProductRowDataList(final Runnable onSuccess) {
        // Skips the query when the cache holds as many products as Billing3.PRODUCT_LIST: with 8
        // ids and 8 cached details the callback runs at once; with 7 cached it queries again.
        if (!shopProductDataList.isEmpty()) {
            if (shopProductDataList.size() == Billing3.PRODUCT_LIST.size()) {
                if (onSuccess != null) {
                    onSuccess.run();
                }
                return;
            }
        }
        queryProductDetailsAsync(getProductList(BillingClient.ProductType.INAPP), (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // The cache is replaced only on OK; on any other result the old contents stay.
                shopProductDataList.clear();
                for (ProductDetails each : productDetailsList.getProductDetailsList()) {
                    shopProductDataList.add(new ShopProduct(each, BillingClient.ProductType.INAPP));
                }
            }
            // Runs after the query whatever its result, so the callback alone does not mean the
            // cache was refreshed.
            if (onSuccess != null) {
                onSuccess.run();
            }
        });
    }
    public ArrayList<ShopProduct> getProductRowDataList() {
        return shopProductDataList;
    }

    /**
     * Builds query entries from Billing3.PRODUCT_LIST, keeping only entries whose type equals the
     * argument; a null map value is skipped rather than failing.
     */
    public List<QueryProductDetailsParams.Product> getProductList(String billingClientProductType) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (final String productId : Billing3.PRODUCT_LIST.keySet()) {
            final InAppProduct each = Billing3.PRODUCT_LIST.get(productId);
            if (each == null || !each.getProductType().equals(billingClientProductType)) {
                continue;
            }
            // Each kept id is queried with the in-app product type.
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        return productList;
    }
}
