/*
 * Checks, as the optional second step of the eligibility chain, whether the user in gnick meets
 * the grade given in glevel, by sending an HTTP GET to the membership endpoint. doWork validates
 * the input, builds the query URL, and treats an empty response, an incomplete response or any
 * exception as transient through retryOrFailWith. It then hands the parsed result to parseData,
 * which turns result=true into success and anything else into a permanent failure that carries the
 * ecode. It is chained with then() after PaymentLimitWorker, so WorkManager starts it only once
 * that worker has succeeded.
 */
package com.dalvetra.libbilling3.purchase.eligibility;

import static com.dalvetra.libbilling3.purchase.PurchaseConstants.ELIGIBILITY_WORKER_MAX_RETRY;
import static com.dalvetra.libbilling3.purchase.PurchaseConstants.KEY_GLEVEL;
import static com.dalvetra.libbilling3.purchase.PurchaseConstants.KEY_GNICK;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.dalvetra.commonlibrary.network.RequestHttpURLConnection;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.libbilling3.ApiEndpoints;
import com.dalvetra.libbilling3.R;
import com.dalvetra.libbilling3.purchase.BasePurchaseWorker;
import com.dalvetra.libbilling3.purchase.error.MembershipValidationErrorHandler;
import com.dalvetra.libbilling3.purchase.model.BaseResponse;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * 회원 등급 검증 워커
 * 
 * PaymentLimitWorker 다음에 실행되어 회원 등급을 확인합니다.
 * MEMBERSHIP 카테고리 상품 구매 시에만 추가 실행됩니다.
 * 
 * 회원 정보 조회:
 * - Request: {gnick, glevel}
 * - Response: {result, ecode}
 */
public class MembershipValidationWorker extends BasePurchaseWorker {

    private static final String TAG = "[WebSolterio] MembershipValidationWorker";

    public MembershipValidationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {

        final Context context = getApplicationContext();
        final String TITLE = context.getString(R.string.request_membership_validation);

        try {
            // Input Data에서 파라미터 추출
            Data data = getInputData();
            String gnick = data.getString(KEY_GNICK);
            // A missing glevel reads as 0 and is still sent to the server.
            int glevel = data.getInt(KEY_GLEVEL, 0);

            CUtils.LOGD(TAG, "doWork gnick=" + gnick + ", glevel=" + glevel);

            // A blank nick fails at once without retry, because a rerun would get the same input
            // data.
            if (gnick == null || gnick.trim().isEmpty()) {
                return failWith(
                        TITLE, context.getString(R.string.error_invalid_user_info)
                );
            }

            // 1. 회원 정보 조회 API 호출
            String url = ApiEndpoints.getMembershipInfoUrl()+"?gnick=" + URLEncoder.encode(gnick, "UTF-8") + "&glevel=" + glevel;
            RequestHttpURLConnection requestHttpURLConnection = new RequestHttpURLConnection();
            // A null or blank result from the request is handled just below as a transient
            // failure, not as a parse error.
            String response = requestHttpURLConnection.getRequest(url);
            CUtils.LOGD(TAG, "response=" + response);

            // 2. 응답 처리
            if (response == null || response.trim().isEmpty()) {
                // With ELIGIBILITY_WORKER_MAX_RETRY at 2, attempts 0 and 1 return retry and
                // attempt 2 fails with this message plus the retry-count suffix.
                return retryOrFailWith(
                        TITLE, context.getString(R.string.error_no_result), ELIGIBILITY_WORKER_MAX_RETRY
                );
            }

            // 응답이 정상 JSON인지 확인
            JSONObject responseJSON = new JSONObject(response);
            // Text that is not JSON at all throws in the constructor above and is handled by the
            // catch block; valid JSON missing either key is also treated as transient here.
            if (!responseJSON.has("result") || !responseJSON.has("ecode")) {
                return retryOrFailWith(
                        TITLE, context.getString(R.string.error_invalid_server_response), ELIGIBILITY_WORKER_MAX_RETRY
                );
            }

            // 3. 응답 데이터 파싱
            BaseResponse baseResponse = new BaseResponse();
            baseResponse.setSuccess(responseJSON.getBoolean("result"));
            // getString returns the text form even when ecode is a JSON number.
            baseResponse.setErrorCode(responseJSON.getString("ecode"));

            return parseData(baseResponse);

        } catch (Exception e) {
            // Every exception, whether from the network, URL encoding or JSON parsing, counts as
            // transient, and its message is appended to the error text shown after the retries run
            // out.
            CUtils.LOGE(TAG, "doWork exception: " + e.getMessage());
            return retryOrFailWith(
                    TITLE, context.getString(R.string.error_membership_validation_api_call_fail)
                            + ": " + e.getMessage(), ELIGIBILITY_WORKER_MAX_RETRY
            );
        }
    }

    private Result parseData(@NonNull BaseResponse response) {
        final Context context = getApplicationContext();
        // The failure title here comes from a different string resource than the title used in
        // doWork.
        final String TITLE = context.getString(R.string.error_membership_validation_title);

        // 4. 회원등급 검증 결과 판단
        if (response.isSuccess()) {
            // 검증 성공
            CUtils.LOGD(TAG, "\uba64\ubc84\uc2ed \uac80\uc99d \uc131\uacf5");
            return Result.success();
        } else {
            // 검증 실패
            String errorMessage;
            String error2 = context.getString(R.string.error_membership_validation_ecode) + response.getErrorCode();
            // The handler adds a per-code detail, and an empty detail is left out of the message.
            errorMessage = MembershipValidationErrorHandler.getErrorMessage(context, response.getErrorCode());
            if (!errorMessage.isEmpty()) {
                // For example, if the ecode is "E1" and the detail is D, the message becomes the
                // ecode label, then "E1", then "\r\n" and D.
                error2 += "\r\n" + errorMessage;
            }

            CUtils.LOGE(TAG, "\uba64\ubc84\uc2ed \uac80\uc99d \uc2e4\ud328: " + response.getErrorCode());

            // A negative answer from the server is final, so this uses failWith rather than a
            // retry.
            return failWith(TITLE, error2);
        }
    }
}
