// Stand-in for the Kakao SDK's ClientErrorCause (com.kakao:v2-common): why a client-side call failed.
package com.kakao.sdk.common.model

enum class ClientErrorCause {
    /** The user (or, in the stand-in, the absence of a local account) stopped the sign-in. */
    Cancelled,
    /** The requested way is not available on this device (e.g. KakaoTalk has no signed-in account). */
    NotSupported,
    /** No token is held, e.g. logout before any login. */
    TokenNotFound
}
