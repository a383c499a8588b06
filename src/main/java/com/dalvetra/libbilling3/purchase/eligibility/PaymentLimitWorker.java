/*
 * Checks, as the first step of the eligibility chain, whether buying at the given price would keep
 * the user within the monthly order limit that the server reports. doWork validates the nick,
 * password and price and queries the limit endpoint; an empty response, an incomplete response or
 * an exception goes through retryOrFailWith. parseData compares the price plus the month's total
 * with the limit. When the server reports an error, parseData builds a message from the error
 * code, a handler-provided detail and, if orderflag is false, the remaining-limit summary from
 * buildExceededMessage. A failure here fails the whole continuation, so MembershipValidationWorker
 * is not run.
 */
package com.dalvetra.libbilling3.purchase.eligibility;

import static com.dalvetra.libbilling3.purchase.PurchaseConstants.ELIGIBILITY_WORKER_MAX_RETRY;
import static com.dalvetra.libbilling3.purchase.PurchaseConstants.KEY_GNICK;
import static com.dalvetra.libbilling3.purchase.PurchaseConstants.KEY_GPWD;
import static com.dalvetra.libbilling3.purchase.PurchaseConstants.KEY_PRICE;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.dalvetra.commonlibrary.network.RequestHttpURLConnection;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.libbilling3.ApiEndpoints;
import com.dalvetra.libbilling3.R;
import com.dalvetra.libbilling3.purchase.BasePurchaseWorker;
import com.dalvetra.libbilling3.purchase.error.PaymentLimitErrorHandler;
import com.dalvetra.libbilling3.purchase.model.PaymentLimitResponse;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * 월 결제한도 확인 워커
 * 
 * 결제 대상 확인 체인의 첫 번째 작업입니다.
 * 월별 결제한도를 초과하지 않는지 확인합니다.
 * 
 * 결제한도 확인:
 * - Request: {gnick, gpwd}
 * - Response: {result, ecode, orderflag, monthorderlimitvat, monthordertotalvat}
 */
public class PaymentLimitWorker extends BasePurchaseWorker {

    private static final String TAG = "[WebSolterio] PaymentLimitWorker";

    public PaymentLimitWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        final Context context = getApplicationContext();
        final String TITLE = context.getString(R.string.request_monthly_payment_limit);

