// Stand-in for the Naver login SDK's NaverIdLoginSDK (com.navercorp.nid:oauth), not served by Maven Central.
// Naver sign-in is a service that is not rebuilt: authenticate answers for the local account of this
// machine, whose access token is the system property `solterio.naver.token` (the server stand-in knows
// the same token). With the property unset the login ends in onFailure with user_cancel; before
// initialize it ends in onError. The callback runs on the main looper; logout drops the token.
package com.navercorp.nid

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.navercorp.nid.oauth.NidOAuthErrorCode
import com.navercorp.nid.oauth.OAuthLoginCallback

object NaverIdLoginSDK {
    /** System property holding the local Naver account's access token. */
    const val TOKEN_PROPERTY = "solterio.naver.token"

    private var clientId: String? = null
    private var accessToken: String? = null
    private var lastError = NidOAuthErrorCode.NONE

    /**
     * clientSecret and clientName are ignored in this stub; the real SDK keeps them and sends the
     * secret with its token request.
     */
    fun initialize(context: Context, clientId: String, clientSecret: String, clientName: String) {
        this.clientId = clientId
    }

    fun authenticate(context: Context, launcher: OAuthLoginCallback) {
        val main = Handler(Looper.getMainLooper())
        if (clientId == null) {
            lastError = NidOAuthErrorCode.SDK_IS_NOT_INITIALIZED
            main.post { launcher.onError(-1, lastError.description) }
            return
        }
        val token = System.getProperty(TOKEN_PROPERTY)
        if (token.isNullOrEmpty()) {
            lastError = NidOAuthErrorCode.CLIENT_USER_CANCEL
            main.post { launcher.onFailure(0, lastError.description) }
            return
        }
        accessToken = token
        lastError = NidOAuthErrorCode.NONE
        main.post { launcher.onSuccess() }
    }

    fun getAccessToken(): String? = accessToken

    fun getLastErrorCode(): NidOAuthErrorCode = lastError

    fun getLastErrorDescription(): String? = lastError.description

    fun logout() {
        accessToken = null
    }
}
