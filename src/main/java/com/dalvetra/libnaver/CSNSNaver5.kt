/*
 * Wraps the Naver ID login SDK in one shared instance that reports sign-in results to an
 * ISnsResponse dispatcher. Callers call init first, which stores the dispatcher and initializes
 * the SDK with the application context. signIn then authenticates from the activity the app
 * manager supplies, and oauthLoginCallback reports the outcome: the access token on success, or
 * false with an empty string on failure or error.
 */
package com.dalvetra.libnaver

import android.app.Activity
import android.content.Context
import android.util.Log
import com.navercorp.nid.NaverIdLoginSDK
import com.navercorp.nid.oauth.OAuthLoginCallback
import com.dalvetra.commonlibrary.BaseGlobalApplication
import com.dalvetra.commonlibrary.login.ISnsResponse
import com.dalvetra.commonlibrary.utils.CUtils
import java.lang.ref.WeakReference

/**
 * The constructor is private, so the only instance is the one shared() returns.
 */
class CSNSNaver5 private constructor() {

    private var TAG = "NaverLogin5"
    private lateinit var mContext: Context
    /**
     * A weak reference keeps this long-lived singleton from holding the activity in memory.
     */
    private var mAct: WeakReference<Activity>? = null
    private var mDispatcher: ISnsResponse? = null


    private var clientId = "YOUR_NAVER_CLIENT_ID"
    private var clientSecret = "YOUR_NAVER_CLIENT_SECRET"
    private var clientName = "예제앱"


    fun init(act: Activity, dispatcher: ISnsResponse?) {
        CUtils.LOGI(TAG + " initNaver")

        mAct = WeakReference(act)
        mDispatcher = dispatcher
        // The application context outlives the activity, which suits the singleton's lifetime.
        mContext = act.applicationContext

        NaverIdLoginSDK.initialize(mContext, clientId, clientSecret, clientName)
    }

    fun signIn() {
        // Needs init to have run first, since the SDK must be initialized before authenticating.
        NaverIdLoginSDK.authenticate(BaseGlobalApplication.AppManager.shared().GetActivity(), oauthLoginCallback)
    }

    val oauthLoginCallback = object : OAuthLoginCallback {
        override fun onSuccess() {
            // 로그인 성공시 처리합니다.
            val accessToken = NaverIdLoginSDK.getAccessToken()
            Log.d(TAG, "네이버 로그인 성공")

            // 4: Naver provider code for the dispatcher
            mDispatcher!!.OnSNSResponse(4, true, accessToken)
        }

        override fun onFailure(httpStatus: Int, message: String) {
            // 로그인 실패시 처리합니다.
            val errorCode = NaverIdLoginSDK.getLastErrorCode().code
            val errorDesc = NaverIdLoginSDK.getLastErrorDescription()
            Log.e(TAG, "errorCode:$errorCode, errorDesc:$errorDesc")
            mDispatcher?.OnSNSResponse(4, false, "")
        }

        override fun onError(errorCode: Int, message: String) {
            // Both failure paths report through onFailure, which logs the SDK's last error code
            // and description and reports the failure to the dispatcher.
            onFailure(errorCode, message)
        }
    }

    /**
     * Only the SDK is told to log out; the dispatcher gets no response.
     */
    fun signOut() {
        NaverIdLoginSDK.logout()
    }

    companion object {
        /**
         * The instance is created once, so the state init stores is shared by every caller.
         */
        private val instance = CSNSNaver5()

        @JvmStatic
        fun shared(): CSNSNaver5 {
            return instance
        }
    }

}
