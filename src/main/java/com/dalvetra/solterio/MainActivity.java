/*
 * Hosts the web view screen of the base activity and answers its overridden callbacks by
 * forwarding each one to a shared singleton: social sign-in and sharing, billing, ads, analytics,
 * shop and camera screens, and overlays. onCreate sets up billing, the social SDKs and the
 * trackers, then asks for the notification permission, and only then runs the base activity's
 * creation. Edge-to-edge layout depends on mWebView and on whether a "banner_bet" view id exists.
 * The ad callbacks run the base class's version first and then show AdX ads only when
 * ConstantsAd.IsAdX() holds.
 */
package com.dalvetra.solterio;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.solterio.libcamerafindstone.CameraFindStoneMainActivity;
import com.dalvetra.commonlibrary.BaseGlobalApplication;
import com.dalvetra.commonlibrary.activity.EventActivity;
import com.dalvetra.commonlibrary.app.AppManager;
import com.dalvetra.commonlibrary.constants.ConstantsAd;
import com.dalvetra.commonlibrary.ui.EdgeToEdgeHelper;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.libadx.adx2.Adx2;
import com.dalvetra.libadx.adx2.BannerAd;
import com.dalvetra.libadx.adx2.InterstitialAd;
import com.dalvetra.libadx.adx2.rewardedad.adx.RewardedAdKatago;
import com.dalvetra.libadx.adx2.rewardedad.adx.RewardedAdStep;
import com.dalvetra.libbilling3.Billing3;
import com.dalvetra.libbilling3.playbilling.ProductConfig;
import com.dalvetra.libbilling3.shop.ShopActivity;
import com.dalvetra.libfirebase.CFirebase;
import com.dalvetra.libgoogle.CGoogle;
import com.dalvetra.libgoogle.CSNSGoogle;
import com.dalvetra.libkakao.CSNSKakao;
import com.dalvetra.libnaver.CSNSNaver5;
import com.dalvetra.librarytracker.CTracker;
import com.dalvetra.libtwitter.CSNSTwitter;
import com.dalvetra.libwechat.CSNSWechat;

public class MainActivity extends AppManager.BaseMainActivity {
    private static final String TAG = "[WebSolterio] " + MainActivity.class.getSimpleName();

    /**
     * The launcher is registered as a field initialiser so that it exists before the activity
     * reaches STARTED, which activity-result registration requires.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    // FCM SDK (and your app) can post notifications.
                    CUtils.LOGD(TAG, "Notifications permission granted");
                } else {
                    // A denial is only logged, and nothing asks for the permission again.
                    CUtils.LOGD(TAG, "FCM can't post notifications without POST_NOTIFICATIONS permission");
                }
            });

    /**
     * All SDK setup and the permission request run before super.onCreate, so they happen ahead of
     * the base activity's own creation steps; moving super.onCreate up would reverse that order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /************************************************************************/
        // Google Game Billing
        //
        Billing3.getInstance().init(this, ProductConfig.forBetting());

        /************************************************************************/
        // SNS
        //
        CSNSGoogle.shared().Init(this, this, getString(R.string.default_web_client_id));
        // Kakao is initialised here for the activity as well as once for the application in
        // GlobalApplication.onCreate.
        CSNSKakao.shared().init(this, this);
        CSNSNaver5.shared().init(this, this);
        CSNSWechat.shared().Init(this, this, "YOUR_WECHAT_APP_ID");
        CSNSTwitter.shared().Init(this);

        /************************************************************************/
        // Trackers
        //
        CGoogle.shared().Init(this);    // google store
        CFirebase.shared().Init(this);

        // Android 13+ notification permission
        askNotificationPermission();

