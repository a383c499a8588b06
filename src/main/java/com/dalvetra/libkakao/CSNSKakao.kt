/*
 * Wraps the Kakao SDK's login, logout and feed sharing behind one shared instance. initApplication
 * must run first, because it stores the context that signIn and share read and initializes the SDK
 * with the app key; init then supplies a weakly held activity and the dispatcher that receives
 * login results. signIn tries KakaoTalk login when it is available and falls back to account
 * login, and both paths report to the dispatcher with code 3. share turns the mobile link's query
 * string into app-launch parameters, builds a FeedTemplate, and sends it through KakaoTalk or,
 * when that is unavailable, a browser opened from the stored activity.
 */
package com.dalvetra.libkakao

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.common.util.KakaoCustomTabsClient
import com.kakao.sdk.share.ShareClient
import com.kakao.sdk.share.WebSharerClient
import com.kakao.sdk.template.model.Button
import com.kakao.sdk.template.model.Content
import com.kakao.sdk.template.model.FeedTemplate
import com.kakao.sdk.template.model.Link
import com.kakao.sdk.user.UserApiClient
import com.dalvetra.commonlibrary.BaseGlobalApplication
import com.dalvetra.commonlibrary.login.ISnsResponse
import com.dalvetra.commonlibrary.utils.CUtils
import java.lang.ref.WeakReference

/**
 * Kakao SNS 를 담당하는 Helper
 */
class CSNSKakao private constructor() {
    companion object {
        /**
         * The one eager instance holds all state, so a later init call replaces the activity and
         * dispatcher for every caller.
         */
        private val instance = CSNSKakao()

        @JvmStatic
        fun shared(): CSNSKakao {
            return instance
        }
    }

    /**
     * Only shareWeb reads this, and it returns silently if init was never called or the activity
     * has been collected.
     */
    private var mAct: WeakReference<Activity>? = null
    /**
     * This is set only by initApplication, so calling signIn, share or the share callbacks before
     * it throws UninitializedPropertyAccessException.
     */
    private lateinit var mContext: Context
    /**
     * When this is null, login results are only logged.
     */
    private var mDispatcher: ISnsResponse? = null
    private var TAG = "KAKAO2"

    fun init(act: Activity, dispatcher: ISnsResponse?) {
        CUtils.LOGI("$TAG Init")
        mAct = WeakReference(act)
        mDispatcher = dispatcher
    }

    fun initApplication(context: Context) {
        CUtils.LOGI("$TAG InitApplication")
        mContext = context
        KakaoSdk.init(context, context.getString(com.dalvetra.commonlibrary.R.string.kakao_app_key))
    }

    fun signIn() {
        if (UserApiClient.instance.isKakaoTalkLoginAvailable(mContext)) {
            loginWithKakaoTalk()
        } else {
            UserApiClient.instance.loginWithKakaoAccount(mContext, callback = callback)
        }
    }

    /**
     * Shared by both login paths. The dispatcher gets code 3 for success and for failure.
     */
    private val callback: ((OAuthToken?, Throwable?) -> Unit) = { token, error ->
        if (error != null) {
            CUtils.LOGE("$TAG 카카오계정으로 로그인 실패: $error")
            // Failure is reported with an empty token string.
            mDispatcher?.OnSNSResponse(3, false, "")
        } else if (token != null) {
            CUtils.LOGI("$TAG 카카오계정으로 로그인 성공: " + token.accessToken)
            if (mDispatcher != null)  // 카카오 로그인은 카카오톡 or 카카오 아카운트 어느쪽으로 로그인한 상관 없이
                mDispatcher!!.OnSNSResponse(3, true, token.accessToken)
        }
    }

    private fun loginWithKakaoTalk() {
        // The activity comes from AppManager, not from mAct.
        val act = BaseGlobalApplication.AppManager.shared().GetActivity()
        UserApiClient.instance.loginWithKakaoTalk(act) { token: OAuthToken?, error: Throwable? ->
            if (error != null) {
                CUtils.LOGE("$TAG 카카오톡으로 로그인 실패: $error")
                // A user cancel is reported as failure and ends the attempt. Any other error falls
                // through to account login, whose result then reaches the dispatcher through
                // callback.
                if (error is ClientError && error.reason == ClientErrorCause.Cancelled) {
                    mDispatcher?.OnSNSResponse(3, false, "")
                    return@loginWithKakaoTalk
                    // 의도적 취소로 판단. 로그인 시도 중단
                }
                // 카카오톡 로그인 실패, 카카오계정으로 로그인 시도
                UserApiClient.instance.loginWithKakaoAccount(mContext, callback = callback)
            } else if (token != null) {
                CUtils.LOGI("$TAG 카카오톡으로 로그인 성공: " + token.accessToken + "\"")
                if (mDispatcher != null)  // 카카오 로그인은 카카오톡 or 카카오 아카운트 어느쪽으로 로그인한 상관 없이
                    mDispatcher!!.OnSNSResponse(3, true, token.accessToken)
            }
        }
    }

    /**
     * The result is only logged and is never sent to the dispatcher.
     */
    fun signOut() {
        // 로그아웃
        UserApiClient.instance.logout { error ->
            if (error != null) {
                CUtils.LOGE("$TAG 로그아웃 실패. SDK에서 토큰 삭제됨: $error")
            } else {
                CUtils.LOGI("$TAG 로그아웃 성공. SDK에서 토큰 삭제됨")
            }
        }
    }

