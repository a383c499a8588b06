package com.dalvetra.commonlibrary.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Edge-to-Edge 지원을 위한 WindowInsets 처리 유틸리티
 * Android 15+ (SDK 35)부터 강제 적용되는 Edge-to-Edge를 대응합니다.
 */
public class EdgeToEdgeHelper {

    /**
     * WebView가 있는 화면에서 WindowInsets 처리를 자동으로 수행합니다.
     * 
     * @param activity Activity 인스턴스
     * @param webView WebView 인스턴스
     * @param config Edge-to-Edge 설정
     */
    public static void setupForWebView(Activity activity, WebView webView, Config config) {
        // Below Android 10 nothing is changed, including system bar colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 시스템 바 색상 및 Edge-to-Edge 설정
            setupSystemBars(activity, config);

            // 최상위 뷰에 WindowInsets 리스너 등록
            View rootView = activity.findViewById(android.R.id.content);
            if (rootView != null) {
                // The listener is set on android.R.id.content and replaces any listener already
                // set on that view.
                ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
                    Insets systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

                    // WebView에 마진 적용
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
                    if (params != null) {
                        params.topMargin = systemInsets.top;
                        params.bottomMargin = systemInsets.bottom;
                        webView.setLayoutParams(params);
                    }

                    // Insets are returned unconsumed so child views still receive them.
                    return windowInsets;
                });
            }
        }
    }

    /**
     * 배너가 있는 WebView 화면에서 WindowInsets 처리를 자동으로 수행합니다.
     * 
     * @param activity Activity 인스턴스
     * @param webView WebView 인스턴스
     * @param bannerId 배너 View의 ID
     * @param bannerHeightDp 배너 높이 (dp)
     * @param config Edge-to-Edge 설정
     */
    public static void setupForWebViewWithBanner(Activity activity, WebView webView, int bannerId, int bannerHeightDp, Config config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setupSystemBars(activity, config);

            View rootView = activity.findViewById(android.R.id.content);
            if (rootView != null) {
                ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
                    Insets systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

                    // WebView 마진 설정
                    ViewGroup.MarginLayoutParams webParams = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
                    if (webParams != null) {
                        webParams.topMargin = systemInsets.top;
                        
                        // 배너가 있는 경우 배너 높이 + 시스템 바 높이만큼 여백 확보
                        View bannerView = activity.findViewById(bannerId);
                        // Banner visibility is read each time insets are applied; a later
                        // visibility change has no effect until insets are dispatched again.
                        if (bannerView != null && bannerView.getVisibility() == View.VISIBLE) {
                            // Example: a 50 dp banner at density 2.75 is 137 px, added on top of
                            // the navigation bar inset.
                            int bannerPx = (int) (bannerHeightDp * activity.getResources().getDisplayMetrics().density);
                            webParams.bottomMargin = systemInsets.bottom + bannerPx;
                            
                            // 배너도 시스템 바 위에 위치하도록 조정
                            ViewGroup.MarginLayoutParams bannerParams = (ViewGroup.MarginLayoutParams) bannerView.getLayoutParams();
                            if (bannerParams != null) {
                                bannerParams.bottomMargin = systemInsets.bottom;
                                bannerView.setLayoutParams(bannerParams);
                            }
                        } else {
                            webParams.bottomMargin = systemInsets.bottom;
                        }
                        
                        webView.setLayoutParams(webParams);
                    }

                    return windowInsets;
                });
            }
        }
    }

    /**
     * 일반 뷰 컨테이너에서 WindowInsets 처리를 자동으로 수행합니다.
     * 
     * @param activity Activity 인스턴스
     * @param containerId 컨테이너 View의 ID
     * @param config Edge-to-Edge 설정
     */
    public static void setupForContainer(Activity activity, int containerId, Config config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setupSystemBars(activity, config);

            View container = activity.findViewById(containerId);
            if (container != null) {
                ViewCompat.setOnApplyWindowInsetsListener(container, (v, windowInsets) -> {
                    Insets systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

                    // Only top and bottom padding are replaced with insets; left and right padding
                    // are kept.
                    v.setPadding(v.getPaddingLeft(), systemInsets.top, v.getPaddingRight(), systemInsets.bottom);

                    return windowInsets;
                });
            }
        }
    }

    /**
     * Edge-to-Edge 지원을 위한 시스템 바 설정 (하위 호환성 포함)
     * 
     * @param activity Activity 인스턴스
     * @param config Edge-to-Edge 설정
     */
    private static void setupSystemBars(Activity activity, Config config) {
        // Android 15 and later enforce edge-to-edge, so the layout flags are only set on 10
        // through 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Android 10-14: SYSTEM_UI_FLAG를 사용한 하위 호환성
            View decorView = activity.getWindow().getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // 시스템 바 색상 설정
        activity.getWindow().setStatusBarColor(config.statusBarColor);
        activity.getWindow().setNavigationBarColor(config.navigationBarColor);

        // 시스템 바 텍스트 색상 설정
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        // Light appearance means dark icons, for use on light bar colors.
        controller.setAppearanceLightStatusBars(config.lightStatusBar);
        controller.setAppearanceLightNavigationBars(config.lightNavigationBar);
    }

    /**
     * Edge-to-Edge 설정 클래스
     */
    public static class Config {
        /**
         * Defaults give transparent bars with light icons, suited to dark content under the bars.
         */
        public int statusBarColor = Color.TRANSPARENT;
        public int navigationBarColor = Color.TRANSPARENT;
        public boolean lightStatusBar = false;
        public boolean lightNavigationBar = false;

        /**
         * 기본 설정 생성 (투명한 시스템 바)
         */
        public static Config transparentBars() {
            return new Config();
        }
    }
}
