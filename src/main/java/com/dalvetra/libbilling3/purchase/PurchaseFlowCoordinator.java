package com.dalvetra.libbilling3.purchase;

import static com.dalvetra.libbilling3.purchase.PurchaseConstants.*;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkManager;

import com.dalvetra.commonlibrary.constants.Constants;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.libbilling3.playbilling.ProductConfig;
import com.dalvetra.libbilling3.purchase.eligibility.MembershipValidationWorker;
import com.dalvetra.libbilling3.purchase.eligibility.PaymentLimitWorker;
import com.dalvetra.libbilling3.purchase.verification.PurchaseConsumptionWorker;
import com.dalvetra.libbilling3.purchase.verification.ServerVerificationWorker;

import java.util.HashSet;
import java.util.Set;

/**
 * 인앱결제 플로우 코디네이터
 * 
 * 각 작업의 순차적 실행을 관리합니다.
 * 
 * 처리 플로우:
 * 결제 대상 확인 (결제한도, 필요시 회원등급) → 구매 검증 → 소모성 처리
 */
public class PurchaseFlowCoordinator {
    
    private static final String TAG = "[WebSolterio] PurchaseFlowCoordinator";
    
    /**
     * Order IDs whose verification chain was started in this process. An ID blocks repeated starts
     * until onOrderProcessingCompleted or cleanup removes it. The set lives only in memory, so it
     * starts empty after a process restart.
     */
    private final Set<String> processingOrderIds = new HashSet<>();
    
    // === Singleton Pattern ===
    private static final PurchaseFlowCoordinator instance = new PurchaseFlowCoordinator();
    
    /**
     * The single instance is created eagerly when the class loads.
     */
    private PurchaseFlowCoordinator() {}
    
    public static PurchaseFlowCoordinator getInstance() {
        return instance;
    }
    
    /**
     * 결제 대상 확인 체인 실행
     * 
     * @param activity 컨텍스트
     * @param lifecycleOwner 생명주기 소유자
     * @param price 결제 금액
     * @param category 상품 카테고리 (MEMBERSHIP인 경우 회원등급 검증 추가 실행)
     */
    public void startEligibilityCheck(@NonNull Activity activity,
                                      @NonNull LifecycleOwner lifecycleOwner,
                                      long price,
                                      ProductConfig.ProductCategory category) {
        WorkManager workManager = WorkManager.getInstance(activity);
        // If the nick or password from preferences is missing or blank, PaymentLimitWorker fails
        // without calling the server.
        String gnick = CUtils.GetPrefString("SOLTERIO_NICK");
        String gpwd = CUtils.GetPrefString("SOLTERIO_PW2");
        
        CUtils.LOGD(TAG, "startEligibilityCheck category=" + category + ", price=" + price);
        // 결제한도 확인
        OneTimeWorkRequest paymentLimitWork = new OneTimeWorkRequest.Builder(PaymentLimitWorker.class)
                .setInputData(new Data.Builder()
                        .putString(KEY_GNICK, gnick)
                        .putString(KEY_GPWD, gpwd)
                        .putLong(KEY_PRICE, price)
                        .build())
                .addTag(PAYMENT_LIMIT_WORKER)
                .build();

        // With KEEP, a call made while an earlier eligibility chain is still pending or running is
        // dropped, including its price and category.
        WorkContinuation continuation = workManager
                .beginUniqueWork(PURCHASE_ELIGIBILITY_WORK, ExistingWorkPolicy.KEEP, paymentLimitWork);

        // MEMBERSHIP 카테고리는 회원등급 검증 추가 단계 실행
        if (category == ProductConfig.ProductCategory.MEMBERSHIP) {
            OneTimeWorkRequest membershipWork = new OneTimeWorkRequest.Builder(MembershipValidationWorker.class)
                    .setInputData(new Data.Builder()
                            .putString(KEY_GNICK, gnick)
                            .putInt(KEY_GLEVEL, MEMBERSHIP_GLEVEL)
                            .build())
                    .addTag(MEMBERSHIP_VALIDATION_WORKER)
                    .build();
            // The membership step runs only after the payment limit step succeeds. A failure there
            // fails the rest of the chain.
            continuation = continuation.then(membershipWork);
        }

        // The work runs in the background, so this method returns before any result is known.
        continuation.enqueue();
    }
    
