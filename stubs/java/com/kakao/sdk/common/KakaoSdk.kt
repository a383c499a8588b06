// Stand-in for the Kakao SDK's KakaoSdk (com.kakao:v2-common), which Maven Central does not serve.
// Only what CSNSKakao calls: init(context, appKey). The key is kept for the share stand-ins.
package com.kakao.sdk.common

import android.content.Context

object KakaoSdk {
    /** The native app key given to init; share links carry it. */
    lateinit var appKey: String
        private set

    lateinit var applicationContext: Context
        private set

    fun init(context: Context, appKey: String) {
        this.applicationContext = context.applicationContext ?: context
        this.appKey = appKey
    }

    /** Kakao's own app; the stand-in treats KakaoTalk as installed when the package manager knows it. */
    internal const val KAKAOTALK_PACKAGE = "com.kakao.talk"

    internal fun isKakaoTalkInstalled(context: Context): Boolean =
        try {
            context.packageManager.getPackageInfo(KAKAOTALK_PACKAGE, 0)
            true
        } catch (e: Exception) {
            false
        }
}
