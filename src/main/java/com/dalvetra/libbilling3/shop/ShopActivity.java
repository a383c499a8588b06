/*
 * Builds the shop screen: a back button, gem and point balance labels, and up to three tab labels
 * bound to a ViewPager2 whose pages come from ShopPagerAdapter. Tab indexes are logical
 * (membership, avatar, point) and differ from pager positions when a tab is disabled. A label
 * click converts logical to position through findPagerPosition, and a page change converts back
 * through logicalTabAt to restyle the labels. Each resume re-queries purchases when billing
 * reports OK and fetches balances on a worker thread. The JSON reply is shown on the main thread
 * with thousands separators and forwarded to the avatar shop fragment.
 */
package com.dalvetra.libbilling3.shop;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.BillingClient;
import com.dalvetra.commonlibrary.network.RequestHttpURLConnection;
import com.dalvetra.commonlibrary.ui.EdgeToEdgeHelper;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.libbilling3.Billing3;
import com.dalvetra.libbilling3.R;
import com.dalvetra.libbilling3.shop.avatar.AvatarShopFragment;

import org.json.JSONObject;

/**
 * 상점 화면
 *
 * AppCompatActivity + setContentView 기반으로 동작한다.
 *
 * 화면 구성:
 *   - 상단 : 뒤로가기 버튼
 *   - 잔액  : 보유 보석 / 사이버머니
 *   - 중단  : 3개 탭 (멤버십 / 아바타 / 포인트)
 *   - 하단  : ViewPager2 탭 콘텐츠
 */
public class ShopActivity extends AppCompatActivity {

    private static final String TAG = "[WebSolterio] ShopActivity";

    // -------------------------------------------------------------------------
    // UI 참조
    // -------------------------------------------------------------------------

    private ViewPager2    viewPager;
    private TextView      tvMyGem;
    private TextView      tvMyPoint;
    private TextView[]    tabViews;

    private ShopPagerAdapter pagerAdapter;

    // =========================================================================
    // Lifecycle
    // =========================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.shop_activity_main);

        setupBackButton();
        setupBalanceViews();
        setupTabs();

