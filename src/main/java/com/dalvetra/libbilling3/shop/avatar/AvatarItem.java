package com.dalvetra.libbilling3.shop.avatar;

/**
 * 소장용 캐릭터 아이템 데이터 모델
 * JSON 응답의 "list" 배열 각 항목에 대응
 */
public class AvatarItem {
    /**
     * All fields come straight from the list response; sellingPrice stays a string and is parsed
     * on demand.
     */
    private final String seq;
    private final String name;
    private final String sellingPrice; // 판매 가격 (보석 수)
    private final String bonusText;    // 효과 설명 (bonus_text)
    private final String imgUrl;       // 캐릭터 이미지 URL

    public AvatarItem(String seq, String name, String sellingPrice,
                      String bonusText, String imgUrl) {
        this.seq = seq;
        this.name = name;
        this.sellingPrice = sellingPrice;
        this.bonusText = bonusText;
        this.imgUrl = imgUrl;
    }

    public String getSeq() { return seq; }
    public String getName() { return name; }
    public String getSellingPrice() { return sellingPrice; }
    public String getBonusText() { return bonusText; }
    public String getImgUrl() { return imgUrl; }

    /** 판매 가격을 정수로 변환, 숫자가 아니면 0 */
    public int getSellingPriceInt() {
        try {
            // Example: "150" gives 150, while "1,500", "" or null give 0, so such items sort last,
            // never dim and count as affordable.
            return Integer.parseInt(sellingPrice);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
