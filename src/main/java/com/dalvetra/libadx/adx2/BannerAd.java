/*
 * Places an ad banner under the main WebView and switches it between shown and hidden. Init picks
 * the banner view and layout ids by package name, inflates the layout into the main container
 * once, attaches a logging listener and starts loading. Visibility is decided later:
 * showBannerAdView checks a stored preference and either shows the banner, giving the WebView a
 * bottom margin, or hides it. hideBannerAdView and resetBannerAdState hide the banner and clear
 * that margin. Each visibility change posts an edge-to-edge layout refresh to the activity 100 ms
 * later.
 */
package com.dalvetra.libadx.adx2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.dalvetra.commonlibrary.app.AppManager;
import com.dalvetra.commonlibrary.constants.Constants;
import com.dalvetra.commonlibrary.constants.ConstantsAd;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.libadx.R;

public class BannerAd {

    private final static String TAG = "[WebSolterio] "+BannerAd.class.getSimpleName() ;

    private static BannerAd instance = null;
    private Activity mAct;
    private BannerAd() {

    }
    public static BannerAd shared() {
        if (instance == null) {
            instance = new BannerAd();
        }
        return instance;
    }
    private int bannerBetId = R.id.banner_bet;
    private int bannerLiteId = R.id.banner_lite;
    private int bannerBetLayoutId = R.layout.banner_bet_layout;
    private int bannerLiteLauoutId = R.layout.banner_lite_layout;
    /**
     * The default ids are the bet banner pair. Init switches both to the lite pair only when the
     * package name equals the lite constant, so the view id always matches the layout that is
     * inflated.
     */
    int mBannerId = bannerBetId;
    int mBannerLayoutId = bannerBetLayoutId;

    public void Init(Activity act) {

        if (!ConstantsAd.AD_ENABLE_BANNER) return;

        if (act == null) return;

        mAct = act;

        String packageName = mAct.getApplicationContext().getPackageName();
        CUtils.LOGD(TAG, "packageName:"+packageName);

        if (packageName.equals(Constants.PACKAGE_KOREA_LITE)) {
            mBannerId = bannerLiteId;
            mBannerLayoutId = bannerLiteLauoutId;
        }

        // The layout is added before findViewById because the banner view exists only once it is
        // inflated.
        addBannerLayout(mBannerId, mBannerLayoutId);

        mBannerAd = mAct.findViewById(mBannerId);
        mBannerAd.setBannerListener(new com.adxcorp.ads.BannerAd.BannerListener() {
            @Override
            public void onAdLoaded() {
                CUtils.LOGD(TAG, "ADX onAdLoaded");
                CUtils.LOGD(TAG, "[Banner AD] Ad loaded, waiting for login to determine visibility");
            }

            @Override
            public void onAdError(int i) {
                CUtils.LOGD(TAG, "ADX onAdError");
            }

            @Override
            public void onAdClicked() {
                CUtils.LOGD(TAG, "ADX onAdClicked");
            }
        });
        mBannerAd.loadAd();
    }

    public void onDestroy() {
        if(mBannerAd != null) {
            mBannerAd.destroy();
            mBannerAd = null;
        }

        if (mAct != null) {
            mAct = null;
        }
    }

    /**
     * Null before Init and after onDestroy; the show and hide methods return early while it is
     * null.
     */
    private com.adxcorp.ads.BannerAd mBannerAd;

    private void addBannerLayout(int bannerAdId, int bannerAdLayout) {
        if(mAct == null) return;

        // Stops a second copy from being inflated when Init runs again on an activity that already
        // has the banner.
        if(mAct.findViewById(bannerAdId) != null) {
            CUtils.LOGD(TAG, "Banner layout already exists.");
            return;
        }

        ConstraintLayout container = mAct.findViewById(com.dalvetra.commonlibrary.R.id.main_container);
        LayoutInflater inflater = (LayoutInflater) mAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);

        // Inflating with a null parent drops the layout root's own params, so the MATCH_PARENT by
        // WRAP_CONTENT params supplied here are used instead.
        container.addView(inflater.inflate(bannerAdLayout, null), params);

