/*
 * Consumes a purchase once a verification response allows it. The response text and purchase token
 * come from input data under key_verify_result and key_purchase_token, the same keys VerifyWorker
 * writes as output. Before that it posts a status notification and blocks for three seconds
 * through WorkerUtils. Only a Result field of 0 or 6 leads to consumeAsync and success. Any other
 * code, or any exception while reading or parsing the input, ends in failure with a logged message
 * and a toast.
 */
package com.dalvetra.libbilling.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.libbilling.CBilling;
import com.dalvetra.libbilling.R;

import java.util.Objects;

import org.json.JSONObject;

public class ConsumeWorker extends Worker {
    private static final String TAG = ConsumeWorker.class.getSimpleName();
    public ConsumeWorker(
        @NonNull Context context,
        @NonNull WorkerParameters params
    ) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context applicationContext = getApplicationContext();

        WorkerUtils.makeStatusNotification(applicationContext.getString(R.string.processing_token_consumption), applicationContext);

        WorkerUtils.sleep();
        try {
            String verifyResult = getInputData().getString("key_verify_result");
            String purchaseToken = getInputData().getString("key_purchase_token");

            // A missing key_verify_result makes requireNonNull throw here, and text that is not
            // valid JSON makes the constructor throw; the catch below turns either into failure.
            JSONObject jsonData = new JSONObject(Objects.requireNonNull(verifyResult));
            // getInt throws if Result is absent or not numeric, which also goes to the catch
            // block.
            int serverVerifyCode = jsonData.getInt("Result");

            CUtils.LOGD(TAG, "verifyResult:"+verifyResult);
            CUtils.LOGD(TAG, "purchaseToken:"+(purchaseToken != null ? "***" : "null"));
            CUtils.LOGD(TAG, "Result:"+serverVerifyCode);

            // For example, {"Result":6} consumes the token, while {"Result":1} reaches the else
            // branch and fails.
            if((serverVerifyCode == 0) || (serverVerifyCode == 6)) {
                // Success reflects only that consumeAsync returned without throwing.
                CBilling.shared().getBillingManager().consumeAsync(purchaseToken);
                return Result.success();
            } else {
                String errorMsg = "Consume:" + applicationContext.getString(com.dalvetra.commonlibrary.R.string.billingVerifyFailed);
                CUtils.LOGE(TAG +" "+errorMsg);
                WorkerUtils.showErrorMsg(applicationContext, errorMsg);
                return Result.failure();
            }
        } catch (Exception e){
            // If the exception carries no message, the text ends in "e:null".
            String errorMsg = "Consume exception:" + applicationContext.getString(com.dalvetra.commonlibrary.R.string.billingVerifyFailed)+" e:"+e.getMessage();
            CUtils.LOGE(TAG+" "+errorMsg);
            WorkerUtils.showErrorMsg(applicationContext, errorMsg);
            return Result.failure();
        }
    }
}
