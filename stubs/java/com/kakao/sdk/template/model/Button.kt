// Stand-in for the Kakao SDK's template model Button (com.kakao:v2-template).
package com.kakao.sdk.template.model

class Button(val title: String, val link: Link)
