// Stand-in for the Kakao SDK's ClientError (com.kakao:v2-common): a client-side failure with its cause.
package com.kakao.sdk.common.model

class ClientError(val reason: ClientErrorCause, val msg: String = reason.name) : RuntimeException(msg)
