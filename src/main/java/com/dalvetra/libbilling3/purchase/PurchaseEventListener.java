package com.dalvetra.libbilling3.purchase;

/**
 * 결제 이벤트 리스너 인터페이스
 * 결제 진행 상태를 전달받음
 */
public interface PurchaseEventListener {

    /**
     * 결제 진행 시작 - 프로그레스 다이얼로그 표시
     */
    void showProgressDialog();
    
    /**
     * 결제 진행 종료 - 프로그레스 다이얼로그 닫기
     */
    void closeProgressDialog();
    
    /**
     * 결제 취소됨
     */
    void onPurchaseCanceled();
    
    /**
     * 서버 검증 시작
     */
    void onServerVerificationStarted();
    
    /**
     * 서버 검증 성공
     */
    void onServerVerificationSuccess();
    
    /**
     * 서버 검증 실패
     * @param errorCode 에러 코드
     * @param errorMessage 에러 메시지
     */
    void onServerVerificationFailed(String errorCode, String errorMessage);
    
    /**
     * 소모성 처리 성공 - 젬 충전 완료
     * @param gem 충전된 젬 금액
     */
    void showConsumeSuccess(int gem);
    
    /**
     * 소모성 처리 실패
     * @param shortErrorMessage 짧은 에러 메시지
     * @param fullMessage 긴 에러 메시지
     */
    void onPurchaseConsumptionFailed(String shortErrorMessage, String fullMessage);
}
