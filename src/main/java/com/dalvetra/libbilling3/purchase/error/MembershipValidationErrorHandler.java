/*
 * Turns a membership validation error code from the server into a localized message. A static
 * table, built once when the class loads, maps each four-character code string to a string
 * resource. getErrorMessage looks the code up and resolves the resource through the Context it is
 * given. Codes missing from the table give an empty string, not a message.
 */
package com.dalvetra.libbilling3.purchase.error;

import android.content.Context;

import com.dalvetra.libbilling3.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 멤버십(정기결제/구독) 서버 검증 오류 메시지 처리.
 */
public class MembershipValidationErrorHandler {

    /**
     * Keys match only as exact strings, so "1" or " 0001" will not find the "0001" entry.
     */
    private static final Map<String, Integer> ERROR_CODE_MAP = new HashMap<>();

    static {
        ERROR_CODE_MAP.put("0001", R.string.error_membership_validation_ecode_0001);
        ERROR_CODE_MAP.put("0010", R.string.error_membership_validation_ecode_0010);
        ERROR_CODE_MAP.put("0100", R.string.error_membership_validation_ecode_0100);
        ERROR_CODE_MAP.put("0101", R.string.error_membership_validation_ecode_0101);
        ERROR_CODE_MAP.put("1000", R.string.error_membership_validation_ecode_1000);
        ERROR_CODE_MAP.put("1001", R.string.error_membership_validation_ecode_1001);
        ERROR_CODE_MAP.put("1010", R.string.error_membership_validation_ecode_1010);
        ERROR_CODE_MAP.put("1100", R.string.error_membership_validation_ecode_1100);
        ERROR_CODE_MAP.put("1110", R.string.error_membership_validation_ecode_1110);
    }

    public static String getErrorMessage(Context context, String errorCode) {
        Integer resId = ERROR_CODE_MAP.get(errorCode);
        // An unknown or null code gives "" rather than null, so callers can test with isEmpty()
        // and need no null check.
        return resId != null ? context.getString(resId) : "";
    }
}