    fun share(
        title: String?,
        imgSrc: String?,
        desc: String?,
        pcLink: String?,
        mobileLink: String,
        subType: String?
    ) {
        // The template is built before the availability check, so both share paths send the same
        // content.
        val template = makeShareMessage(mobileLink, subType, pcLink, title, desc, imgSrc)

        // 카카오톡 설치 여부 확인
        if (ShareClient.instance.isKakaoTalkSharingAvailable(mContext)) {
            // 카카오톡으로 카카오톡 공유 가능
            shareDefault(template)
        } else {
            // 카카오톡 미설치: 웹 공유 사용 권장
            shareWeb(template)
        }
    }

    private fun makeShareMessage(
        mobileLink: String,
        subType: String?,
        pcLink: String?,
        title: String?,
        desc: String?,
        imgSrc: String?
    ): FeedTemplate {

        var mobile = mobileLink
        val token =
            Regex("\\?").split(mobile, 0).toTypedArray()
        // Only the part after a single "?" is kept. For example, "path?a=1&b=2" yields "a=1&b=2",
        // while a link with no "?" or with two of them yields an empty string and no parameters.
        mobile = if (token.size == 2) token[1] else ""
        val txtParam = HashMap<String, String>()
        val words: Array<String> =
            Regex("&").split(mobile, 0).toTypedArray()
        for (word in words) {
            // For "a=1=2", the split gives three parts and stores a→"1", dropping the rest. A
            // repeated key keeps its last value, and values are stored exactly as written.
            val param: Array<String> =
                Regex("=").split(word, 0).toTypedArray()
            // "키=값" 형태가 아닌 항목은 건너뜀
            if (param.size >= 2) txtParam[param[0]] = param[1]
        }
        val buttons = ArrayList<Button>()
        // When subType is "2" there is a single app button. Any other value, including null, adds
        // a web button for pcLink and mobileLink ahead of the app button. The app buttons pass
        // txtParam as both the third and the fourth Link argument.
        if (subType != null && subType == "2") {
            buttons.add(
                Button(
                    mContext.getString(R.string.kakao_share_view_app), Link(
                        null, null, txtParam,
                        txtParam
                    )
                )
            )
        } else {
            buttons.add(
                Button(
                    mContext.getString(R.string.kakao_share_view_web), Link(
                        pcLink, mobileLink, null,
                        null
                    )
                )
            )
            buttons.add(
                Button(
                    mContext.getString(R.string.kakao_share_view_app), Link(
                        null, null, txtParam,
                        txtParam
                    )
                )
            )
        }

        // A null title or imgSrc throws NullPointerException here, so share needs both to be set.
        return FeedTemplate(
            content = Content(
                title = title!!,
                imageUrl = imgSrc!!,
                link = Link(
                    pcLink,
                    mobileLink,
                    null,
                    null
                ),
                description = desc
            ),
            buttons = buttons
        )
    }

    //카카오 공유
    private fun shareDefault(defaultFeed: FeedTemplate) {
        // 카카오톡으로 카카오톡 공유 가능
        ShareClient.instance.shareDefault(mContext, defaultFeed) { result, error ->
            if (error != null) { //카카오 공유 실패
                CUtils.LOGE("$TAG 카카오톡 공유 실패: $error")
            } else if (result != null) { // 카카오 공유 성공
                CUtils.LOGI("$TAG 카카오톡 공유 성공 ${result.intent}")
                // The flag is needed because mContext is whatever context initApplication
                // received, and starting an activity from a non-activity context requires a new
                // task.
                result.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                mContext.startActivity(result.intent)

                // 카카오톡 공유 성공
                CUtils.LOGW("$TAG Share Warning Msg: ${result.warningMsg}")
                // These messages are logged for diagnosis only and do not affect the share.
                CUtils.LOGW("$TAG Share Argument Msg: ${result.argumentMsg}")
            }
        }
    }

    private fun shareWeb(defaultFeed: FeedTemplate) {
        //카카오톡 미설치: 웹 공유
        if (mAct != null) {
            // If the activity has been collected, nothing is shared and nothing is logged.
            val activity = mAct!!.get() ?: return
            val uri = WebSharerClient.instance.makeDefaultUrl(defaultFeed)

            // CustomTabs 사용
            try {
                // Success returns early. When no browser supports Custom Tabs, control falls
                // through to the plain browser open below.
                KakaoCustomTabsClient.openWithDefault(activity, uri)
                return
            } catch (e: UnsupportedOperationException) {
                // Unsupported browsers (지원 브라우저가 없을 때 예외처리)
                CUtils.LOGE("$TAG shareWeb 지원 브라우저가 없을 때 예외처리: $e")
            }

            // CustomTabs를 통하지 않고 간단한 외부 브라우저를 사용
            try {
                // If no browser is installed, the failure is only logged and the caller is not
                // told.
                KakaoCustomTabsClient.open(activity, uri)
            } catch (e: ActivityNotFoundException) {
                // Not installed Internet browser (디바이스에 설치된 인터넷 브라우저가 없을 때 예외처리)
                CUtils.LOGE("$TAG shareWeb 디바이스에 설치된 인터넷 브라우저가 없을 때 예외처리: $e")
            }
        }
    }

}