        // Posting defers edge-to-edge setup until onCreate and the rest of the current main-thread
        // message have finished, after the content view and tabs exist.
        new Handler(Looper.getMainLooper()).post(this::setupEdgeToEdge);
    }

    // =========================================================================
    // Setup
    // =========================================================================

    private void setupBackButton() {
        findViewById(R.id.btn_shop_back).setOnClickListener(v -> finish());
    }

    private void setupBalanceViews() {
        tvMyGem   = findViewById(R.id.tv_my_gem);
        tvMyPoint = findViewById(R.id.tv_my_point);
    }

    private void setupTabs() {
        viewPager  = findViewById(R.id.shop_view_pager);
        // Fixed size 3 matches the logical tab constants 0 to 2, so every constant is a valid
        // index even when that tab is hidden.
        tabViews   = new TextView[3];
        // Indexed by ShopPagerAdapter's TAB_ constants, because logicalTabAt values index straight
        // into this array.
        tabViews[ShopPagerAdapter.TAB_MEMBERSHIP] = findViewById(R.id.tab_membership);
        tabViews[ShopPagerAdapter.TAB_AVATAR_SHOP] = findViewById(R.id.tab_avatar_shop);
        tabViews[ShopPagerAdapter.TAB_POINT_SHOP] = findViewById(R.id.tab_point_shop);

        // Both flags are read once here and passed to the adapter too, so the visible labels and
        // the pager's page set agree.
        boolean showAvatar = Billing3.getInstance().isAvatarShopEnabled();
        boolean showPoint  = Billing3.getInstance().isPointShopEnabled();

        // 비활성 탭은 GONE 처리
        if (!showAvatar) tabViews[ShopPagerAdapter.TAB_AVATAR_SHOP].setVisibility(View.GONE);
        if (!showPoint)  tabViews[ShopPagerAdapter.TAB_POINT_SHOP].setVisibility(View.GONE);

        // 남은 탭이 1개이면 탭 너비 조정
        adjustTabWidths(showAvatar, showPoint);

        pagerAdapter = new ShopPagerAdapter(
                getSupportFragmentManager(), getLifecycle(), showAvatar, showPoint);
        viewPager.setAdapter(pagerAdapter);
        // A limit equal to the page count keeps every tab's fragment created.
        // propagateGemBalanceToFragment can then reach the avatar fragment even when another tab
        // is showing.
        viewPager.setOffscreenPageLimit(pagerAdapter.getItemCount());

        for (int i = 0; i < tabViews.length; i++) {
            // The captured value is a logical tab index, not a pager position; it is mapped to a
            // position on each click.
            final int tabIndex = i;
            tabViews[i].setOnClickListener(v -> {
                int pos = findPagerPosition(tabIndex);
                // -1 means the logical tab has no page in the adapter, so the click does nothing.
                if (pos >= 0) {
                    viewPager.setCurrentItem(pos, true);
                }
            });
        }

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Position is mapped back to the logical tab. For example, with the avatar shop
                // disabled, position 1 yields TAB_POINT_SHOP (2), which highlights the third
                // label.
                updateTabSelection(pagerAdapter.logicalTabAt(position));
            }
        });

        // 초기 탭 설정 (가장 왼쪽 탭이 기본)
        updateTabSelection(ShopPagerAdapter.TAB_MEMBERSHIP);
    }

    /** 활성 탭이 1개일 때 탭 영역의 weightSum 을 3 으로 지정 */
    private void adjustTabWidths(boolean showAvatar, boolean showPoint) {
        // Membership is always counted. With only membership enabled, count is 1 and weightSum is
        // fixed at 3 rather than falling back to the weights of the one visible child.
        int count = 1 + (showAvatar ? 1 : 0) + (showPoint ? 1 : 0);
        if (count == 1) {
            ((LinearLayout) tabViews[ShopPagerAdapter.TAB_MEMBERSHIP].getParent()).setWeightSum(3f);
        }
    }

    /** logical tab 인덱스를 ViewPager2 포지션으로 역매핑 */
    private int findPagerPosition(int logicalTab) {
        // Linear scan over at most three positions; the first match wins.
        for (int pos = 0; pos < pagerAdapter.getItemCount(); pos++) {
            if (pagerAdapter.logicalTabAt(pos) == logicalTab) return pos;
        }
        return -1;
    }

    private void updateTabSelection(int selectedIndex) {
        for (int i = 0; i < tabViews.length; i++) {
            // Hidden tabs keep their styling untouched.
            if (tabViews[i].getVisibility() == View.GONE) continue;
            boolean selected = (i == selectedIndex);
            tabViews[i].setBackground(ContextCompat.getDrawable(
                    this,
                    selected ? R.drawable.bg_shop_tab_active : R.drawable.bg_shop_tab_inactive));
            tabViews[i].setTextColor(
                    selected ? Color.BLACK : ContextCompat.getColor(this, R.color.shop_tab_inactive_text));
        }
    }

    // =========================================================================
    // Edge-to-edge 설정
    // =========================================================================

    private void setupEdgeToEdge() {
        EdgeToEdgeHelper.Config config = EdgeToEdgeHelper.Config.transparentBars();
        config.lightStatusBar     = true;   // 상태바 아이콘 검정 (밝은 배경)
        config.lightNavigationBar = true;   // 네비게이션 아이콘 검정
        EdgeToEdgeHelper.setupForContainer(this, R.id.shop_main_container, config);
    }

    // =========================================================================
    // Balance (서버에서 최신 잔액 조회)
    // =========================================================================

    @Override
    protected void onResume() {
        super.onResume();
        // Purchases are re-queried only when a billing facade exists and its last response code is
        // OK.
        if (Billing3.getInstance().getBillingFacade() != null && Billing3.getInstance().getBillingFacade().getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Billing3.getInstance().getBillingFacade().queryPurchases();
        }

        // Balances are refreshed on every resume, including the first one after onCreate.
        requestGemAndPoint();
    }

    public void requestGemAndPoint() {
        // 사용자 아이디 없으면 그냥 버린다
        final String userId = Billing3.getInstance().getUserId();
        // With no user id, no request is sent and the labels keep their current text.
        if (userId == null || userId.isEmpty()) return;

        // The network call runs off the main thread, and its result is posted back because views
        // may only be touched on the main thread.
        new Thread(() -> {
            try {
                ContentValues params = new ContentValues();
                params.put("user_id", userId);

                RequestHttpURLConnection connection = new RequestHttpURLConnection();
                String result = connection.request("https://util.gameshop.example/inapp/getGem.php", params);

                // A null or blank result is accepted here and rejected in onGemAndPointResponse.
                new Handler(Looper.getMainLooper()).post(() -> onGemAndPointResponse(result));
            } catch (Exception e) {
                // Failures are only logged: no retry happens and the labels are left as they were.
                CUtils.LOGE(TAG, "requestGemAndPoint: " + e.getMessage());
            }
        }).start();
    }

    public void updateGemDisplay(int gemBalance) {
        // Skips updates while the activity is finishing or before the gem label is bound.
        if (isFinishing() || tvMyGem == null) {
            return;
        }

        // 서버 응답 처리와 동일하게 천 단위 쉼표를 넣어 표시한다.
        tvMyGem.setText(CUtils.MakeCommaString(String.valueOf(gemBalance)));
        propagateGemBalanceToFragment(gemBalance);
    }

    private void propagateGemBalanceToFragment(int gem) {
        Fragment fragment =
                getSupportFragmentManager().findFragmentByTag("f" + ShopPagerAdapter.TAB_AVATAR_SHOP);
        if (fragment instanceof AvatarShopFragment) {
            AvatarShopFragment avatarFragment = (AvatarShopFragment) fragment;
            avatarFragment.onGemBalanceUpdated(gem);
        }
    }

    private void onGemAndPointResponse(String response) {
        // Ignores responses that arrive after finishing, as well as null or whitespace-only
        // bodies.
        if (isFinishing() || response == null || response.trim().isEmpty()) return;
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Any nonzero Result leaves both labels unchanged.
            if (jsonObject.getInt("Result") != 0) return;

            // A missing or non-numeric field throws JSONException, which is caught below and only
            // logged.
            long gem = jsonObject.getLong("gem");
            long cyberMoney = jsonObject.getLong("cyberMoney");
            String gemText = CUtils.MakeCommaString(String.valueOf(gem));
            String pointText = CUtils.MakeCommaString(String.valueOf(cyberMoney));

            if (tvMyGem != null) {
                tvMyGem.setText(gemText);
            }
            if (tvMyPoint != null) {
                tvMyPoint.setText(pointText);
            }

            // The avatar fragment takes an int, so the long balance is narrowed here.
            propagateGemBalanceToFragment((int) gem);
            CUtils.LOGD(TAG, "gem=" + gemText + ", point=" + pointText);
        } catch (Exception e) {
            CUtils.LOGE(TAG, "onGemAndPointResponse parse error: " + e.getMessage());
        }
    }
}
