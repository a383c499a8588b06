/*
 * Manages one rewarded ad from the ADX SDK. Init stores the activity and starts a load, showAd
 * displays a loaded ad, and the SDK listener drives the rest. On a reward, the subclass's
 * rewardUser decides what happens. earnedReward posts an encrypted token and account fields to the
 * subclass's SSV URL and, depending on the server's JSON reply, sends a CMD_AD_REWARDED message to
 * the main activity's web view on the UI thread. Subclasses set the TAG, ad unit ID, SSV URL and
 * mType in their constructors. After onDestroy releases the SDK object and the activity, Init must
 * run again.
 */
package com.dalvetra.libadx.adx2.rewardedad.adx;

import android.app.Activity;
import android.content.ContentValues;

import com.dalvetra.commonlibrary.BaseGlobalApplication;
import com.dalvetra.commonlibrary.R;
import com.dalvetra.commonlibrary.constants.Constants;
import com.dalvetra.commonlibrary.constants.ConstantsAd;
import com.dalvetra.commonlibrary.network.AESCipher;
import com.dalvetra.commonlibrary.network.INetworkTask;
import com.dalvetra.commonlibrary.network.NetworkTask;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.libadx.adx2.Adx2;

import org.json.JSONException;
import org.json.JSONObject;


abstract class RewardedAd {
    protected String TAG = "ADX:RewardedAd";
    protected com.adxcorp.ads.RewardedAd rewardedAd;
    private String adUnitId = "";
    private String ssvUrl = "";
    /**
     * Guards against overlapping loads: it is set when a load starts and cleared by onAdLoaded,
     * onAdError or onAdFailedToShow, so another loadAd call in between returns at once.
     */
    private boolean bRequesting = false;
    protected Activity mAct = null;
    /**
     * earnedReward reads mType and mStep to look up the ad number, type and amount in ConstantsAd,
     * so they must be set before the ad is shown.
     */
    protected String mType = "0";
    protected String mStep = "0";

    public RewardedAd() {
        setTAG("ADX:RewardedAd");
    }