        try {
            // Input Data에서 파라미터 추출
            Data data = getInputData();
            String gnick = data.getString(KEY_GNICK);
            String gpwd = data.getString(KEY_GPWD);
            // A missing price reads as 0, which the price check below rejects.
            long price = data.getLong(KEY_PRICE, 0);

            CUtils.LOGD(TAG, "doWork gnick=" + gnick + ", price=" + price);

            // Missing or blank credentials fail permanently, because a retry would rerun with the
            // same input data.
            if (gnick == null || gnick.trim().isEmpty() || gpwd == null || gpwd.trim().isEmpty()) {
                return failWith(
                        TITLE, context.getString(R.string.error_invalid_user_info)
                );
            }

            // Rejects both zero or negative amounts and a missing KEY_PRICE.
            if (price <= 0) {
                return failWith(
                        TITLE, context.getString(R.string.error_invalid_price)
                );
            }

            // 1. 월 결제한도 확인 API 호출
            String url = ApiEndpoints.getMonthlyPaymentLimitUrl()+"?gnick=" + URLEncoder.encode(gnick, "UTF-8")
                    + "&gpwd=" + URLEncoder.encode(gpwd, "UTF-8");
            // Both nick and password were URL-encoded into the query string above, so characters
            // such as & or = in them do not split the parameters.
            RequestHttpURLConnection requestHttpURLConnection = new RequestHttpURLConnection();
            String response = requestHttpURLConnection.request(url, null);
            CUtils.LOGD(TAG, "response=" + response);

            // 2. 응답 처리
            if (response == null || response.trim().isEmpty()) {
                return retryOrFailWith(
                        TITLE, context.getString(R.string.error_no_result), ELIGIBILITY_WORKER_MAX_RETRY
                );
            }

            // 응답이 정상 JSON인지 확인
            JSONObject responseJson = new JSONObject(response);
            // Only result and ecode are required; the three limit fields are read only if present,
            // and otherwise the model's own values are used.
            if (!responseJson.has("result") || !responseJson.has("ecode")) {
                return retryOrFailWith(
                        TITLE, context.getString(R.string.error_invalid_server_response), ELIGIBILITY_WORKER_MAX_RETRY
                );
            }
            // 3. 응답 데이터 파싱
            PaymentLimitResponse paymentLimitResponse = new PaymentLimitResponse();
            paymentLimitResponse.setSuccess(responseJson.getBoolean("result"));
            paymentLimitResponse.setErrorCode(responseJson.getString("ecode"));
            if (responseJson.has("orderflag")) {
                paymentLimitResponse.setOrderFlag(responseJson.getBoolean("orderflag"));
            }
            if (responseJson.has("monthorderlimitvat")) {
                paymentLimitResponse.setMonthOrderLimitVat(responseJson.getLong("monthorderlimitvat"));
            }
            if (responseJson.has("monthordertotalvat")) {
                paymentLimitResponse.setMonthOrderTotalVat(responseJson.getLong("monthordertotalvat"));
            }

            // The requested price is passed along because the limit decision in parseData depends
            // on it.
            return parseData(paymentLimitResponse, price);

        } catch (Exception e) {
            CUtils.LOGE(TAG, "doWork exception: " + e.getMessage());
            // Every exception is treated as transient and retried up to
            // ELIGIBILITY_WORKER_MAX_RETRY before the work fails with this message.
            return retryOrFailWith(
                    TITLE, context.getString(R.string.error_monthly_payment_limit_api_call_fail)
                            + ": " + e.getMessage(), ELIGIBILITY_WORKER_MAX_RETRY
            );
        }
    }

    /**
     * The failure title here is the API-call-failure string, not the title used in doWork.
     */
    private Result parseData (@NonNull PaymentLimitResponse response, long price) {
        final Context context = getApplicationContext();
        final String TITLE = context.getString(R.string.error_monthly_payment_limit_api_call_fail);

        // 4. 결제한도 검증 결과 판단
        if (response.isSuccess()) {
            // API 성공
            // 구매 전 결제한도 내인지 확인
            if (price + response.getMonthOrderTotalVat() <= response.getMonthOrderLimitVat()) {
                // 결제한도 이내 - 즉시 성공 반환
                CUtils.LOGD(TAG, "\uacb0\uc81c \ud55c\ub3c4 \uc774\ub0b4");
                // Success requires price plus the month's total to be at most the limit. For
                // example, with a limit of 500000 and a total of 450000, a price of 50000 reaches
                // exactly 500000 and passes, while 50001 fails with the exceeded message.
                return Result.success();
            } else {
                // 결제한도 초과 예상
                return failWith(TITLE, buildExceededMessage(response));
            }
        } else {
            // API 실패 - 에러 메시지 생성
            StringBuilder errorMessage = new StringBuilder();

            // 에러 코드 메시지
            errorMessage.append(context.getString(R.string.error_monthly_payment_limit_ecode));
            // The error code is appended directly after its label, with no separator.
            errorMessage.append(response.getErrorCode());

            // 에러 코드별 상세 메시지
            String ecodeDetail = PaymentLimitErrorHandler.getErrorMessage(
                    context, response.getErrorCode()
            );
            // The handler's detail follows after a single space and is skipped when empty.
            if (!ecodeDetail.isEmpty()) {
                errorMessage.append(" ");
                errorMessage.append(ecodeDetail);
            }

            // orderflag가 false인 경우 결제한도 정보 추가
            if (!response.getOrderFlag()) {
                // Even when result is false, a false orderflag adds the limit summary on a new
                // line.
                errorMessage.append("\r\n");
                errorMessage.append(buildExceededMessage(response));
            }

            // Errors reported by the server always end in a permanent failure, never a retry.
            return failWith(TITLE, errorMessage.toString());
        }

    }

    /**
     * 결제한도 초과 메시지 생성
     */
    private String buildExceededMessage(@NonNull PaymentLimitResponse response) {
        Context context = getApplicationContext();
        // The remaining amount is the limit minus the total; for example, 500000 − 450000 = 50000.
        // If the total is over the limit, this value is negative and is shown as negative.
        long available = response.getMonthOrderLimitVat() - response.getMonthOrderTotalVat();

        // Builds a headline and then three lines joined by "\r\n": the month's total, the limit
        // and the remaining amount. Each amount is passed through MakeCommaString and followed by
        // the won string.
        return context.getString(R.string.error_monthly_payment_limit_msg1) + "\r\n"
                + context.getString(R.string.error_monthly_payment_limit_msg2)
                + CUtils.MakeCommaString(String.valueOf(response.getMonthOrderTotalVat()))
                + context.getString(R.string.won) + "\r\n"
                + context.getString(R.string.error_monthly_payment_limit_msg3)
                + CUtils.MakeCommaString(String.valueOf(response.getMonthOrderLimitVat()))
                + context.getString(R.string.won) + "\r\n"
                + context.getString(R.string.error_monthly_payment_limit_msg4)
                + CUtils.MakeCommaString(String.valueOf(available))
                + context.getString(R.string.won);
    }
}
