// Stand-in for the Kakao SDK's UserApiClient (com.kakao:v2-user), which Maven Central does not serve.
// Kakao sign-in is a service that is not rebuilt: this stand-in answers for the local account of this
// machine. The account's access token is the system property `solterio.kakao.token` (the server
// stand-in knows the same token). With the property unset, no account is signed in here:
// KakaoTalk login fails with NotSupported and account login with Cancelled.
// "KakaoTalk installed" means the package manager knows the package com.kakao.talk.
// Callbacks arrive on the main looper, as the real SDK's do after its login screen.
package com.kakao.sdk.user

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause

class UserApiClient private constructor() {

    companion object {
        /** System property holding the local Kakao account's access token. */
        const val TOKEN_PROPERTY = "solterio.kakao.token"

        @JvmStatic
        val instance: UserApiClient by lazy { UserApiClient() }
    }

    private val main = Handler(Looper.getMainLooper())

    /** The token of the current sign-in; logout clears it. */
    @Volatile
    private var token: OAuthToken? = null

    fun isKakaoTalkLoginAvailable(context: Context): Boolean = KakaoSdk.isKakaoTalkInstalled(context)

    fun loginWithKakaoTalk(context: Context, callback: (token: OAuthToken?, error: Throwable?) -> Unit) {
        if (!isKakaoTalkLoginAvailable(context)) {
            answer(callback, null, ClientError(ClientErrorCause.NotSupported, "KakaoTalk is not installed"))
            return
        }
        Log.i("KakaoStandIn", "loginWithKakaoTalk")
        signIn(callback, ClientError(ClientErrorCause.NotSupported, "KakaoTalk has no signed-in account"))
    }

    fun loginWithKakaoAccount(context: Context, callback: (token: OAuthToken?, error: Throwable?) -> Unit) {
        Log.i("KakaoStandIn", "loginWithKakaoAccount")
        signIn(callback, ClientError(ClientErrorCause.Cancelled, "no Kakao account on this machine"))
    }

    fun logout(callback: (error: Throwable?) -> Unit) {
        // Only the in-memory token is dropped; the real SDK also calls Kakao's logout API and
        // clears its stored token.
        val had = token != null
        token = null
        main.post { callback(if (had) null else ClientError(ClientErrorCause.TokenNotFound)) }
    }

    private fun signIn(callback: (OAuthToken?, Throwable?) -> Unit, noAccount: Throwable) {
        val accessToken = System.getProperty(TOKEN_PROPERTY)
        if (accessToken.isNullOrEmpty()) {
            answer(callback, null, noAccount)
            return
        }
        val t = OAuthToken(accessToken)
        token = t
        answer(callback, t, null)
    }

    private fun answer(callback: (OAuthToken?, Throwable?) -> Unit, t: OAuthToken?, e: Throwable?) {
        main.post { callback(t, e) }
    }
}