        // 웹뷰를 찾아서 bottomMargin을 설정
        WebView webView = mAct.findViewById(com.dalvetra.commonlibrary.R.id.webView);
        if (webView != null) {
            ViewGroup.MarginLayoutParams webViewLayoutParams = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
            // 50 dp is converted to pixels for the current screen. For example, density 2.0 gives
            // 100 px, and density 2.75 gives 137.5, which the cast truncates to 137.
            webViewLayoutParams.bottomMargin =
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mAct.getResources().getDisplayMetrics());  // dp to px converting required
            webView.setLayoutParams(webViewLayoutParams);
        }

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(container);
        // Constrains the banner's top to the bottom of the view with the webView id, which puts
        // the banner directly below it.
        constraintSet.connect(bannerAdId, ConstraintSet.TOP, R.id.webView, ConstraintSet.BOTTOM, 0);
        constraintSet.applyTo(container);
    }

    public void showBannerAdView() {
        if(mAct == null || mBannerAd == null) return;

        // A true preference means the banner is removed for this user level, so it is hidden
        // instead of shown.
        boolean shouldRemoveBanner = isRemoveBannerAdByUserLevel();
        CUtils.LOGD(TAG, "[Banner AD] showBannerAdView called - shouldRemove: " + shouldRemoveBanner);
        
        if (shouldRemoveBanner) {
            CUtils.LOGD(TAG, "[Banner AD] User is paid member, hiding banner");
            hideBannerAdView();
            return;
        }

        // 무료회원: 배너 표시
        if (mBannerAd.getVisibility() == View.GONE) {
            CUtils.LOGD(TAG, "[Banner AD] User is free member, showing banner");
            mBannerAd.setVisibility(View.VISIBLE);
        // 웹뷰를 찾아서 bottomMargin을 설정
        WebView webView = mAct.findViewById(com.dalvetra.commonlibrary.R.id.webView);
        if (webView != null) {
            ViewGroup.MarginLayoutParams webViewLayoutParams = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
            webViewLayoutParams.bottomMargin =
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mAct.getResources().getDisplayMetrics());  // dp to px converting required
                webView.setLayoutParams(webViewLayoutParams);
            }
            
            // Edge-to-Edge 레이아웃 재적용
            new Handler(Looper.getMainLooper()).postDelayed(this::refreshEdgeToEdgeLayout, 100);
        } else {
            CUtils.LOGD(TAG, "[Banner AD] Banner already visible");
        }
    }

    public void hideBannerAdView() {
        if(mAct == null) return;

        WebView webView = mAct.findViewById(com.dalvetra.commonlibrary.R.id.webView);
        // Without the WebView nothing changes, not even the banner's own visibility.
        if(webView == null) return;

        ViewGroup.MarginLayoutParams webViewLayoutParams = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();

        if(mBannerAd == null)
            return;

        if(mBannerAd.getVisibility() != View.GONE) {
            mBannerAd.setVisibility(View.GONE);
            // Clearing the margin undoes the 50 dp that was set when the banner was added or
            // shown.
            webViewLayoutParams.bottomMargin = 0;
            webView.setLayoutParams(webViewLayoutParams);
            
            // Edge-to-Edge 레이아웃 재적용
            new Handler(Looper.getMainLooper()).postDelayed(this::refreshEdgeToEdgeLayout, 100);

            CUtils.LOGD(TAG, "hideBannerAdView");
        }
    }

    /**
     * Reads a stored boolean by key; its value decides whether showBannerAdView hides the banner
     * or shows it.
     */
    private static boolean isRemoveBannerAdByUserLevel() {
        // PREF_REMOVE_BANNER_AD_BY_USER_LEVEL 값만 확인
        return CUtils.GetPrefBoolean("PREF_REMOVE_BANNER_AD_BY_USER_LEVEL");
    }

    public void resetBannerAdState() {
        CUtils.LOGD(TAG, "[Banner AD] resetBannerAdState - 배너 상태 초기화 (로그인 전)");
        
        // 로그인 전 배너 숨기기
        if (mAct != null && mBannerAd != null) {
            // Only a VISIBLE banner is hidden here; a GONE one needs no change.
            if (mBannerAd.getVisibility() == View.VISIBLE) {
                CUtils.LOGD(TAG, "[Banner AD] Hiding banner before login");
                hideBannerAdView();
            }
            
        }
    }
    
    /**
     * 배너 광고 영역 변경 시 Edge-to-Edge 레이아웃 재적용
     */
    private void refreshEdgeToEdgeLayout() {
        if (mAct != null) {
            try {
                // BaseMainActivity의 Edge-to-Edge 레이아웃 재적용
                if (mAct instanceof AppManager.BaseMainActivity) {
                    ((AppManager.BaseMainActivity) mAct).refreshEdgeToEdgeLayout();
                    CUtils.LOGD(TAG, "refreshEdgeToEdgeLayout - Edge-to-Edge 인셋 재적용 완료");
                }
            } catch (Exception e) {
                CUtils.LOGE(TAG, "refreshEdgeToEdgeLayout 실패: " + e.getMessage());
            }
        }
    }
}
