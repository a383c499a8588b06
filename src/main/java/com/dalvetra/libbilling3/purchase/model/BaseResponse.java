package com.dalvetra.libbilling3.purchase.model;

/**
 * 서버 응답 공통 필드: result(성공 여부), ecode(오류 코드).
 */
public class BaseResponse {
    /**
     * Until set, a response counts as failure with an empty, not null, error code.
     */
    private boolean success = false;  // 성공 여부
    private String errorCode = "";    // 오류 코드

    public BaseResponse() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
