/*
 * Resolves an error code from the monthly payment limit check to a localized message. It uses a
 * static code-to-resource table that is filled once when the class loads and only read after that.
 * Any code not in the table gives an empty string.
 */
package com.dalvetra.libbilling3.purchase.error;

import android.content.Context;

import com.dalvetra.libbilling3.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 월간 결제한도 확인 오류 메시지 처리.
 */
public class PaymentLimitErrorHandler {

    /**
     * Its code set differs from the other handlers' tables: "0010" is absent here and "1002" to
     * "1005" are present.
     */
    private static final Map<String, Integer> ERROR_CODE_MAP = new HashMap<>();

    static {
        ERROR_CODE_MAP.put("0001", R.string.error_monthly_payment_limit_ecode_0001);
        ERROR_CODE_MAP.put("0100", R.string.error_monthly_payment_limit_ecode_0100);
        ERROR_CODE_MAP.put("0101", R.string.error_monthly_payment_limit_ecode_0101);
        ERROR_CODE_MAP.put("1000", R.string.error_monthly_payment_limit_ecode_1000);
        ERROR_CODE_MAP.put("1001", R.string.error_monthly_payment_limit_ecode_1001);
        ERROR_CODE_MAP.put("1002", R.string.error_monthly_payment_limit_ecode_1002);
        ERROR_CODE_MAP.put("1003", R.string.error_monthly_payment_limit_ecode_1003);
        ERROR_CODE_MAP.put("1004", R.string.error_monthly_payment_limit_ecode_1004);
        ERROR_CODE_MAP.put("1005", R.string.error_monthly_payment_limit_ecode_1005);
        ERROR_CODE_MAP.put("1110", R.string.error_monthly_payment_limit_ecode_1110);
    }

    public static String getErrorMessage(Context context, String errorCode) {
        Integer resId = ERROR_CODE_MAP.get(errorCode);
        // For example, "1002" returns the text of error_monthly_payment_limit_ecode_1002, while
        // "0010" is not in this table and returns "".
        return resId != null ? context.getString(resId) : "";
    }
}
