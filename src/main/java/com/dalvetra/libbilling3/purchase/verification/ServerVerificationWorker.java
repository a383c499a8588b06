/*
 * Verifies a purchase token with the billing server. It checks the input keys, then sends
 * packageName, productId, purchaseToken and snick as query parameters in a GET request. It parses
 * result, ecode and an optional gem from the JSON reply. A reply with ecode "1001", or with result
 * true, becomes Result.success, whose Data is keyed for PurchaseConsumptionWorker and carries 6 or
 * 0 as the verify result. Other replies build a message from the ecode and fail. Empty or
 * malformed replies and exceptions go through retryOrVerificationFail, and listeners are told when
 * verification starts and whether it succeeded or failed.
 */
package com.dalvetra.libbilling3.purchase.verification;

import android.content.Context;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.dalvetra.commonlibrary.network.RequestHttpURLConnection;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.libbilling3.R;
import com.dalvetra.libbilling3.purchase.BasePurchaseWorker;
import com.dalvetra.libbilling3.purchase.PurchaseEventListener;
import com.dalvetra.libbilling3.purchase.error.ServerVerificationErrorHandler;
import com.dalvetra.libbilling3.purchase.model.ServerVerificationResponse;

import org.json.JSONObject;

/**
 * 서버 검증 워커. 구매 토큰을 서버에 전달해 검증한 결과를 Result.success(Data)로 전달합니다.
 * Data: key_purchase_token, order_id, key_verify_result(0=성공, 6=중복), key_gem.
 * 반환값을 PurchaseConsumptionWorker에 넘겨 소비 처리하는 체인에서 사용됩니다.
 */
public class ServerVerificationWorker extends BasePurchaseWorker {
    private static final String TAG = "[WebClient] " + ServerVerificationWorker.class.getSimpleName();

    public ServerVerificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // Listeners are told verification has started before any input is read, so they hear it
        // even when the input check then fails.
        notifyListener(PurchaseEventListener::onServerVerificationStarted);

