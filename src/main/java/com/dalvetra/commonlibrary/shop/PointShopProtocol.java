package com.dalvetra.commonlibrary.shop;

/**
 * 포인트 상점 응답을 등록된 콜백으로 전달하는 프로토콜
 * <p>
 * 사용 방법:
 * 1. 실제 처리 로직이 필요한 곳에서 콜백 등록:
 * PointShopProtocol.register(new PointShopProtocol.Callback() {
 *     public void onItemsReceived(String itemJson, long points) {
 *         // 아이템 목록 처리
 *     }
 *     public void onBuyResult(int result, long points) {
 *         // 구매 결과 + 포인트 처리
 *     }
 * });
 *
 * 2. 필요 시점에 콜백 해제 (optional):
 * PointShopProtocol.unregister();
 */
public class PointShopProtocol {

    public interface Callback {
        /** 아이템 목록 응답을 받았을 때 */
        void onItemsReceived(String itemJson, long points);

        /** 구매 결과 응답을 받았을 때 */
        void onBuyResult(int result, long points);
    }

    /**
     * Only one callback is held at a time; registering again replaces the previous one rather than
     * adding a second listener.
     */
    private static Callback sCallback;

    /** 외부에서 콜백을 등록할 때 사용 */
    public static void register(Callback callback) {
        sCallback = callback;
    }

    /** 콜백 해제 (필요 시) */
    public static void unregister() {
        sCallback = null;
    }

    /** 등록된 콜백에 아이템 목록 전달 */
    public static void notifyItems(String itemJson, long points) {
        // With no callback registered, the response is dropped silently and nothing is queued for
        // a later registration.
        if (sCallback != null) {
            sCallback.onItemsReceived(itemJson, points);
        }
    }

    /** 등록된 콜백에 구매 결과 전달 */
    public static void notifyBuyResult(int result, long points) {
        if (sCallback != null) {
            sCallback.onBuyResult(result, points);
        }
    }

}
