package com.dalvetra.libbilling3.shop;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.dalvetra.libbilling3.shop.avatar.AvatarShopFragment;
import com.dalvetra.libbilling3.shop.membership.MembershipFragment;
import com.dalvetra.libbilling3.shop.point.PointShopFragment;

/**
 * ViewPager2 용 FragmentStateAdapter
 *
 * 활성화된 기능에 따라 탭 순서를 동적으로 구성한다.
 *
 * 포지션 → 논리적 탭 매핑 예시:
 *   [MEMBERSHIP, AVATAR, POINTS] → 포지션 0→MEMBERSHIP, 1→AVATAR, 2→POINTS
 *   [MEMBERSHIP]                 → 포지션 0→MEMBERSHIP
 *   [MEMBERSHIP, AVATAR]         → 포지션 0→MEMBERSHIP, 1→AVATAR
 *   [MEMBERSHIP, POINTS]         → 포지션 0→MEMBERSHIP, 1→POINTS
 *
 * 탭 인덱스 상수:
 *   TAB_MEMBERSHIP  = 0
 *   TAB_AVATAR_SHOP = 1
 *   TAB_POINT_SHOP  = 2
 */
public class ShopPagerAdapter extends FragmentStateAdapter {

    // ViewPager 포지션과 독립적인 논리적 탭 식별자
    static final int TAB_MEMBERSHIP  = 0;
    static final int TAB_AVATAR_SHOP = 1;
    static final int TAB_POINT_SHOP  = 2;

    /**
     * For example, with only points enabled the array is [0, 2], so position 1 maps to
     * TAB_POINT_SHOP.
     */
    private final int[] tabOrder;   // 포지션 → 논리적 탭 인덱스 매핑
    private final boolean showAvatarShop;
    private final boolean showPointShop;

    public ShopPagerAdapter(@NonNull FragmentManager fm,
                            @NonNull Lifecycle lifecycle,
                            boolean showAvatarShop,
                            boolean showPointShop) {
        super(fm, lifecycle);
        this.showAvatarShop = showAvatarShop;
        this.showPointShop  = showPointShop;

        // 활성 탭만 포지션 순서대로 구성
        int count = 1; // MEMBERSHIP 은 항상 포함
        if (showAvatarShop) count++;
        if (showPointShop)  count++;

        tabOrder = new int[count];
        int pos = 0;
        tabOrder[pos++] = TAB_MEMBERSHIP;
        if (showAvatarShop) tabOrder[pos++] = TAB_AVATAR_SHOP;
        // Last slot, so pos is not advanced; count above guarantees it is in range.
        if (showPointShop)  tabOrder[pos  ] = TAB_POINT_SHOP;
    }

    /** ViewPager 포지션에 해당하는 논리적 탭 식별자 반환 */
    int logicalTabAt(int position) {
        // Throws for a position at or beyond getItemCount.
        return tabOrder[position];
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (logicalTabAt(position)) {
            case TAB_AVATAR_SHOP:
                return new AvatarShopFragment();
            case TAB_POINT_SHOP:
                return new PointShopFragment();
            case TAB_MEMBERSHIP:
            default:
                return new MembershipFragment();
        }
    }

    @Override
    public int getItemCount() {
        return tabOrder.length;
    }
}
