// Stand-in for Play Billing's Purchase (com.android.billingclient:billing): a purchase as its JSON
// record (orderId, packageName, productId, purchaseTime, purchaseState, purchaseToken, quantity).
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String originalJson;
    private final JSONObject json;

    /** The stand-in does not sign purchases (no Play key here): its purchases carry an empty signature. */
    public Purchase(@NonNull String jsonPurchaseInfo, @NonNull String signature) throws JSONException {
        // The signature argument is ignored here; Play Billing's Purchase keeps it for
        // getSignature.
        this.originalJson = jsonPurchaseInfo;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    @NonNull
    public String getOriginalJson() {
        return originalJson;
    }

    @Nullable
    public String getOrderId() {
        String id = json.optString("orderId");
        return id.isEmpty() ? null : id;
    }

    @NonNull
    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    @NonNull
    public List<String> getProducts() {
        return Collections.singletonList(json.optString("productId"));
    }

    @NonNull
    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
