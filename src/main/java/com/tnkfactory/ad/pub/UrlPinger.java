/*
 * Sends HTTP GET requests to tracking URLs and logs each outcome. pingAll starts one new thread
 * per URL, so requests run in parallel and off the caller's thread. ping replaces every
 * "[ERRORCODE]" in the URL, then uses an HttpsURLConnection with TlsSocketFactory for URLs
 * starting with "https" and a plain HttpURLConnection otherwise, both with 3-second connect and
 * read timeouts. Only the response code is read; the body is never consumed. All the work is
 * static, so the instance returned by getInstance holds no state.
 */
package com.tnkfactory.ad.pub;

import com.tnkfactory.ad.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public final class UrlPinger {
    public static UrlPinger instance;

    public static UrlPinger getInstance() {
        if (instance == null) {
            instance = new UrlPinger();
        }
        return instance;
    }

    public static void pingAll(ArrayList<String> urlList) {
        // A null or empty list starts no threads.
        if (urlList != null && !urlList.isEmpty()) {
            for (final String urlStr : urlList) {
                new Thread(() -> {
                    try {
                        ping(urlStr, 0);
                    } catch (Exception cause) {
                        // A null entry makes ping throw before its own try, and that exception is
                        // only printed here.
                        cause.printStackTrace();
                    }
                }).start();
            }
        }
    }

    /**
     * Every "[ERRORCODE]" in the URL becomes errorCode, which pingAll always passes as 0. A null
     * urlStr skips the replace but then throws at startsWith.
     */
    public static void ping(String urlStr, int errorCode) {
        if (urlStr != null) {
            urlStr = urlStr.replace("[ERRORCODE]", errorCode + "");
        }
        String outcome = null;
        if (!urlStr.startsWith("https")) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(urlStr).openConnection();
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.setDoOutput(false);
                conn.setUseCaches(false);
                conn.setRequestMethod("GET");
                // getResponseCode sends the request and blocks until a status arrives or a timeout
                // fires.
                outcome = "HTTP ResponseCode : " + conn.getResponseCode();
                conn.disconnect();
            } catch (Exception cause) {
                // Any failure, including a malformed URL or a timeout, replaces the outcome with
                // the exception text for the log.
                outcome = cause.toString();
            }
            // always release the connection, also after a failure
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                }
            }
        } else {
            HttpsURLConnection conn = null;
            try {
                conn = (HttpsURLConnection) new URL(urlStr).openConnection();
                conn.setReadTimeout(3000);
                conn.setConnectTimeout(3000);
                conn.setDoOutput(false);
                conn.setUseCaches(false);
                conn.setRequestMethod("GET");
                // The socket factory must be set before getResponseCode, which opens the
                // connection.
                conn.setSSLSocketFactory(new TlsSocketFactory());
                outcome = "Https ResponseCode : " + conn.getResponseCode();
                conn.disconnect();
            } catch (Exception cause) {
                outcome = cause.toString();
                // release the connection after a failure too, as the plain branch does
                if (conn != null) conn.disconnect();
            }
        }
        // Both branches log through the same line, with the outcome text or the exception.
        Logger.d("https invoke " + urlStr + " : return code = " + outcome);
    }
}
