// Stand-in for the Naver login SDK's NidOAuthErrorCode (com.navercorp.nid:oauth): the last login error.
package com.navercorp.nid.oauth

/**
 * Only three codes are defined here; the real enum has many more.
 */
enum class NidOAuthErrorCode(val code: String, val description: String) {
    NONE("", ""),
    SDK_IS_NOT_INITIALIZED("sdk_is_not_initialized", "initialize was not called"),
    CLIENT_USER_CANCEL("user_cancel", "no Naver account on this machine")
}
