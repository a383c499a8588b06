/*
 * Maps the ecode returned by server purchase verification to a localized message. The static
 * initializer fills the table once per class load, with codes grouped by their leading digits.
 * getErrorMessage is the only reader and resolves the resource id through the caller's Context.
 * ServerVerificationWorker checks its own GEM-specific case for "1110" before calling this, and
 * adds the result to its failure detail only when it is not empty.
 */
package com.dalvetra.libbilling3.purchase.error;

import android.content.Context;

import com.dalvetra.libbilling3.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 서버 검증 오류 메시지 처리
 */
public class ServerVerificationErrorHandler {

    /**
     * Written only in the static block, so after class initialization every access is a read.
     */
    private static final Map<String, Integer> ERROR_CODE_MAP = new HashMap<>();

    static {
        ERROR_CODE_MAP.put("0001", R.string.error_server_verification_ecode_0001);
        ERROR_CODE_MAP.put("0002", R.string.error_server_verification_ecode_0002);
        ERROR_CODE_MAP.put("0003", R.string.error_server_verification_ecode_0003);

        ERROR_CODE_MAP.put("0010", R.string.error_server_verification_ecode_0010);
        ERROR_CODE_MAP.put("0011", R.string.error_server_verification_ecode_0011);
        ERROR_CODE_MAP.put("0012", R.string.error_server_verification_ecode_0012);
        ERROR_CODE_MAP.put("0013", R.string.error_server_verification_ecode_0013);
        ERROR_CODE_MAP.put("0014", R.string.error_server_verification_ecode_0014);

        ERROR_CODE_MAP.put("0100", R.string.error_server_verification_ecode_0100);
        ERROR_CODE_MAP.put("0101", R.string.error_server_verification_ecode_0101);
        ERROR_CODE_MAP.put("0102", R.string.error_server_verification_ecode_0102);

        ERROR_CODE_MAP.put("1000", R.string.error_server_verification_ecode_1000);
        ERROR_CODE_MAP.put("1001", R.string.error_server_verification_ecode_1001);
        ERROR_CODE_MAP.put("1010", R.string.error_server_verification_ecode_1010);
        ERROR_CODE_MAP.put("1011", R.string.error_server_verification_ecode_1011);
        ERROR_CODE_MAP.put("1012", R.string.error_server_verification_ecode_1012);
        ERROR_CODE_MAP.put("1013", R.string.error_server_verification_ecode_1013);
        ERROR_CODE_MAP.put("1014", R.string.error_server_verification_ecode_1014);

        ERROR_CODE_MAP.put("1100", R.string.error_server_verification_ecode_1100);
        ERROR_CODE_MAP.put("1101", R.string.error_server_verification_ecode_1101);
        ERROR_CODE_MAP.put("1110", R.string.error_server_verification_ecode_1110);
    }

    /**
     * ecode로 에러 메시지를 가져옵니다.
     *
     * @param context 컨텍스트
     * @param errorCode ecode (예: "1000", "1001", "1101" 등)
     * @return 에러 메시지, 없으면 빈 문자열
     */
    public static String getErrorMessage(Context context, String errorCode) {
        // No null key is ever stored, so a null errorCode also returns null here and ends in the
        // empty-string branch.
        Integer resId = ERROR_CODE_MAP.get(errorCode);
        // The empty string means there is no specific text; ServerVerificationWorker checks
        // isEmpty() and then shows only the code.
        return resId != null ? context.getString(resId) : "";
    }
}
