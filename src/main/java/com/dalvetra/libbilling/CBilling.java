/*
 * Singleton front end for in-app gem purchases. Init stores the activity and a progress
 * dispatcher, builds a BillingController and BillingManager, and fills the shared product table. A
 * purchase that the manager reports through the controller goes to RequestWebInAppVerify. That
 * method enqueues a verification worker followed by a consume worker, under a unique name per
 * purchase token. When the verification response arrives as task 1 in OnNetworkResult, accepted
 * receipts are consumed through the manager, and onConsumeFinished updates the shop receiver's
 * dialogs and gem counts. mOrderID is shared between the verify request and the response handler
 * so that repeated requests for one order are dropped.
 */
package com.dalvetra.libbilling;

import android.app.Activity;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dalvetra.commonlibrary.constatns.Constants;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.commonlibrary.utils.INetworkTask;
import com.dalvetra.libbilling.inapp.BillingController;
import com.dalvetra.libbilling.inapp.BillingManager;
import com.dalvetra.libbilling.inapp.CItem;
import com.dalvetra.libbilling.inapp.IBillingController;
import com.dalvetra.libbilling.inapp.IBillingProgress;
import com.dalvetra.libbilling.inapp.IBillingProvider;
import com.dalvetra.libbilling.workers.ConsumeWorker;
import com.dalvetra.libbilling.workers.VerifyWorker;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CBilling implements IBillingProvider, IBillingController, INetworkTask {
    private static final String TAG = CBilling.class.getSimpleName();

    /**
     * Created eagerly when the class loads. The private constructor leaves the billing objects,
     * activity, dispatcher and WorkManager null, so Init must run before any other instance
     * method.
     */
    private static final CBilling instance = new CBilling();

    public static CBilling shared() {
        return instance;
    }

    /**
     * Static table of purchasable products keyed by product ID. InitBilling fills it, and
     * BillingManager.getProductList reads it to build store queries. As a HashMap, its iteration
     * order is unspecified.
     */
    public static final Map<String, CItem> PRODUCT_LIST = new HashMap<>();

    private BillingController mBillingController;
    private BillingManager mBillingManager;

    /**
     * Held weakly so this long-lived singleton does not keep the activity alive; get() can return
     * null once the activity is gone.
     */
    private WeakReference<Activity> mAct;

    private IBillingProgress mDispatcher = null;

    // WorkManager
    private WorkManager mWorkManager;
    /**
     * Order ID of the verification currently in flight, empty when none. RequestWebInAppVerify
     * sets it and OnNetworkResult clears it.
     */
    private String mOrderID = "";

    private CBilling() {

    }

    /*
     * method 빌링을 초기화한다.
     * */
    public void Init(Activity act, IBillingProgress dispatcher) {
        // mAct must be set before InitBilling, which reads it to build the BillingManager.
        mAct = new WeakReference<>(act);
        mDispatcher = dispatcher;
        InitBilling();

        // RequestWebInAppVerify uses this WorkManager, so verification cannot be enqueued before
        // Init returns.
        mWorkManager = WorkManager.getInstance(mAct.get());
    }

    public void InitBilling() {
        // 컨트롤러를 만든다.
        mBillingController = new BillingController(this);
        // 매니저를 만든다.
        mBillingManager = new BillingManager(mAct.get(), mBillingController.getUpdateListener());

        // Each product block picks the alternate ID when Constants.IsKoreaLite() is true and
        // registers an INAPP CItem under that ID; six gem products are registered this way. With
        // the flag unchanged, a second call replaces the same six entries.
        String str30 = "com.solterio.baduk.tgem30";
        if( Constants.IsKoreaLite() ) {
            str30 = "com.dalvetra.lite.solterio.baduk.tgem30";
        }
        CItem item30 = new CItem(str30, BillingClient.ProductType.INAPP, "http://img.shop.example/images/mobile/itemImg/gem_30.png");
        PRODUCT_LIST.put(str30, item30);

        String str50 = "com.solterio.baduk.tgem50";
        if( Constants.IsKoreaLite() ) {
            str50 = "com.dalvetra.lite.solterio.baduk.tgem50";
        }
        CItem item50 = new CItem(str50, BillingClient.ProductType.INAPP, "http://img.shop.example/images/mobile/itemImg/gem_50.png");
        PRODUCT_LIST.put(str50, item50);

        String str100 = "com.solterio.baduk.tgem100";
        if( Constants.IsKoreaLite() ) {
            str100 = "com.dalvetra.lite.solterio.baduk.tgem100";
        }
        CItem item100 = new CItem(str100, BillingClient.ProductType.INAPP, "http://img.shop.example/images/mobile/itemImg/gem_100.png");
        PRODUCT_LIST.put(str100, item100);

        String str300 = "com.solterio.baduk.tgem300";
        if( Constants.IsKoreaLite() ) {
            str300 = "com.dalvetra.lite.solterio.baduk.tgem300";
        }
        CItem item300 = new CItem(str300, BillingClient.ProductType.INAPP, "http://img.shop.example/images/mobile/itemImg/gem_300.png");
        PRODUCT_LIST.put(str300, item300);

        String str500 = "com.solterio.baduk.tgem500";
        if( Constants.IsKoreaLite() ) {
            str500 = "com.dalvetra.lite.solterio.baduk.tgem500";
        }
        CItem item500 = new CItem(str500, BillingClient.ProductType.INAPP, "http://img.shop.example/images/mobile/itemImg/gem_500.png");
        PRODUCT_LIST.put(str500, item500);

        String str1000 = "com.solterio.baduk.tgem1000";
        if( Constants.IsKoreaLite() ) {
            str1000 = "com.dalvetra.lite.solterio.baduk.tgem1000";
        }
        CItem item1000 = new CItem(str1000, BillingClient.ProductType.INAPP, "http://img.shop.example/images/mobile/itemImg/gem_1000.png");
        PRODUCT_LIST.put(str1000, item1000);
    }

    /**
     * Returns the ID stored by OnBillingSetUserInfo, or the manager's initial empty string if none
     * was set.
     */
    public String GetUserID(){
        return mBillingManager.getUserID();
    }

    /*
    * method 결재창을 열기전에... 로그인한 유저 정보를 저장한다.
    * */
    public void OnBillingSetUserInfo(String userId, String userPw, String userOrgID){
        // Must be called before a purchase is verified, because createInputDataForUri sends the
        // stored user ID with the receipt.
        mBillingManager.setUserID(userId);
        mBillingManager.setUserPW(userPw);
        mBillingManager.setUserOrgID(userOrgID);
    }

    /*
     * method 구글스토어에서 구매 내역을 조회한다.
     * */
    public void OnBillingQueryPurchases(){
        // Purchases found by this query go through the same onPurchasesUpdated path as new
        // purchases, so owned but unconsumed gems are verified and consumed again.
        mBillingManager.queryPurchases();
    }

    /*
     * method 인앱결재 아이템을 구글스토어에서 가져오는 것임
     * */
    public void OnSetProductRowDataList(){
        // Refreshes the manager's product rows from the store; the refresh is skipped while a
        // non-empty list is less than five minutes old.
        mBillingManager.setProductRowDataList();
    }

    /*
     * method 서버에 영수증이 유효한지 검사하기 위해 웹요청을 한다.
     *
     * @param productId 결재 코드
     * @param purchaseToken 유니크 토큰
     * @param orderId 주문 아이디
     * */
    public void RequestWebInAppVerify(final String productId, final String purchaseToken, final String orderId){

        // 중복 요청시 막아준다.
        if (mOrderID.equals(orderId)) {
            // A second report of the order whose verification is still pending is ignored. For
            // example, order A arriving twice before its response enqueues work only once.
            return;
        }
        // Kept until OnNetworkResult clears it; a different order simply replaces it and is not
        // blocked.
        mOrderID = orderId;

        // token == purchase.getPurchaseToken()
        final Class<? extends ListenableWorker> workerClass = VerifyWorker.class;
        // The input data carries the package name, product ID, token and user ID for the
        // verification worker.
        OneTimeWorkRequest verifyRequest = new OneTimeWorkRequest.Builder(workerClass)
                .setInputData(createInputDataForUri(productId, purchaseToken))
                .build();

        // Unique work is named by the purchase token with KEEP, so while work for that token is
        // pending or running, this new chain is dropped. ConsumeWorker runs only after
        // VerifyWorker completes successfully.
        mWorkManager.beginUniqueWork(purchaseToken, ExistingWorkPolicy.KEEP, verifyRequest)
                .then(new OneTimeWorkRequest.Builder(ConsumeWorker.class).build())
                .enqueue();
        // progress 보여주기
        if (getBillingManager().getReceiver() != null) {
            // The receiver is the one stored by BillingManager.purchaseProduct. It is null if no
            // purchase flow was launched on this manager, for example when verifying purchases
            // found by a query.
            getBillingManager().getReceiver().ShowProgressDialog();
        }
    }

    private Data createInputDataForUri(String productId, String purchaseToken) {
        Data.Builder builder = new Data.Builder();
        builder.putString("packageName", Constants.PACKAGE_NAME);
        builder.putString("productId", productId);
        builder.putString("purchaseToken", purchaseToken);

        // Empty unless OnBillingSetUserInfo ran first.
        String userID = mBillingManager.getUserID();
        builder.putString("user_id", userID);

        return builder.build();
    }

    @Override
    public void onBillingManagerSetupFinished() {
        CUtils.LOGD(TAG, "onBillingManagerSetupFinished");
    }

    @Override
    public void onConsumeFinished(int result) {
        CUtils.LOGD(TAG, "onConsumeFinished:"+result);
        // The progress dialog is closed whatever the result, and DoRequestLimit below also runs on
        // failure. Only an OK result refreshes the gem count and shows the success popup.
        if (getBillingManager().getReceiver() != null) {
            getBillingManager().getReceiver().CloseProgressDialog();// 프로그레스 다이얼로그 닫기
        }
        if(result == BillingClient.BillingResponseCode.OK) {
            if (getBillingManager().getReceiver() != null) {
                getBillingManager().getReceiver().DoRequestGem();// 보석개수
                getBillingManager().getReceiver().ShowConsumeSuccess();// 결재 성공후 보석개수 업데이트 하고 팝업창을 띄운다.
            }
        }

        if (getBillingManager().getReceiver() != null) {
            getBillingManager().getReceiver().DoRequestLimit();// 1000보석 보유 제한 횟수
        }
    }

    @Override
    public void onPurchasesUpdated(Purchase purchase) {
        if( purchase != null ) {
            // Only the first product ID of the purchase is sent for verification.
            String productId = purchase.getProducts().get(0);
            String token = purchase.getPurchaseToken();
            String orderId = purchase.getOrderId();
            RequestWebInAppVerify(productId, token, orderId);
        }
    }

    /*
    * method 웹에서 응답이 온후의 처리를 작성하였습니다.
    * */
    @Override
    public void OnNetworkResult(String str, int task, String token) {
        switch(task){
            // 영수증 검증
            case 1:{
                try {
                    // Cleared before parsing so the same order can be requested again even if this
                    // response is malformed.
                    mOrderID = "";

                    JSONObject jResult = new JSONObject(str);
                    // A missing or non-integer Result throws JSONException, which is handled
                    // below.
                    int result = jResult.getInt("Result");

                    CUtils.LOGD(TAG, "OnNetworkResult : WEB_REQUEST_BILLING_VERIFY : str:" + str);
                    CUtils.LOGD(TAG, "OnNetworkResult : WEB_REQUEST_BILLING_VERIFY : purchaseToken:" + token);

                    // Codes 0 and 6 both consume the token, and consumeAsync skips a token it has
                    // already scheduled. Any other code only shows a toast and leaves the purchase
                    // unconsumed, so a later purchase query can report it again.
                    if( result == 0 ) {// OK
                        CUtils.LOGD(TAG, "OnNetworkResult : WEB_REQUEST_BILLING_VERIFY : Result:" + result);
                        mBillingManager.consumeAsync(token);
                    }else if( result == 6 ){
                        // 이미 db에 있는 영수증이면 다시 소모시킨다.
                        CUtils.LOGE(TAG, "OnNetworkResult : WEB_REQUEST_BILLING_VERIFY : Result:" + result);
                        mBillingManager.consumeAsync(token);
                    }
                    else{
                        CUtils.ShowToast(mAct.get().getString(com.dalvetra.commonlibrary.R.string.billingVerifyFailed));
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                    CUtils.LOGE(TAG, "JSONException:" + je.getMessage());
                    CUtils.LOGE(TAG, "JSONException str:" + str);
                    CUtils.ShowToast(je.getMessage());
                }
                finally {
                    // Runs after success, a rejected receipt or a parse error alike, so the
                    // dispatcher hears that this verification ended in every case.
                    mDispatcher.OnBillingEnd();
                }
            }
            break;// 영수증 검증
        }// switch(task){
    }

    /*
     * method
     *
     * @return 구글 인앱 빌링 서비스에 관련된 모든 것을 컨트롤하는 클래스 반환한다. 신경 써야할 부분은 아님.
     * */
    @Override
    public BillingManager getBillingManager() {
        // Null until Init has run.
        return mBillingManager;
    }
}