    public void setTAG(String pTAG) {
        this.TAG = pTAG;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getSsvUrl() {
        return ssvUrl;
    }

    public void setSsvUrl(String ssvUrl) {
        this.ssvUrl = ssvUrl;
    }

    /**
     * Does nothing when ads are disabled or act is null; otherwise the activity is kept for SDK
     * objects, overlays, toasts and UI-thread posts.
     */
    public void Init(Activity act) {
        if (!ConstantsAd.AD_ENABLE) {
            return;
        }
        if (act == null) {
            return;
        }

        this.mAct = act;

        CUtils.LOGD(this.TAG, "Init");

        loadAd();
    }

    public void loadAd() {
        if (!ConstantsAd.AD_ENABLE_REWARD) {
            return;
        }
        if (bRequesting) {
            return;
        }

        CUtils.LOGD(this.TAG, "loadAd");
        bRequesting = true;

        // No SDK object can be built without an activity, so Init must have run first.
        if (mAct == null) {
            return;
        }

        // Each load builds a new SDK ad object and listener, replacing the previous reference; an
        // object whose load failed is destroyed in onAdError.
        rewardedAd = new com.adxcorp.ads.RewardedAd(mAct, getAdUnitId());
        // The final copy lets onAdError destroy the exact object this listener belongs to, even if
        // a later load has replaced the field.
        final com.adxcorp.ads.RewardedAd ad = rewardedAd;
        rewardedAd.setRewardedAdListener(new com.adxcorp.ads.RewardedAd.RewardedAdListener() {
            @Override
            public void onAdLoaded() {
                CUtils.LOGD(TAG, "RewardedAd onAdLoaded");
                bRequesting = false;
            }

            @Override
            public void onAdError(int errorCode) {
                bRequesting = false;
                ad.destroy();
                CUtils.LOGE(TAG + ":RewardedAd onAdError : " + errorCode);
                // The activity may have been cleared by onDestroy before the callback runs, hence
                // the check before hiding the overlay.
                if (mAct != null) {
                    Adx2.setHideOverlay(mAct);
                }
            }

            @Override
            public void onAdClicked() {
                CUtils.LOGD(TAG, "RewardedAd onAdClicked");
            }

            @Override
            public void onAdImpression() {
                CUtils.LOGD(TAG, "RewardedAd onAdImpression");
            }

            @Override
            public void onAdClosed() {
                // The reload below calls the field's current SDK object directly rather than
                // loadAd, so neither the reward-enabled check nor the bRequesting flag applies to
                // it.
                CUtils.LOGD(TAG, "RewardedAd onAdClosed");
                // Preload the next ad once the current one is dismissed
                rewardedAd.loadAd();
                if (mAct != null) {
                    Adx2.setHideOverlay(mAct);
                }
            }

            @Override
            public void onAdRewarded() {
                CUtils.LOGD(TAG, "RewardedAd onAdRewarded");
                if (mAct != null) {
                    Adx2.setHideOverlay(mAct);
                }

                // The overlay is hidden before the subclass's reward handling, so it is gone
                // before any server call or web message.
                rewardUser();
            }

            @Override
            public void onAdFailedToShow() {
                // Clearing the flag lets the fallback in showAd start a fresh load through loadAd.
                bRequesting = false;
                CUtils.LOGD(TAG, "RewardedAd onAdFailedToShow");
                if (mAct != null) {
                    Adx2.setHideOverlay(mAct);
                }
            }
        });
        rewardedAd.loadAd();
    }

    /**
     * Called from onAdRewarded; a subclass either runs earnedReward or messages the web view
     * directly.
     */
    protected abstract void rewardUser();

    /**
     * Builds the web message sent when the server answers result true with code 0000; type is
     * mType as read when the response arrives.
     */
    abstract protected String formatSuccessData(String type, String code);

    /**
     * Raises the overlay first. If no ad is ready, it starts a load and shows a no-ads toast
     * instead of showing an ad, and hides the overlay again, as it does with rewarded ads off.
     */
    public void showAd() {

        if (mAct == null) {
            return;
        }
        Adx2.setShowOverlay(mAct);
        if (ConstantsAd.AD_ENABLE_REWARD) {
            // Both checks are needed because the field is null before the first load and after
            // onDestroy.
            if (rewardedAd != null
                    && rewardedAd.isLoaded()) {
                rewardedAd.show();
            } else {
                CUtils.LOGD(TAG, "The rewarded ad wasn't loaded yet.");
                loadAd();
                CUtils.ShowToast(mAct.getString(R.string.NO_ADS));
                Adx2.setHideOverlay(mAct);
            }
        } else {
            Adx2.setHideOverlay(mAct);
        }
    }

    /**
     * Sends the reward claim to getSsvUrl() as form fields: N nick, P saved password, T ad type, A
     * amount, S step, gTime server-format time and gCustom the token.
     */
    public void earnedReward() {
        String nick = CUtils.GetPrefString("SOLTERIO_NICK");
        String pw = CUtils.GetPrefString("SOLTERIO_PW2");
        String gTime = CUtils.GetTimeStringForOurWebServer();
        // Encrypted "adNum^nick^time" token for server-side verification
        String tmp = String.format("%s^%s^%s", ConstantsAd.GetAdNum(mType), nick, gTime);
        String s = AESCipher.Encode(tmp);
        // The encrypted token is URL-encoded before it is put in the fields.
        String gCustom = Constants.GetUrlEncode(s);

        ContentValues args = new ContentValues();
        args.put("N", nick);
        args.put("P", pw);
        args.put("T", ConstantsAd.GetAdType(mType));
        args.put("A", ConstantsAd.GetAdAmount(mType, mStep));
        args.put("S", mStep);
        args.put("gTime", gTime);
        args.put("gCustom", gCustom);
        String url = getSsvUrl();

        CUtils.LOGD(TAG, url);
        CUtils.LOGD(TAG, "N:" + args.getAsString("N"));
        // Only the password is masked; every other field is logged as sent.
        CUtils.LOGD(TAG, "P:***");
        CUtils.LOGD(TAG, "T:" + args.getAsString("T"));
        CUtils.LOGD(TAG, "A:" + args.getAsString("A"));
        CUtils.LOGD(TAG, "gTime:" + args.getAsString("gTime"));
        CUtils.LOGD(TAG, "gCustom:" + args.getAsString("gCustom"));

        new NetworkTask(url, args, new INetworkTask() {
            @Override
            public void OnNetworkResult(String result, int requestCode, String requestId) {
                try {
                    // A null or empty reply shows a server-error toast and ends without any web
                    // message.
                    if (result == null || result.isEmpty()) {
                        CUtils.LOGD(TAG, "Server response is null or empty.");
                        if (mAct != null) {
                            CUtils.ShowToast(mAct.getString(R.string.ERROR_SERVER_RESPONSE));
                        }
                        return;
                    }
                    JSONObject jo = new JSONObject(result);
                    boolean success = jo.getBoolean("result");
                    // mType is read here, when the response arrives, not when the request was
                    // built.
                    String mTyp = mType;
                    if (success) {
                        CUtils.LOGD(TAG, "onUserEarnedReward RESULT " + result);
                        String lgn_code = jo.getString("code");
                        CUtils.LOGD(TAG, "code: " + lgn_code);
                        CUtils.LOGD(TAG, "mType: " + mTyp);
                        // Only code 0000 sends the subclass's success data, e.g. "9,0000" for type
                        // 9 in RewardedAdKatago; any other code only shows a toast.
                        if (lgn_code.equals("0000")) {
                            String sData = formatSuccessData(mTyp, lgn_code);
                            NotifyToWebRewarded(sData);
                        } else {
                            CUtils.ShowToast("code" + " : " + lgn_code);
                            CUtils.LOGD(TAG, "error code:" + lgn_code);
                        }
                    } else {
                        // With result false, a non-0000 code is toasted and sent as type,code,
                        // e.g. "2,E1"; result false with 0000 does nothing.
                        String lgn_code = jo.getString("code");
                        if (!lgn_code.equals("0000")) {
                            CUtils.ShowToast("code" + " : " + lgn_code);
                            CUtils.LOGD(TAG, "error code:" + lgn_code);
                            NotifyToWebRewarded(mTyp + "," + lgn_code);
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing result or code key lands here; the message is
                    // toasted and nothing is sent to the web view.
                    e.printStackTrace();
                    CUtils.LOGD(TAG, e.getMessage());
                    CUtils.ShowToast(e.getMessage());
                }
            }
        }, -1, "").execute();
    }

    /**
     * Runs SendToWebView with CMD_AD_REWARDED and sData on the activity's UI thread; returns
     * silently once the activity has been cleared.
     */
    protected void NotifyToWebRewarded(final String sData) {
        CUtils.LOGD(TAG, "NotifyToWebRewarded sData:" + sData);
        if (mAct == null) {
            return;
        }

        final Runnable mRunnable =
                () -> BaseGlobalApplication.AppManager.shared().GetBaseMainActivity().SendToWebView("CMD_AD_REWARDED", sData);
        this.mAct.runOnUiThread(mRunnable);
    }

    /**
     * Afterwards showAd and loadAd return without effect until Init supplies an activity again.
     */
    public void onDestroy() {
        if (rewardedAd != null) {
            rewardedAd.destroy();
            rewardedAd = null;
        }

        if (this.mAct != null) {
            this.mAct = null;
        }
    }
}
