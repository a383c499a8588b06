// Stand-in for Play Billing's BillingClient (com.android.billingclient:billing; the 8.x API that
// libbilling3 calls). Play Billing talks only to the Play Store's service, which is not here: this
// client talks to BillingStandIn (the catalogue file and the owned purchases of this machine) and
// answers unpaid. Listeners run on the main looper.
// - startConnection: OK when the catalogue can be read, else BILLING_UNAVAILABLE.
// - queryProductDetailsAsync: the catalogue's products among those asked for, of the type asked for.
// - launchBillingFlow: returns OK when the flow "opens"; the flow then ends, through the
//   PurchasesUpdatedListener, USER_CANCELED with no purchase, or, only when a test has called
//   BillingStandIn.setNextPurchasePaid(true), OK with a new paid purchase. A product already owned
//   (paid, unconsumed) gives ITEM_ALREADY_OWNED, an unknown one ITEM_UNAVAILABLE.
// - queryPurchasesAsync: the paid, unconsumed purchases; consumeAsync consumes one (ITEM_NOT_OWNED
//   for a token not owned).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class BillingClient {

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    @NonNull
    public static Builder newBuilder(@NonNull Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The connection never drops in this stub, so onBillingServiceDisconnected is never called;
     * Play Billing calls it when its connection to the Play Store service is lost.
     */
    public void startConnection(@NonNull final BillingClientStateListener listener) {
        BillingResult result;
        try {
            BillingStandIn.catalogue();
            ready = true;
            result = new BillingResult(BillingResponseCode.OK, "");
        } catch (Exception e) {
            ready = false;
            result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing catalogue unavailable: " + e.getMessage());
        }
        final BillingResult r = result;
        main.post(() -> listener.onBillingSetupFinished(r));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(@NonNull QueryProductDetailsParams params,
                                         @NonNull final ProductDetailsResponseListener listener) {
        if (!ready) {
            main.post(() -> listener.onProductDetailsResponse(disconnected(),
                    new QueryProductDetailsResult(Collections.emptyList())));
            return;
        }
        // Products that were asked for but are not in the catalogue, or are of another type, are
        // simply left out of the result; Play Billing 8 also lists them as unfetched products in
        // QueryProductDetailsResult.
        final List<ProductDetails> found = new ArrayList<>();
        try {
            Map<String, ProductDetails> catalogue = BillingStandIn.catalogue();
            for (QueryProductDetailsParams.Product p : params.productList) {
                ProductDetails d = catalogue.get(p.productId);
                if (d != null && d.getProductType().equals(p.productType)) {
                    found.add(d);
                }
            }
        } catch (Exception e) {
            final BillingResult error = new BillingResult(BillingResponseCode.ERROR, e.getMessage());
            main.post(() -> listener.onProductDetailsResponse(error, new QueryProductDetailsResult(Collections.emptyList())));
            return;
        }
        main.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""),
                new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(@NonNull QueryPurchasesParams params, @NonNull final PurchasesResponseListener listener) {
        if (!ready) {
            main.post(() -> listener.onQueryPurchasesResponse(disconnected(), Collections.emptyList()));
            return;
        }
        final List<Purchase> purchases = BillingStandIn.ownedPurchases(params.productType);
        main.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases));
    }

    @NonNull
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        ProductDetails asked = params.productDetailsParamsList.get(0).productDetails;
        BillingResult refused = null;
        try {
            if (!BillingStandIn.catalogue().containsKey(asked.getProductId())) {
                refused = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase.");
            } else if (BillingStandIn.ownsProduct(asked.getProductId())) {
                refused = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
            }
        } catch (Exception e) {
            refused = new BillingResult(BillingResponseCode.ERROR, e.getMessage());
        }
        if (refused != null) {
            final BillingResult r = refused;
            main.post(() -> purchasesUpdatedListener.onPurchasesUpdated(r, null));
            return refused;
        }
        if (!BillingStandIn.takeNextPurchasePaid()) {
            main.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null));
            return new BillingResult(BillingResponseCode.OK, "");
        }
        try {
            final Purchase purchase = BillingStandIn.issuePaidPurchase(context.getPackageName(), asked);
            main.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
        } catch (Exception e) {
            final BillingResult error = new BillingResult(BillingResponseCode.ERROR, e.getMessage());
            main.post(() -> purchasesUpdatedListener.onPurchasesUpdated(error, null));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(@NonNull final ConsumeParams params, @NonNull final ConsumeResponseListener listener) {
        if (!ready) {
            main.post(() -> listener.onConsumeResponse(disconnected(), params.purchaseToken));
            return;
        }
        final BillingResult r = BillingStandIn.consume(params.purchaseToken)
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
        main.post(() -> listener.onConsumeResponse(r, params.purchaseToken));
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private PendingPurchasesParams pendingPurchasesParams;

        private Builder(Context context) {
            this.context = context;
        }

        @NonNull
        public Builder setListener(@NonNull PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        @NonNull
        public Builder enablePendingPurchases(@NonNull PendingPurchasesParams params) {
            this.pendingPurchasesParams = params;
            return this;
        }

        @NonNull
        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (pendingPurchasesParams == null) {
                throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            }
            return new BillingClient(context, listener);
        }
    }
}
