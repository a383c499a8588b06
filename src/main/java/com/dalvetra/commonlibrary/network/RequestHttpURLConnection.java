package com.dalvetra.commonlibrary.network;

import android.content.ContentValues;

import com.dalvetra.commonlibrary.utils.CUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 블로킹 HTTP 요청. 메인 스레드가 아닌 곳에서 호출한다.
 * 응답 본문(UTF-8)을 돌려주고, 실패(예외, 2xx 가 아닌 응답)하면 null 을 돌려준다.
 */
public class RequestHttpURLConnection {
    private static final String TAG = "[WebSolterio] " + RequestHttpURLConnection.class.getSimpleName();
    /**
     * Both timeouts are in milliseconds: 10 s to connect and 15 s between reads.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;

    /**
     * params 를 application/x-www-form-urlencoded 로 POST 한다. params 는 null 이어도 된다.
     */
    public String request(String _url, ContentValues params) {
        HttpURLConnection conn = null;
        try {
            // A null params gives an empty body. The POST is still sent.
            byte[] body = encodeParams(params).getBytes(StandardCharsets.UTF_8);
            conn = (HttpURLConnection) new URL(_url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // This must be set before getOutputStream, or writing the body throws.
            conn.setDoOutput(true);
            // The stream is closed before readBody, and getResponseCode there completes the
            // request.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
            return readBody(conn);
        } catch (Exception e) {
            CUtils.LOGE(TAG, "request " + _url + " : " + e);
            return null;
        } finally {
            // This runs on every path, including the early null returns.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * GET 요청.
     */
    public static String getRequest(String _url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(_url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("GET");
            return readBody(conn);
        } catch (Exception e) {
            CUtils.LOGE(TAG, "getRequest " + _url + " : " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // "a=1&b=2" (값은 UTF-8 URL 인코딩), params 가 null 이거나 비었으면 ""
    static String encodeParams(ContentValues params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) return "";
        // Keys and values are both URL-encoded. A null value becomes "key=", and a space is
        // encoded as "+", so {nick: "a b"} gives "nick=a+b".
        for (Map.Entry<String, Object> entry : params.valueSet()) {
            if (sb.length() > 0) sb.append('&');
            Object value = entry.getValue();
            sb.append(encode(entry.getKey())).append('=').append(encode(value == null ? "" : value.toString()));
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 must be supported by every Java platform, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    private static String readBody(HttpURLConnection conn) throws Exception {
        int status = conn.getResponseCode();
        // Any status outside 200..299 gives null. A 2xx with an empty body gives "" instead.
        if (status < 200 || status >= 300) {
            CUtils.LOGE(TAG, "HTTP " + status + " " + conn.getURL());
            return null;
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole body is kept in memory and read in 8 KB chunks.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }
}
