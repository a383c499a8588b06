/*
 * Consumes a purchase after the server has verified it. It reads keys that match what
 * ServerVerificationWorker writes. When the result is 0 or 6, it stores the gem value on the
 * Billing3 singleton and asks the billing facade to consume the purchase token. Any other result
 * fails at once. A missing facade or an exception is retried until the run attempt count reaches
 * 2, and then fails. Each failure notifies listeners before it returns through failWith, and the
 * finally block reports the order as completed whenever an order id was read.
 */
package com.dalvetra.libbilling3.purchase.verification;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.libbilling3.Billing3;
import com.dalvetra.libbilling3.R;
import com.dalvetra.libbilling3.purchase.BasePurchaseWorker;

/**
 * 서버 검증 결과를 받아 구매를 소비 처리합니다.
 * verifyResult: 0=성공, 6=중복 주문. 그 외는 실패 처리.
 */
public class PurchaseConsumptionWorker extends BasePurchaseWorker {
    private static final String TAG = "[WebClient] " + PurchaseConsumptionWorker.class.getSimpleName();

    /** 서버 검증 결과: 성공 */
    public static final int RESULT_SUCCESS = 0;
    /** 서버 검증 결과: 중복 주문 */
    public static final int RESULT_DUPLICATE_ORDER = 6;

    public PurchaseConsumptionWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // Declared outside the try so the finally block can see it. It stays null if reading the
        // input throws first, and then no completion callback is sent.
        String orderIdForCleanup = null;
        try {
            // The default of -1 means a missing key counts as neither success nor duplicate, so it
            // fails with no retry.
            int verifyResult = getInputData().getInt("key_verify_result", -1);
            String purchaseToken = getInputData().getString("key_purchase_token");
            orderIdForCleanup = getInputData().getString("order_id");
            int gem = getInputData().getInt("key_gem", 0);
            CUtils.LOGD(TAG, "verifyResult=" + verifyResult + ", orderId=" + orderIdForCleanup + ", gem=" + gem);

            // For example, a verifyResult of 3 is put into the message and goes straight to
            // consumptionFail, without the retry path.
            if (verifyResult != RESULT_SUCCESS && verifyResult != RESULT_DUPLICATE_ORDER) {
                String errorMessage = context.getString(R.string.error_server_verification_failed_with_result, verifyResult);
                CUtils.LOGE(TAG, errorMessage);
                return consumptionFail(errorMessage);
            }
            // A duplicate order only adds a log line; after that it is consumed exactly like a
            // success.
            if (verifyResult == RESULT_DUPLICATE_ORDER) {
                CUtils.LOGD(TAG, "중복 주문 감지 — 소비 진행");
            }

            Billing3 facade = Billing3.getInstance();
            // A missing facade is treated as possibly temporary, so this goes through the retry
            // path, not an immediate failure.
            if (facade.getBillingFacade() == null) {
                return retryOrConsumptionFail("BillingFacade not available");
            }

            // The gem value is stored on the singleton before the consume request is made.
            facade.setPendingGemBalance(gem);
            CUtils.LOGD(TAG, "pendingGemBalance 설정 gem=" + gem + ", consumeAsync 호출");
            // Result.success() follows as soon as this call returns without throwing.
            facade.getBillingFacade().consumeAsync(purchaseToken);

            CUtils.LOGD(TAG, "소비 처리 완료");
            return Result.success();

        } catch (Exception e) {
            String errorMessage = context.getString(R.string.error_server_payment_verification_failed)
                    + context.getString(R.string.error_exception_format, e.getMessage());
            CUtils.LOGE(TAG, errorMessage);
            // Any exception from reading input, the facade or the consume call goes through the
            // retry path.
            return retryOrConsumptionFail(errorMessage);
        } finally {
            // Runs on every exit, including retry. So each retried run calls
            // onOrderProcessingCompleted again with the same order id.
            if (orderIdForCleanup != null) {
                Billing3.getInstance().onOrderProcessingCompleted(orderIdForCleanup);
            }
        }
    }

    private Result retryOrConsumptionFail(String baseMessage) {
        // WorkManager's run attempt count is 0 on the first run. Runs with count 0 and 1 are
        // retried, and the third run (count 2) fails, with 2 also put into the message.
        int runAttemptCount = getRunAttemptCount();
        if (runAttemptCount < 2) {
            CUtils.LOGD(TAG, "retry attempt=" + (runAttemptCount + 1));
            return Result.retry();
        }
        Context context = getApplicationContext();
        String errorMessage = baseMessage + context.getString(R.string.error_retry_fail_count, 2);
        return consumptionFail(errorMessage);
    }

    private Result consumptionFail(String errorMessage) {
        Context context = getApplicationContext();
        String title = context.getString(R.string.payment_processing_title);
        // Listeners get the generic verification-failed text; the detailed errorMessage goes only
        // to failWith.
        notifyListener(listener -> listener.onPurchaseConsumptionFailed(title,
                context.getString(R.string.error_server_payment_verification_failed)));
        return failWith(title, errorMessage);
    }
}
