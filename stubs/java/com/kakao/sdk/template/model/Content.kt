// Stand-in for the Kakao SDK's template model Content (com.kakao:v2-template).
package com.kakao.sdk.template.model

/**
 * Has no imageWidth or imageHeight, unlike the real Content.
 */
class Content(
    val title: String,
    val imageUrl: String,
    val link: Link,
    val description: String? = null
)