    /**
     * 구매 검증 + 소모성 체인 실행 (구매 완료 시)
     * 
     * 구매 검증 → 소모성 처리를 순차 실행
     * 
     * @param activity 컨텍스트
     * @param lifecycleOwner 생명주기 소유자
     * @param productId 상품 ID
     * @param purchaseToken 구매 토큰
     * @param orderId 주문 ID
     * @param productCategory 상품 카테고리 (key_product_category)
     */
    public void startPurchaseVerification(@NonNull Activity activity,
                                         @NonNull LifecycleOwner lifecycleOwner,
                                         @NonNull String productId,
                                         @NonNull String purchaseToken,
                                         @NonNull String orderId,
                                         String productCategory) {
        // 중복 처리 방지
        if (processingOrderIds.contains(orderId)) {
            CUtils.LOGD(TAG, "startPurchaseVerification: already processing orderId=" + orderId);
            return;
        }

        // From here on, further calls for the same order return early, whatever the outcome of
        // this chain.
        processingOrderIds.add(orderId);

        CUtils.LOGD(TAG, "startPurchaseVerification: productId=" + productId +
                    ", orderId=" + orderId + ", category=" + productCategory);

        String encryptedNick = CUtils.GetPrefString("SOLTERIO_ENC_NICK");
        
        // 1단계: 서버 검증
        OneTimeWorkRequest verifyWork = new OneTimeWorkRequest.Builder(ServerVerificationWorker.class)
                .setInputData(new Data.Builder()
                        .putString(KEY_PACKAGE_NAME, Constants.PACKAGE_NAME)
                        .putString(KEY_PRODUCT_ID, productId)
                        .putString(KEY_RAW_PURCHASE_TOKEN, purchaseToken)
                        .putString(KEY_ORDER_ID, orderId)
                        .putString(KEY_SNICK, encryptedNick)
                        .putString(KEY_PRODUCT_CATEGORY, productCategory)
                        .build())
                .build();
        
        // 2단계: 소모성 처리
        OneTimeWorkRequest consumeWork = new OneTimeWorkRequest.Builder(PurchaseConsumptionWorker.class)
                .build();
        
        // The consumption request has no input of its own. WorkManager passes verifyWork's output
        // Data to it, and it runs only if verification succeeds. The unique name is keyed by
        // purchase token, so with KEEP a second chain for the same token is ignored while the
        // first is unfinished.
        WorkManager.getInstance(activity)
                .beginUniqueWork(IN_APP_PURCHASE_WORK_PREFIX + purchaseToken, ExistingWorkPolicy.KEEP, verifyWork)
                .then(consumeWork)
                .enqueue();
    }
    
    /**
     * 처리 완료 후 정리
     * 
     * @param orderId 완료된 주문 ID
     */
    public void onOrderProcessingCompleted(String orderId) {
        // Must be called when an order is finished. Otherwise the same orderId can never start
        // verification again in this process.
        processingOrderIds.remove(orderId);
        CUtils.LOGD(TAG, "onOrderProcessingCompleted: " + orderId);
    }
    
    /**
     * 특정 주문이 처리 중인지 확인
     * 
     * @param orderId 확인할 주문 ID
     * @return 처리 중 여부
     */
    public boolean isProcessingOrder(String orderId) {
        return processingOrderIds.contains(orderId);
    }
    
    /**
     * 진행 중인 작업 취소
     * 
     * @param activity 컨텍스트
     */
    public void cleanup(@NonNull Activity activity) {
        WorkManager workManager = WorkManager.getInstance(activity);

        for (String orderId : processingOrderIds) {
            workManager.cancelUniqueWork(IN_APP_PURCHASE_WORK_PREFIX + orderId);
        }

        // Clearing the set lets every tracked order be started again later.
        processingOrderIds.clear();
    }
}
