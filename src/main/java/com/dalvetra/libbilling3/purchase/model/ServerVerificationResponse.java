/*
 * Carries a parsed server verification reply: BaseResponse's success flag and error code, user
 * level data, the purchase token and order id from the request, the server's gem value, and a
 * result code that the worker sets. String fields default to "" and numbers to 0, so getters
 * return null only if a setter stored null.
 */
package com.dalvetra.libbilling3.purchase.model;

public class ServerVerificationResponse extends BaseResponse {
    private String userLevel = "";
    private String userLevelExpire = "";
    private String purchaseToken = "";
    private String orderId = "";
    /**
     * ServerVerificationWorker assigns only 0 or 6 here; on a failed reply with any ecode other
     * than "1001" it stays at the default 0.
     */
    private int verificationResult = 0;  // 0: 성공, 6: 중복 주문
    /**
     * Forwarded as key_gem to PurchaseConsumptionWorker, which passes it to
     * Billing3.setPendingGemBalance.
     */
    private int gem = 0;  // 서버 검증 응답의 gem
    
    public String getUserLevel() {
        return userLevel;
    }
    
    public void setUserLevel(String userLevel) {
        this.userLevel = userLevel;
    }
    
    public String getUserLevelExpire() {
        return userLevelExpire;
    }
    
    public void setUserLevelExpire(String userLevelExpire) {
        this.userLevelExpire = userLevelExpire;
    }
    
    public String getPurchaseToken() {
        return purchaseToken;
    }
    
    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }
    
    public String getOrderId() {
        return orderId;
    }
    
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
    
    public int getVerificationResult() {
        return verificationResult;
    }
    
    public void setVerificationResult(int verificationResult) {
        this.verificationResult = verificationResult;
    }
    
    public int getGem() {
        return gem;
    }
    
    public void setGem(int gem) {
        this.gem = gem;
    }
}
