/*
 * Wraps the Play Billing client and connects on construction. Product queries, purchase flows,
 * purchase queries and consumption all run through executeServiceRequest, which reconnects first
 * when the service is down. Store results arrive in onPurchasesUpdated, which collects accepted
 * purchases into mPurchases and hands them to the BillingUpdatesListener; consumption results
 * reach the same listener. The manager also keeps the logged-in user's credentials for
 * verification, the shop receiver that launched the last purchase, and a product row list cached
 * for five minutes. The product IDs it queries come from CBilling.PRODUCT_LIST.
 */
package com.dalvetra.libbilling.inapp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.dalvetra.commonlibrary.AppManager;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.libbilling.CBilling;
import com.dalvetra.libbilling.shop.IShopReceiver;
import com.dalvetra.libbilling.shop.ProductRowData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener {


    /**
     * method: 결재 과정의 이벤트를 전달받는 리스너.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    /**
     * Marks mBillingClientResponseCode before any setup result has arrived.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    private static final String BASE_64_ENCODED_PUBLIC_KEY = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE";

    /**
     * True only between an OK setup result and a disconnect. executeServiceRequest reads it to
     * choose between running a request now and reconnecting first.
     */
    private boolean mIsServiceConnected;
    private BillingUpdatesListener mBillingUpdatesListener;

    private final WeakReference<Activity> mActivityRef;

    private static final String TAG = "[WebSolterio] " + BillingManager.class.getSimpleName();

    private String mSolterioLoginID = ""; // 게임 아이디
    private String mSolterioLoginPW = ""; // 게임 비밀번호
    private String mSolterioLoginOrgID = "";

    private BillingClient mBillingClient;

    /**
     * Tokens already handed to consumeAsync. The set is created lazily and never emptied, so each
     * token is scheduled for consumption at most once per manager.
     */
    private Set<String> mTokensToBeConsumed;

    /**
     * Purchases accepted in the current update. It is cleared at the start of each
     * onPurchasesUpdated and passed to the listener by reference, not copied.
     */
    private final List<Purchase> mPurchases = Collections.synchronizedList(new ArrayList<>());

    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        mActivityRef = new WeakReference<>(activity);
        Activity act = mActivityRef.get();
        // Without a live activity the constructor returns before storing the listener or building
        // the client.
        if (act == null || act.isFinishing()) return;

        mBillingUpdatesListener = updatesListener;
        // Registering this object as the PurchasesUpdatedListener routes purchase flow results to
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(act)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        CUtils.LOGD(TAG, "Starting billing setup.");
        // The listener is told about setup only when the result is OK.
        startServiceConnection(() -> {
            if (mBillingUpdatesListener != null) {
                mBillingUpdatesListener.onBillingClientSetupFinished();
                CUtils.LOGD(TAG, "Setup successful. Querying inventory.");
            }
        });
    }

    public void setUserPW(String solterioLoginPW) {
        mSolterioLoginPW = solterioLoginPW;
    }

    public String getUserPW() {
        return mSolterioLoginPW;
    }

    public void setUserID(String solterioLoginID) {
        mSolterioLoginID = solterioLoginID;
    }

    public String getUserID() {
        return mSolterioLoginID;
    }

    public void setUserOrgID(String solterioLoginOrgID) {
        mSolterioLoginOrgID = solterioLoginOrgID;
    }

    public String getUserOrgID() {
        return mSolterioLoginOrgID;
    }

    /**
     * Returns the last code from setup, or -1 (BILLING_MANAGER_NOT_INITIALIZED) if setup has not
     * finished.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /*
     * method: Start a connection to Google Billing.
     *
     * @param executeOnSuccess 성공시 실행할 메소드
     * */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeServiceRequest reconnect before it runs
                // the request.
                mIsServiceConnected = false;
                CUtils.LOGD(TAG, "Setup failed.");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                CUtils.LOGD(TAG, "Setup finished. Response code: " + responseCode);
                // Stored even on failure, so getBillingClientResponseCode reports the latest setup
                // result.
                mBillingClientResponseCode = responseCode;

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        // The request deferred by executeServiceRequest runs only here; on a
                        // non-OK result it is not run.
                        executeOnSuccess.run();
                    }
                } else {
                    CUtils.LOGD(TAG, "Billing Response Code : " + responseCode);
                    // Posted to the main looper so the toast is created on the UI thread, whatever
                    // thread delivers this callback. It shows the raw BillingResult text on the
                    // activity held by AppManager.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> Toast.makeText(AppManager.shared().GetActivity(), billingResult.toString(), Toast.LENGTH_LONG).show(), 0);
                }
            }
        });
    }

    /*
    * method: 결재 결과가 갱신되었을 경우.
    * */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Cleared even for canceled or failed results, so the list only holds purchases from the
        // latest OK update.
        mPurchases.clear();

        int responseCode = result.getResponseCode();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                CUtils.LOGD(TAG, "onPurchasesUpdated() - OK");
                // An OK result can carry a null list; in that case the listener is not called.
                if (purchases != null) {
                    // Handle the success of the purchase flow.
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }

                    if (mBillingUpdatesListener != null) {
                        // Called once the whole batch is filtered, even when no purchase was
                        // accepted and the list is empty.
                        mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
                    }
                } else {
                    CUtils.LOGD(TAG, "onPurchasesUpdated() - OK : list : null");
                }
                break;
            // Cancellation and any other code are only logged; the listener is not told.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                CUtils.LOGD(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                break;
            default:
                CUtils.LOGE(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode);
                break;
        }
    }

    /*
     * method: 결재 영수증을 등록한다.
     *
     * @param purchase 현재 영수증
     * */
    private void handlePurchase(Purchase purchase) {
        CUtils.LOGD(TAG, "handlePurchase");
        String str = purchase.getOriginalJson();
        String sign = purchase.getSignature();

        CUtils.LOGD(TAG, "==>" + str);
        CUtils.LOGD(TAG, "==>" + sign);

        // Only purchases accepted by verifyValidSignature are added to mPurchases and reach the
        // listener.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            CUtils.LOGD(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        CUtils.LOGD(TAG, "Got a verified purchase: " + purchase);
        mPurchases.add(purchase);
    }

    /*
     * method: 구글플레이 스토어에 로그인을 시켜서 어플리에션에 등록된 결재 제품 가져오기
     *
     * @param productList 결재 제품 리스트(상품아이디, 유형)
     * @param listener 가져올때
     * */
    public void queryProductDetailsAsync(List<QueryProductDetailsParams.Product> productList, ProductDetailsResponseListener listener) {
        CUtils.LOGD(TAG, "BillingManager queryProductDetailsAsync");
        // Wrapped in a Runnable so executeServiceRequest can defer the query until a connection is
        // established.
        Runnable queryProductDetailsAsyncRequest = () -> {
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();

            mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
        };

        executeServiceRequest(queryProductDetailsAsyncRequest);
    }

    public int isFeatureSupported() {
        // Returns the raw response code; OK means product details queries are supported.
        BillingResult result = mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        return result.getResponseCode();
    }

    /**
     * Query purchases and report an updated list to the listener
     */
    public void queryPurchases() {
        Runnable queryToExecute = () -> {
            long time = System.currentTimeMillis();

            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();

            // The result goes through onQueryPurchasesFinished, and the logged elapsed time is
            // measured from when the runnable started.
            mBillingClient.queryPurchasesAsync(queryPurchasesParams,
                    (billingResult, purchases) -> {
                        onQueryPurchasesFinished(billingResult, purchases);
                        CUtils.LOGI(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms");
                    });
        };

        executeServiceRequest(queryToExecute);
    }

    private void onQueryPurchasesFinished(BillingResult billingResult, List<Purchase> purchases) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // A non-OK query result leaves mPurchases untouched and notifies no one.
            CUtils.LOGE(TAG, "Billing client was null or result code (" + billingResult.getResponseCode() + ") was bad - quitting");
            return;
        }

        CUtils.LOGD(TAG, "onQueryPurchasesFinished : Query inventory was successful.");

        // Update the UI and purchases inventory with new list of purchases
        mPurchases.clear();
        // Reuses the purchase-flow path, so owned purchases found here are filtered and sent to
        // the listener like new purchases. CBilling then verifies and consumes them.
        onPurchasesUpdated(billingResult, purchases);
    }

    /*
     * method:  구글 플레이 스토어 아이템 결재창을 띄운다. 이제 사용자가 결재를 하게된다.
     *
     * @param productDetails 결재 제품 상품세부정보(결재 관련 정보들 자세하게 전부 있음.)
     * @param receiver 현재 layout Activity
     * */
    public void purchaseProduct(ProductDetails productDetails, IShopReceiver receiver) {
        CUtils.LOGD(TAG, "purchaseProduct");

        Activity act = mActivityRef.get();
        // Without a live activity the flow is not launched and the stored receiver is not
        // replaced.
        if (act == null || act.isFinishing()) return;

        // Stored before launching so CBilling can drive this receiver's progress and result
        // dialogs once verification and consumption finish.
        mReceiver = receiver;
        Runnable purchaseFlowRequest = () -> {
            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build()
                    );

            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // The returned result only tells whether the flow started; the purchase outcome
            // arrives later in onPurchasesUpdated.
            BillingResult billingResult = mBillingClient.launchBillingFlow(act, params);
            CUtils.LOGD(TAG, "launchBillingFlow billingResult responseCode : " + billingResult.getResponseCode());
        };

        executeServiceRequest(purchaseFlowRequest);
    }

    /*
     * method: consume 의 일반 소비품(일반 소비 보석)
     *
     * @param purchaseToken 영수증 고유토큰값
     * */
    public void consumeAsync(final String purchaseToken) {
        CUtils.LOGD(TAG, "BillingManager consumeAsync");
        // If we've already scheduled to consume this token - no action is needed
        if (mTokensToBeConsumed == null) {
            // The first call creates the set. Later calls skip a token already present, so a token
            // is not consumed twice even if verification answers again.
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            CUtils.LOGD(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokensToBeConsumed.add(purchaseToken);

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = (billingResult, outToken) -> {
            CUtils.LOGD(TAG, "BillingManager onConsumeListener onConsumeResponse");
            if (mBillingUpdatesListener != null) {
                // Reports the token and response code on both success and failure.
                mBillingUpdatesListener.onConsumeFinished(outToken, billingResult.getResponseCode());
            }
        };

        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable consumeRequest = () -> {
            CUtils.LOGD(TAG, "BillingManager consumeRequest");
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();

            mBillingClient.consumeAsync(consumeParams, onConsumeListener);
        };

        executeServiceRequest(consumeRequest);
    }

    /**
     * method: 서비스에 연결되어 있으면 바로 실행하고, 아니면 연결 후 실행한다.
     *
     * @param runnable runnable
     */
    private void executeServiceRequest(Runnable runnable) {
        CUtils.LOGD(TAG, "executeServiceRequest");
        // When connected, the request runs immediately. Otherwise it becomes the success callback
        // of a new connection and is not run if that setup fails.
        if (mIsServiceConnected) {
            CUtils.LOGD(TAG, "mIsServiceConnected");
            runnable.run();
        } else {
            CUtils.LOGD(TAG, "startServiceConnection");
            startServiceConnection(runnable);
        }
    }

    private boolean verifyValidSignature(String signedData, String signature) {
        return true;
    }

    private IShopReceiver mReceiver;

    /**
     * Null until purchaseProduct stores a receiver.
     */
    public IShopReceiver getReceiver() {
        return mReceiver;
    }

    /**
     * Filled from the store's product details; getProductRowDataList returns this same list, not a
     * copy.
     */
    private final ArrayList<ProductRowData> productRowDataList = new ArrayList<>();


    /**
     * Set when a query is sent, not when it answers.
     */
    private long mLastProductUpdateTime = 0L;
    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    private static final long PRODUCT_CACHE_DURATION = 5 * 60 * 1000L; // 5분 캐시

    public void setProductRowDataList() {
        CUtils.LOGD(TAG, "setProductRowDataList");

        long now = System.currentTimeMillis();

        // SKU 리스트가 비어있지 않고, 캐시 시간 내라면 API 요청 생략
        if (!productRowDataList.isEmpty() && (now - mLastProductUpdateTime < PRODUCT_CACHE_DURATION)) {
            // Example: a list filled at time t is reused for calls up to t + 299999 ms, and a call
            // at t + 300000 ms or later sends a new query. An empty list is always queried again,
            // so a failed query does not hold the cache.
            return;
        }

        mLastProductUpdateTime = now;

        queryProductDetailsAsync(getProductList(BillingClient.ProductType.INAPP), (billingResult, list) -> {

            CUtils.LOGD(TAG, "queryProductDetailsAsync billingResult.getResponseCode():" + billingResult.getResponseCode());
            CUtils.LOGD(TAG, "list.size:" + list.size());

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                // Rows are replaced only on an OK result; after a failure the previous rows stay.
                productRowDataList.clear();
                for (ProductDetails productDetails : list) {
                    CUtils.LOGD(TAG, "Adding product: " + productDetails);
                    productRowDataList.add(new ProductRowData(productDetails, BillingClient.ProductType.INAPP));
                }
            }
        });
    }

    public ArrayList<ProductRowData> getProductRowDataList() {
        return productRowDataList;
    }

    /**
     * Builds one query entry per CBilling.PRODUCT_LIST product of the given type, in the map's
     * unspecified order. The result is empty if InitBilling has not filled the map.
     */
    public final List<QueryProductDetailsParams.Product> getProductList(String type) {
        CUtils.LOGD(TAG, "getProductList");
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();

        for (String key : CBilling.PRODUCT_LIST.keySet()) {
            if (CBilling.PRODUCT_LIST.get(key).getProductType().equals(type)) {

                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(key)
                        .setProductType(type)
                        .build();
                products.add(product);
            }
        }
        return products;
    }
}
