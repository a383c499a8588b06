// Stand-in for the Kakao SDK's SharingResult (com.kakao:v2-share): the intent that hands a message to
// KakaoTalk, with the template check's warnings and the template arguments used.
package com.kakao.sdk.share.model

import android.content.Intent

class SharingResult(
    val intent: Intent,
    val warningMsg: Map<String, String>,
    val argumentMsg: Map<String, String>
)
