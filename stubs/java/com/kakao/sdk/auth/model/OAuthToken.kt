// Stand-in for the Kakao SDK's OAuthToken (com.kakao:v2-auth). CSNSKakao reads only accessToken.
package com.kakao.sdk.auth.model

class OAuthToken(val accessToken: String) {
    override fun toString(): String = "OAuthToken(accessToken=$accessToken)"
}
