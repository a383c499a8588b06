/*
 * Connects Play Billing purchases to the app's verification flow through one eagerly created
 * instance that holds a weak activity reference, the BillingFacade it creates and the
 * ProductConfig. init must run first, because the facade-backed calls return "" or do nothing
 * while the facade is null. As the facade's listener, onPurchasesUpdated passes each known in-app
 * purchase to PurchaseFlowCoordinator for verification. onConsumeFinished closes the progress
 * dialog and reports the gem balance stored earlier through setPendingGemBalance. The static
 * PRODUCT_LIST, rebuilt by each initBilling, decides which product IDs are handled.
 */
package com.dalvetra.libbilling3;

import android.app.Activity;

import androidx.lifecycle.LifecycleOwner;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.libbilling3.playbilling.BillingFacade;
import com.dalvetra.libbilling3.playbilling.InAppProduct;
import com.dalvetra.libbilling3.playbilling.ProductConfig;
import com.dalvetra.libbilling3.purchase.PurchaseFlowCoordinator;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Billing3 implements BillingFacade.BillingUpdatesListener {
    private static final String TAG = "[WebApp] " + Billing3.class.getSimpleName();
    
    private static final Billing3 instance = new Billing3();
    
    private Billing3() {
    }
    
    public static Billing3 getInstance() {
        return instance;
    }
    
    /**
     * Held weakly so this singleton does not keep a finished activity alive; each use checks get()
     * for null.
     */
    private WeakReference<Activity> activityRef;
    
    private BillingFacade billingFacade;

    private ProductConfig productConfig;

    /**
     * Gem count reported after the next successful consume and then reset to 0, so it must be set
     * before consumption finishes.
     */
    private int pendingGemBalance = 0;
    
    /**
     * Maps product ID to product in config order; a repeated ID keeps its first position but takes
     * the later entry's data.
     */
    public static final Map<String, InAppProduct> PRODUCT_LIST = new LinkedHashMap<>();

    public void setPendingGemBalance(int gemBalance) {
        this.pendingGemBalance = gemBalance;
    }

    /**
     * Replaces any earlier activity and config, then rebuilds billing from them.
     */
    public void init(Activity activity, ProductConfig config) {
        this.activityRef = new WeakReference<>(activity);
        this.productConfig = config;

        initBilling();
    }
    
    public void initBilling() {
        // If the activity is gone, the old facade and product list stay as they were.
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (activity == null) {
            CUtils.LOGE(TAG, "initBilling: Activity is null");
            return;
        }

        // A new facade is built on each call, with this object as its listener for setup, purchase
        // and consume callbacks.
        this.billingFacade = new BillingFacade(activity, this);

        PRODUCT_LIST.clear();
        for (ProductConfig.Entry entry : productConfig.entries) {
            String title = activity.getString(entry.titleRes);
            String desc = activity.getString(entry.descRes);
            // Each configured product is registered as an INAPP product, with title and
            // description taken from the activity's string resources.
            InAppProduct product = new InAppProduct(entry.id, BillingClient.ProductType.INAPP, title, desc, entry.category);
            PRODUCT_LIST.put(entry.id, product);
        }
    }
    
    public String getUserId() {
        return billingFacade != null ? billingFacade.getUserId() : "";
    }
    
    /**
     * Ignored until initBilling has created the facade, so call this after init.
     */
    public void setBillingUserInfo(String userId, String userPassword, String userOrgId) {
        if (billingFacade != null) {
            billingFacade.setUserId(userId);
            billingFacade.setUserPassword(userPassword);
            billingFacade.setUserOrgId(userOrgId);
        }
    }
    
    public void queryPurchases() {
        if (billingFacade != null) {
            billingFacade.queryPurchases();
        }
    }
    
    public void setProductRowDataList() {
        if (billingFacade != null) {
            billingFacade.setProductRowDataList();
        }
    }
    
    @Override
    public void onBillingClientSetupFinished() {
        CUtils.LOGD(TAG, "onBillingClientSetupFinished");
    }
    
    @Override
    public void onConsumeFinished(String purchaseToken, int responseCode) {
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            CUtils.LOGD(TAG, "onConsumeFinished: success");
        } else {
            CUtils.LOGE(TAG, "onConsumeFinished: failed, result=" + responseCode);
        }

        // The dialog is closed and the gems reported only when a purchase event listener exists;
        // without one the pending balance stays set.
        if (getBillingFacade() != null && getBillingFacade().getPurchaseEventListener() != null) {
            getBillingFacade().getPurchaseEventListener().closeProgressDialog();

            if (responseCode == BillingClient.BillingResponseCode.OK) {
                // Report the gem balance recorded before consumption, then reset it
                final int gem = pendingGemBalance;
                // For example, with 500 set earlier, a successful consume shows 500, and a second
                // consume with no new set shows 0.
                pendingGemBalance = 0;
                CUtils.LOGD(TAG, "소비 성공 — showConsumeSuccess(gem=" + gem + ")");
                getBillingFacade().getPurchaseEventListener().showConsumeSuccess(gem);
            } else {
                // On failure the pending balance is kept for a later successful consume.
                CUtils.LOGE(TAG, "소비 실패 — responseCode=" + responseCode);
            }
        }
    }
    
    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        // A null or empty list does nothing.
        if (purchases != null && !purchases.isEmpty()) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }
    
    /**
     * Before verification, it requires a live activity, at least one product, a non-null product
     * ID and token, a product in PRODUCT_LIST, and an activity that is a LifecycleOwner; any
     * failed check only logs.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase == null || activityRef == null || activityRef.get() == null) {
            CUtils.LOGE(TAG, "handlePurchase: purchase or activity is null");
            return;
        }

        try {
            String productId;

            if (purchase.getProducts() == null || purchase.getProducts().isEmpty()) {
                CUtils.LOGE(TAG, "handlePurchase: products list is null or empty");
                return;
            }

            // Only the first product ID of the purchase is used.
            productId = purchase.getProducts().get(0);

            String purchaseToken = purchase.getPurchaseToken();
            String orderId = purchase.getOrderId();

            if (productId == null || purchaseToken == null) {
                CUtils.LOGE(TAG, "handlePurchase: productId or purchaseToken is null");
                return;
            }

            // IDs outside PRODUCT_LIST are skipped and never reach verification.
            if (!PRODUCT_LIST.containsKey(productId)) {
                CUtils.LOGD(TAG, "handlePurchase: not my product, ignoring: " + productId);
                return;
            }

            Activity activity = activityRef.get();
            if (!(activity instanceof LifecycleOwner)) {
                CUtils.LOGE(TAG, "handlePurchase: Activity is not LifecycleOwner");
                return;
            }

            LifecycleOwner lifecycleOwner = (LifecycleOwner) activity;

            String productCategory = "";
            InAppProduct product = PRODUCT_LIST.get(productId);
            if (product != null) {
                // The category is passed as the enum constant's name, or as an empty string if no
                // product was found.
                productCategory = product.getCategory().name();
            }

            CUtils.LOGD(TAG, "handlePurchase: productId=" + productId + ", orderId=" + orderId + ", category=" + productCategory);

            PurchaseFlowCoordinator.getInstance().startPurchaseVerification(
                activity,
                lifecycleOwner,
                productId,
                purchaseToken,
                orderId,
                productCategory
            );

        } catch (Exception e) {
            // Any exception from the checks or the coordinator call is only logged, and the
            // purchase is left unhandled.
            CUtils.LOGE(TAG, "handlePurchase: " + e.getMessage());
        }
    }
    
    public BillingFacade getBillingFacade() {
        return billingFacade;
    }

    /**
     * Returns false before init, since productConfig is null then.
     */
    public boolean isAvatarShopEnabled() {
        return productConfig != null && productConfig.showAvatarShop;
    }

    public boolean isPointShopEnabled() {
        return productConfig != null && productConfig.showPointShop;
    }

    public void onOrderProcessingCompleted(String orderId) {
        PurchaseFlowCoordinator.getInstance().onOrderProcessingCompleted(orderId);
    }
    
    /**
     * Forwards to the coordinator only while the activity is alive; the facade and product list
     * are kept.
     */
    public void cleanup() {
        if (activityRef != null && activityRef.get() != null) {
            PurchaseFlowCoordinator.getInstance().cleanup(activityRef.get());
        }
    }
}
