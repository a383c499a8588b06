/*
 * Holds the result of a monthly payment limit check, on top of BaseResponse's fields. It stores
 * whether an order may be placed, plus the month's limit and running total as VAT-inclusive long
 * amounts. Defaults are false and zero, so a response that was never filled reads as not
 * orderable.
 */
package com.dalvetra.libbilling3.purchase.model;

public class PaymentLimitResponse extends BaseResponse {
    private boolean orderFlag = false;          // 주문 가능 여부
    private long monthOrderLimitVat = 0L;     // 월간 결제 한도 (VAT 포함)
    private long monthOrderTotalVat = 0L;     // 월간 주문 총액 (VAT 포함)

    /**
     * 주문 가능 여부.
     */
    public boolean getOrderFlag() {
        return orderFlag;
    }

    public void setOrderFlag(boolean orderFlag) {
        this.orderFlag = orderFlag;
    }
    
    /**
     * No relation between the limit and the total is computed in this class; any comparison is
     * left to callers.
     */
    public long getMonthOrderLimitVat() {
        return monthOrderLimitVat;
    }
    
    public void setMonthOrderLimitVat(long monthOrderLimitVat) {
        this.monthOrderLimitVat = monthOrderLimitVat;
    }
    
    public long getMonthOrderTotalVat() {
        return monthOrderTotalVat;
    }
    
    public void setMonthOrderTotalVat(long monthOrderTotalVat) {
        this.monthOrderTotalVat = monthOrderTotalVat;
    }
}