        // The base activity's creation runs last.
        super.onCreate(savedInstanceState);
    }

    /**
     * Does nothing when mWebView is null.
     */
    @Override
    protected void setupEdgeToEdge() {
        // Edge-to-Edge 처리
        if (mWebView != null) {
            EdgeToEdgeHelper.Config config = EdgeToEdgeHelper.Config.transparentBars();
            config.lightStatusBar = true;

            // 배너 영역이 있는 경우 처리
            try {
                // The banner id is looked up by name at run time; getIdentifier returns 0 when the
                // package has no "banner_bet" id, and that case falls back to the plain web view
                // setup.
                int bannerId = getResources().getIdentifier("banner_bet", "id", getPackageName());
                if (bannerId != 0) {
                    // When the id exists, the banner-aware setup receives it, along with the same
                    // config used on every other path.
                    EdgeToEdgeHelper.setupForWebViewWithBanner(this, mWebView, bannerId, 50, config);
                } else {
                    EdgeToEdgeHelper.setupForWebView(this, mWebView, config);
                }
            } catch (Exception e) {
                // 배너 설정 실패 시 기본 WebView 설정으로 폴백
                EdgeToEdgeHelper.setupForWebView(this, mWebView, config);
            }
        }
    }

    /**
     * These lifecycle overrides only call through to the base class.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each sign-in and sign-out callback forwards to the matching social SDK singleton without any
     * checks of its own.
     */
    @Override
    public void SignInGoogle() {
        CSNSGoogle.shared().SignIn();
    }

    @Override
    public void SignOutGoogle() {
        CSNSGoogle.shared().SignOut();
    }

    @Override
    public void SignInKAKAO() {
        CSNSKakao.shared().signIn();
    }

    @Override
    public void SignOutKAKAO() {
        CSNSKakao.shared().signOut();
    }

    @Override
    public void SignInNaver() {
        CSNSNaver5.shared().signIn();
    }

    @Override
    public void SignOutNaver() {
        CSNSNaver5.shared().signOut();
    }

    @Override
    public void SignInWeChat() {
        CSNSWechat.shared().SignIn();
    }

    @Override
    public void SignOutWeChat() {
        CSNSWechat.shared().SignOut();
    }

    @Override
    public void OnAnalytics(String args) {
        // args must split into exactly two comma-separated parts: "menu,open" sends ("menu",
        // "open"), while "a,b,c" or "a," is only logged, because split drops the trailing empty
        // string and leaves one part.
        String[] strings = args.split(",");
        if (strings.length == 2) {
            CTracker.shared().SendEventGoogleAnalytics(CTracker.FA, strings[0], strings[1]);
        } else {
            CUtils.LOGD(TAG, "wrong data!");
        }
    }

    @Override
    public void KakaoLink(String idx, String subject, String nickname, String title, String desc, String fImage) {
        CSNSKakao.shared().share(idx, subject, nickname, title, desc, fImage);
    }

    @Override
    public void TwitterShare(String imgUrl, String text) {
        CSNSTwitter.shared().Share(imgUrl, text);
    }

    @Override
    public void WechatShare(String fImage, String type, String idx, String subject, String nickname, String title) {
        CSNSWechat.shared().Share(fImage, type, idx, subject, nickname, title);
    }

    @Override
    public void FirebaseInstanceToken() {
        CFirebase.shared().InstanceToken();
    }

    @Override
    public void CheckGooglePlayServices() {
        CGoogle.shared().CheckGooglePlayServices();
    }

    /************************************************************************/
    // Member Shop
    //
    @Override
    public void OnOpenMemberShopActivity() {
        // Both shop openers build the intent from the activity that AppManager reports as current,
        // not from this.
        startActivity(new Intent(BaseGlobalApplication.AppManager.shared().GetActivity(), ShopActivity.class));
    }

    @Override
    public void OnOpenShopActivity() {
        Intent intent = new Intent(BaseGlobalApplication.AppManager.shared().GetActivity(), ShopActivity.class);
        // This is the only difference from OnOpenMemberShopActivity: the flag stops
        // onUserLeaveHint from being called on the activity being left.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
    }

    @Override
    public void OnOpenCameraActivity(int count, int totalCount, boolean visibleChecked) {
        // 카메라 열기
        Intent intent = new Intent(BaseGlobalApplication.AppManager.shared().GetActivity(), CameraFindStoneMainActivity.class);
        // The remaining count, the total count and the display flag travel as extras under these
        // keys, and the result returns through the base class's mCameraStartActivityResult
        // launcher.
        intent.putExtra("camera_analysis_remain_cnt", count);
        intent.putExtra("camera_analysis_total_cnt", totalCount);
        intent.putExtra("display_camera_analysis_cnt", visibleChecked);
        mCameraStartActivityResult.launch(intent);
    }

    @Override
    public boolean OnBillingIsGuest() {
        // The user counts as a guest exactly when the billing user id is the empty string.
        return Billing3.getInstance().getUserId().equals("");
    }

    @Override
    public void OnBillingSetUserInfo(String key, String dueTime, String subscriptionType) {
        Billing3.getInstance().setBillingUserInfo(key, dueTime, subscriptionType);
    }

    @Override
    public void OnBillingQueryPurchases() {
        Billing3.getInstance().queryPurchases();
    }

    @Override
    public void OnSetProductRowDataList() {
        Billing3.getInstance().setProductRowDataList();
    }

    @Override
    public boolean OpenEventActivity(int idx, String url, String appId, String apppwd, String orgId) {
        // The base class can refuse the event, and then nothing is launched and false is returned.
        if (!super.OpenEventActivity(idx, url, appId, apppwd, orgId)) {
            return false;
        }

        // The receiving activity must read these exact keys, which differ from the parameter names
        // for appId and orgId.
        Intent intent = new Intent(this, EventActivity.class);
        intent.putExtra("idx", idx);
        intent.putExtra("url", url);
        intent.putExtra("appid", appId);
        intent.putExtra("apppwd", apppwd);
        intent.putExtra("org_id", orgId);
        // 이벤트는 현재 창에서 보여줌
        startActivity(intent);

        return true;
    }

    /************************************************************************/
    // Call from webview
    //
    @Override
    public void OnADInitEx() {
    }

    @Override
    public void OnADInit() {
        // Ads are initialised only when AdX is the active ad mode; otherwise the call does
        // nothing.
        if(ConstantsAd.IsAdX()) {
            // 광고 초기화
            Adx2.shared().Init(this);
        }
    }

    @Override
    public void OnShowIntersAD() {
        // The base class version always runs, whatever the AdX check below decides.
        super.OnShowIntersAD();

        if(ConstantsAd.IsAdX()) {
            InterstitialAd.shared().showAd();
        }
    }

    @Override
    public void OnShowRewardAD(String Type) {
        super.OnShowRewardAD(Type);

        if(ConstantsAd.IsAdX()) {
            // Only "9" (Katago ad) and the exact string "1,0" (step ad with that type) show
            // anything here; any other value does nothing beyond the base class call.
            if(Type.equals("9")) {
                RewardedAdKatago.shared().showAd();
            } else if(Type.equals("1,0")) {
                RewardedAdStep.shared().showAdType(Type);
            }
        }
    }

    @Override
    public void OnShowStepRewardAD(String step) {
        super.OnShowStepRewardAD(step);

        if(ConstantsAd.IsAdX()) {
            // The step string is handed unchanged to the step ad, behind the same AdX check.
            RewardedAdStep.shared().showAdStep(step);
        }
    }

    @Override
    public void OnShowBannerAdView() {
        CUtils.LOGD(TAG, "OnShowBannerAdView");
        // Unlike the other ad callbacks, the banner show, hide and reset calls are not gated by
        // ConstantsAd.IsAdX().
        BannerAd.shared().showBannerAdView();
    }

    @Override
    public void OnHideBannerAdView() {
        CUtils.LOGD(TAG, "OnHideBannerAdView");
        BannerAd.shared().hideBannerAdView();
    }

    @Override
    public void OnResetBannerAdState() {
        CUtils.LOGD(TAG, "OnResetBannerAdState");
        BannerAd.shared().resetBannerAdState();
    }


    /************************************************************************/
    // Usual
    //
    @Override
    public void OnShowOverlay() {
        // The three overlay callbacks pass this activity to CUtils helpers and add nothing of
        // their own.
        CUtils.setShowOverlay(this);
    }

    @Override
    public void OnHideOverlay() {
        CUtils.setHideOverlay(this);
    }

    @Override
    public void OnSearchOverlayPackages() {
        CUtils.searchSpecificPackages(this);
    }


    /*************************************************************************************************/
    //
    // Android 13 Notification
    //

    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 this method does nothing, since notifications need no runtime
            // permission there; on the rationale branch only a log line is written and no request
            // is made.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                // FCM SDK (and your app) can post notifications.
                CUtils.LOGD(TAG, "askNotificationPermission: FCM SDK (and your app) can post notifications.");
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // TODO: display an educational UI explaining to the user the features that will be enabled
                //       by them granting the POST_NOTIFICATION permission. This UI should provide the user
                //       "OK" and "No thanks" buttons. If the user selects "OK," directly request the permission.
                //       If the user selects "No thanks," allow the user to continue without notifications.
                CUtils.LOGD(TAG, "askNotificationPermission: display an educational UI");
            } else {
                // Directly ask for the permission
                CUtils.LOGD(TAG, "askNotificationPermission: Directly ask for the permission");
                // The user's answer arrives in the requestPermissionLauncher callback declared
                // above.
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }
}
