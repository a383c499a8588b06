/*
 * Shared constants for the purchase module: the WorkManager unique-work names and tags used by the
 * coordinator, the input Data keys that the coordinator writes and the workers read, the output
 * keys that BasePurchaseWorker uses for failure messages, and per-stage retry caps passed to
 * retryOrFailWith.
 */
package com.dalvetra.libbilling3.purchase;

/**
 * 결제 처리 모듈 공통 상수 및 Input Data 키
 */
public final class PurchaseConstants {
    
    // === Work Names ===
    public static final String MEMBERSHIP_VALIDATION_WORKER = "MembershipValidationWorker";
    public static final String PAYMENT_LIMIT_WORKER = "PaymentLimitWorker";
    /**
     * Used as the unique-work name with ExistingWorkPolicy.KEEP, so starting an eligibility check
     * while an earlier one is still pending leaves the earlier chain in place and drops the new
     * request.
     */
    public static final String PURCHASE_ELIGIBILITY_WORK = "PURCHASE_ELIGIBILITY_WORK";
    
    // === Work 격리 관련 상수 ===
    public static final String IN_APP_PURCHASE_WORK_PREFIX = "in_app_purchase_";
    
    // === 회원등급 검증 관련 상수 ===
    public static final int MEMBERSHIP_GLEVEL = 26;
    
    // === Input Data Keys ===
    public static final String KEY_GNICK = "gnick";
    public static final String KEY_GPWD = "gpwd";
    public static final String KEY_PRICE = "price";
    public static final String KEY_PACKAGE_NAME = "packageName";
    public static final String KEY_PRODUCT_ID = "productId";
    /**
     * The raw token is stored under the "purchaseToken" string, while KEY_PURCHASE_TOKEN uses
     * "key_purchase_token"; they are separate keys.
     */
    public static final String KEY_RAW_PURCHASE_TOKEN = "purchaseToken";
    public static final String KEY_ORDER_ID = "order_id";
    public static final String KEY_SNICK = "snick";
    public static final String KEY_GEM = "key_gem";
    public static final String KEY_GLEVEL = "glevel";
    public static final String KEY_PRODUCT_CATEGORY = "key_product_category";
    public static final String KEY_PURCHASE_TOKEN = "key_purchase_token";
    public static final String KEY_VERIFY_RESULT = "key_verify_result";
    
    // === 에러 관련 키 ===
    public static final String KEY_ERROR_TITLE = "key_fail_title";
    public static final String KEY_ERROR_MSG = "key_fail_msg";
    
    // === 재시도 횟수 ===
    public static final int ELIGIBILITY_WORKER_MAX_RETRY = 2;
    /**
     * With 0, the check runAttemptCount < 0 in retryOrFailWith can never hold, so the first
     * transient failure becomes a permanent failure.
     */
    public static final int VERIFICATION_WORKER_MAX_RETRY = 0; // 서버 검증은 재시도 안함
    /**
     * A cap of 2 makes retryOrFailWith return retry on attempt counts 0 and 1 and fail on 2, so a
     * stage runs at most three times.
     */
    public static final int CONSUMPTION_WORKER_MAX_RETRY = 2;
}
