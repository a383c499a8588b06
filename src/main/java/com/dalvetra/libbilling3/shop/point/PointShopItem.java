package com.dalvetra.libbilling3.shop.point;

/**
 * 포인트샵 아이템 데이터 모델
 */
public class PointShopItem {

    private final String code;          // 구매 요청 시 사용할 ShopCode
    private final String name;          // 아이템 이름
    /**
     * Multiplied by the chosen count (at most 10) to get the total cost of a purchase.
     */
    private final long sellingPrice;    // 판매가 (PT)
    private final String desc;          // 설명 (필요 시 사용)
    /**
     * Mapped to a drawable in PointShopAdapter; only 21, 22 and 23 have images, and any other
     * value shows no icon.
     */
    private final int imageFrameNumber; // 아이템 이미지 스프라이트 프레임 번호

    public PointShopItem(String code, String name, long sellingPrice, String desc, int imageFrameNumber) {
        this.code = code;
        this.name = name;
        this.sellingPrice = sellingPrice;
        this.desc = desc;
        this.imageFrameNumber = imageFrameNumber;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public long getSellingPrice() {
        return sellingPrice;
    }

    public String getDesc() {
        return desc;
    }

    public int getImageFrameNumber() {
        return imageFrameNumber;
    }
}