        try {
            String packageName = getInputData().getString("packageName");
            String productId = getInputData().getString("productId");
            String purchaseToken = getInputData().getString("purchaseToken");
            String snick = getInputData().getString("snick");
            String orderId = getInputData().getString("order_id");
            String productCategory = getInputData().getString("key_product_category");
            // The category is optional; a null value becomes "" so it falls through to the generic
            // message lookup.
            if (productCategory == null) productCategory = "";

            CUtils.LOGD(TAG, "doWork packageName=" + packageName + ", productId=" + productId + ", orderId=" + orderId);

            // Blank or whitespace-only values count as missing. order_id is not checked and is
            // forwarded as it is, even if null.
            if (packageName == null || packageName.trim().isEmpty() ||
                    productId == null || productId.trim().isEmpty() ||
                    purchaseToken == null || purchaseToken.trim().isEmpty() ||
                    snick == null || snick.trim().isEmpty()) {
                String validationErrorDetail = context.getString(R.string.server_verification_invalid_input_data_for_verification);
                // Bad input goes straight to verificationFail, not through the retry path.
                return verificationFail(context.getString(R.string.server_verification_error_title), validationErrorDetail);
            }

            String serverUrl = "https://api.billing-host.example/client/mobile/pay/createAndroid.php"
                    + "?packageName=" + packageName
                    + "&productId=" + productId
                    + "&purchaseToken=" + purchaseToken
                    + "&snick=" + snick;
            CUtils.LOGD(TAG, "url=" + serverUrl);

            RequestHttpURLConnection requestHttpURLConnection = new RequestHttpURLConnection();
            String responseStr = RequestHttpURLConnection.getRequest(serverUrl);
            CUtils.LOGD(TAG, "response=" + responseStr);

            // A null or blank body is treated as a failed request, not a parse error.
            if (responseStr == null || responseStr.trim().isEmpty()) {
                return retryOrVerificationFail(context.getString(R.string.error_server_payment_verification_failed));
            }

            JSONObject object = new JSONObject(responseStr);
            // Both result and ecode are required; gem is optional and defaults to 0 through optInt
            // below.
            if (!object.has("result") || !object.has("ecode")) {
                return retryOrVerificationFail(context.getString(R.string.error_invalid_server_response));
            }

            // getBoolean throws JSONException when result is not a boolean or a "true"/"false"
            // string, and that lands in the catch block below.
            boolean result = object.getBoolean("result");
            String ecode = object.getString("ecode");

            ServerVerificationResponse baseResponse = new ServerVerificationResponse();
            baseResponse.setSuccess(result);
            baseResponse.setErrorCode(ecode);
            baseResponse.setGem(object.optInt("gem", 0));

            // 중복 주문(1001)은 소비 처리하도록 성공으로 취급
            if ("1001".equals(baseResponse.getErrorCode())) {
                // For example, {"result":false,"ecode":"1001"} becomes a success with verify
                // result 6, so the purchase is still consumed.
                baseResponse.setSuccess(true);
                baseResponse.setVerificationResult(6);  // 중복 주문 → 소비 처리
            } else if (baseResponse.isSuccess()) {
                // result true with any other ecode gives 0. A false result with an ecode other
                // than "1001" leaves success false, so parseData takes its failure branch.
                baseResponse.setVerificationResult(0);
            }

            // Token and order id come from this worker's input, not from the server reply.
            baseResponse.setPurchaseToken(purchaseToken);
            baseResponse.setOrderId(orderId);

            return parseData(baseResponse, productCategory);

        } catch (Exception e) {
            CUtils.LOGE(TAG, "doWork exception: " + e.getMessage());
            // Covers JSON parse errors as well as any runtime failure above; the exception message
            // is added to the detail.
            return retryOrVerificationFail(context.getString(R.string.error_server_payment_verification_failed) + " Exception: " + e.getMessage());
        }
    }

    private Result parseData(ServerVerificationResponse baseResponse, String productCategory) {
        Context context = getApplicationContext();
        String title = context.getString(R.string.server_verification_error_title);

        // Only the success branch produces output Data; the failure branch returns through
        // verificationFail.
        if (baseResponse.isSuccess()) {
            CUtils.LOGD(TAG, "서버 검증 성공, gem=" + baseResponse.getGem());
            notifyListener(PurchaseEventListener::onServerVerificationSuccess);

            // Result.success(Data)로 넘겨서 PurchaseConsumptionWorker로 전달
            Data outputData = new Data.Builder()
                    .putString("key_purchase_token", baseResponse.getPurchaseToken())
                    .putString("order_id", baseResponse.getOrderId())
                    .putInt("key_verify_result", baseResponse.getVerificationResult())
                    .putInt("key_gem", baseResponse.getGem())
                    .build();

            // These keys must match the ones PurchaseConsumptionWorker reads: key_purchase_token,
            // order_id, key_verify_result and key_gem.
            return Result.success(outputData);
        } else {
            StringBuilder sb = new StringBuilder();
            // For example, ecode "1101" gives the prefix text, then "1101", a space and its mapped
            // message. An unmapped code gives only the prefix and the code.
            sb.append(context.getString(R.string.error_server_verification_ecode));
            sb.append(baseResponse.getErrorCode());
            String serverMessage = getErrorMessage(context, baseResponse.getErrorCode(), productCategory);
            if (!serverMessage.isEmpty()) {
                sb.append(" ");
                sb.append(serverMessage);
            }
            String detail = sb.toString();
            CUtils.LOGE(TAG, "서버 검증 실패: " + baseResponse.getErrorCode());
            return verificationFail(title, detail);
        }
    }

    /** ecode에 맞는 오류 메시지를 반환합니다. GEM 상품의 1110은 전용 문구를 사용합니다. */
    private String getErrorMessage(Context context, String errorCode, String productCategory) {
        // For a GEM product, "1110" uses its own text. Any other category, or any other code, goes
        // to the shared table, which has its own "1110" entry.
        if ("GEM".equals(productCategory) && "1110".equals(errorCode)) {
            return context.getString(R.string.error_server_verification_ecode_1110_gem);
        }
        return ServerVerificationErrorHandler.getErrorMessage(context, errorCode);
    }

    private Result retryOrVerificationFail(String baseMessage) {
        Context context = getApplicationContext();
        String title = context.getString(R.string.server_verification_error_title);
        int runAttemptCount = getRunAttemptCount();
        if (runAttemptCount < 0) {
            CUtils.LOGD(TAG, "retry attempt=" + (runAttemptCount + 1));
            return Result.retry();
        }
        String errorDetail = baseMessage + context.getString(R.string.error_retry_fail_count, 0);
        return verificationFail(title, errorDetail);
    }

    private Result verificationFail(String title, String errorDetail) {
        // Listeners and failWith get the same title and detail.
        notifyListener(listener -> listener.onServerVerificationFailed(title, errorDetail));
        return failWith(title, errorDetail);
    }
}
