/*
 * Sends a purchase to a remote verification endpoint and passes the raw reply on. It reads
 * packageName, productId, purchaseToken and user_id from input data and posts them as form fields
 * through RequestHttpURLConnection. Before the request it shows a status notification and blocks
 * for three seconds through WorkerUtils. Any non-null reply gives success, with the reply under
 * key_verify_result and the token under key_purchase_token, the keys ConsumeWorker reads. The
 * reply is not parsed here, so a rejection sent by the server still succeeds at this step. A null
 * reply or any exception gives failure, a logged message and a toast.
 */
package com.dalvetra.libbilling.workers;

import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.commonlibrary.utils.RequestHttpURLConnection;
import com.dalvetra.libbilling.R;

public class VerifyWorker extends Worker {
    private static final String TAG = VerifyWorker.class.getSimpleName();

    public VerifyWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context applicationContext = getApplicationContext();

        WorkerUtils.makeStatusNotification(applicationContext.getString(R.string.request_item_payement), applicationContext);

        WorkerUtils.sleep();
        try {
            // Get Input
            String packageName = getInputData().getString("packageName");
            // Keys that are absent from the input come back as null and are put into the form data
            // as null.
            String productId = getInputData().getString("productId");
            String purchaseToken = getInputData().getString("purchaseToken");
            String user_id = getInputData().getString("user_id");

            CUtils.LOGD(TAG, "doWork packageName: " + packageName);
            CUtils.LOGD(TAG, "doWork productId: " + productId);
            // The token is masked in the log, while the other three fields are logged as they are.
            CUtils.LOGD(TAG, "doWork purchaseToken: " + (purchaseToken != null ? "***" : "null"));
            CUtils.LOGD(TAG, "doWork user_id: " + user_id);

            ContentValues postData = new ContentValues();
            postData.put("packageName", packageName);
            postData.put("productId", productId);
            postData.put("purchaseToken", purchaseToken);
            postData.put("user_id", user_id);

            RequestHttpURLConnection requestHttpURLConnection = new RequestHttpURLConnection();
            CUtils.LOGD(TAG, "doWork url: https://util.billing-host.example/inapp/inappVerify_app.php");
            // The call runs synchronously on the worker's background thread, so doWork stays
            // blocked until the reply or an exception arrives.
            String result = requestHttpURLConnection.request("https://util.billing-host.example/inapp/inappVerify_app.php", postData); // API 호출
            CUtils.LOGD(TAG, "doWork result: " + result);

            // Only null counts as a failed request here; an empty string still produces success.
            if(result!=null) {
                // The token is forwarded alongside the reply so that the next worker can consume
                // it without the original input.
                Data output = new Data.Builder()
                    .putString("key_verify_result", result)
                    .putString("key_purchase_token", purchaseToken)
                .build();
                return Result.success(output); // Send the output data
            } else {
                String errorMsg = "Verify:" + applicationContext.getString(com.dalvetra.commonlibrary.R.string.billingVerifyFailed);
                CUtils.LOGE(TAG + " " + errorMsg);
                WorkerUtils.showErrorMsg(applicationContext, errorMsg);
                return Result.failure();
            }
        } catch (Exception e) {
            // Exceptions from the request, including network errors, end here with the same
            // failure path as a null reply.
            String errorMsg = "Verify exception:" + applicationContext.getString(com.dalvetra.commonlibrary.R.string.billingVerifyFailed)+" e:"+e.getMessage();
            CUtils.LOGE(TAG + " " + errorMsg);
            WorkerUtils.showErrorMsg(applicationContext, errorMsg);
            return Result.failure();
        }
    }
}
