/*
 * Receives callbacks from JavaScript in a web video player and records them in a shared
 * VideoPlayerState. State changes and playback time set once-only flags on that state and post
 * message codes to the handler of the listener's owner. The codes are 100 on start, 125, 150 and
 * 175 at the quarter points, and 200 on completion. sendVideoDuration must run before
 * sendVideoCurrentTime, since progress is only acted on against a positive stored duration.
 */
package com.tnkfactory.ad.pub;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.tnkfactory.ad.Logger;

/**
 * 웹 비디오 플레이어에서 호출되는 자바스크립트 브리지
 */
public final class JsVideoBridge {

    public final VideoPlayerState playerState;

    public JsVideoBridge(VideoPlayerState playerState) {
        this.playerState = playerState;
    }

    /**
     * Maps player error codes to a message; any other code logs with an empty message.
     */
    @JavascriptInterface
    public void sendError(int code) {
        String msg = "";
        switch (code) {
            case 2:
                msg = "invalid parameter.";
                break;
            case 5:
                msg = "HTML5 error.";
                break;
            case 100:
                msg = "video not found.";
                break;
            case 101:
            case 150:
                msg = "not authorized play.";
                break;
        }
        // 오류 로깅
        Logger.e("error #2902 : " + msg);
    }

    @JavascriptInterface
    public void sendReady() {
        // 비디오 플레이 확인
        if (playerState.isPlayer) {
            // When isPlayer is set, a ReadyNotifier for this bridge runs one second later on the
            // Looper of the thread that calls sendReady.
            new Handler().postDelayed(new ReadyNotifier(this), 1000L);
        }
    }

    @JavascriptInterface
    public void sendStateChange(int state) {
        // Every state is stored, including values other than 0 and 1 that trigger nothing.
        playerState.state = state;

        switch (state) {
            case 0:
                // State 0 posts 200 and state 1 posts 100, each at most once per state object,
                // because the flag is set before sending. The flag is set even when the owner
                // handler is null, so no later call sends that message.
                if (playerState.listener != null && !playerState.completed) {
                    playerState.completed = true;
                    // The cast assumes the listener is a PlayerEventHandler; any other listener
                    // type throws ClassCastException.
                    Handler handler = ((PlayerEventHandler) playerState.listener).owner.handler;
                    if (handler != null) {
                        handler.sendEmptyMessage(200);
                    }
                }
                break;

            case 1:
                if (playerState.listener != null && !playerState.started) {
                    playerState.started = true;
                    Handler handler = ((PlayerEventHandler) playerState.listener).owner.handler;
                    if (handler != null) {
                        handler.sendEmptyMessage(100);
                    }
                }
                break;
        }
    }

    @JavascriptInterface
    public void sendVideoDuration(float duration) {
        playerState.duration = duration;
    }

    @JavascriptInterface
    public void sendVideoCurrentTime(float cur) {
        float dur = playerState.duration;
        float dur_cur = dur - cur;
        // (dur - (dur - cur)) / dur equals cur / dur; for example, duration 40 and time 20 give
        // 0.5. With duration 0 the division gives NaN or infinity, but the dur > 0 check below
        // skips that case.
        float prog = (dur - dur_cur) / dur;

        if (dur > 0 && playerState.listener != null) {
            // The checks are independent rather than else-if, so a jump from 0.1 to 0.8 posts 125,
            // 150 and 175 in one call.
            if (prog >= 0.25 && !playerState.firstQuartile) {
                playerState.firstQuartile = true;
                Handler handler = ((PlayerEventHandler) playerState.listener).owner.handler;
                if (handler != null) {
                    handler.sendEmptyMessage(125);
                }
            }
            if (prog >= 0.5 && !playerState.midPoint) {
                playerState.midPoint = true;
                Handler handler = ((PlayerEventHandler) playerState.listener).owner.handler;
                if (handler != null) {
                    handler.sendEmptyMessage(150);
                }
            }
            if (prog >= 0.75 && !playerState.thirdQuartile) {
                playerState.thirdQuartile = true;
                Handler handler = ((PlayerEventHandler) playerState.listener).owner.handler;
                if (handler != null) {
                    handler.sendEmptyMessage(175);
                }
            }
        }
    }
}
