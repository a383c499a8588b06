package com.dalvetra.commonlibrary.network;

/**
 * NetworkTask 의 결과 콜백. 메인 스레드에서 호출된다.
 * 실패하면 body 는 null(또는 빈 문자열)이다. code, tag 는 요청할 때 넘긴 값 그대로이다.
 */
public interface INetworkTask {
    /**
     * Because code and tag come back unchanged, one callback can tell several requests apart. This
     * is called on failure too.
     */
    void OnNetworkResult(String body, int code, String tag);
}
