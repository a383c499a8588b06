package com.dalvetra.commonlibrary.network;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;

import com.dalvetra.commonlibrary.utils.CUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 요청은 백그라운드 스레드에서 보내고, 결과는 메인 스레드에서 INetworkTask 로 돌려준다.
 * 작업 스레드에서 시작해도 된다.
 * useGet 이 false 면 params 를 form 으로 POST, true 면 params 를 query 로 붙여 GET 한다.
 */
public class NetworkTask {
    private static final String TAG = "[WebSolterio] " + NetworkTask.class.getSimpleName();
    /**
     * Each concurrent request gets its own thread, and idle threads are reused.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final String url;
    private final ContentValues params;
    private final INetworkTask callback;
    private final int code;
    private final String tag;
    private final boolean useGet;

    public NetworkTask(String url, ContentValues params, INetworkTask callback, int code, String tag) {
        this(url, params, callback, code, tag, false);
    }

    public NetworkTask(String url, ContentValues params, INetworkTask callback, int code, String tag, boolean useGet) {
        this.url = url;
        this.params = params;
        this.callback = callback;
        this.code = code;
        this.tag = tag;
        this.useGet = useGet;
    }

    public void execute() {
        // The Handler is bound to the main looper, so the callback runs on the main thread
        // whatever thread calls execute.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            String body;
            if (useGet) {
                // Both branches return null on any failure, and that null is passed to the
                // callback as it is.
                body = RequestHttpURLConnection.getRequest(url + buildQuery(url, params));
            } else {
                body = new RequestHttpURLConnection().request(url, params);
            }
            CUtils.LOGD(TAG, "execute " + url + " -> " + (body == null ? "null" : body.length() + " chars"));
            final String result = body;
            mainHandler.post(() -> {
                // With a null callback the request is still sent and the result is dropped.
                if (callback != null) callback.OnNetworkResult(result, code, tag);
            });
        });
    }

    // "?a=1&b=2" (url 에 이미 '?' 가 있으면 "&a=1&b=2"), params 가 비었으면 ""
    private static String buildQuery(String url, ContentValues params) {
        String query = RequestHttpURLConnection.encodeParams(params);
        if (query.isEmpty()) return "";
        // For example, url "a.php?x=1" with b=2 gives "&b=2", and url "a.php" gives "?b=2".
        return (url.contains("?") ? "&" : "?") + query;
    }
}
