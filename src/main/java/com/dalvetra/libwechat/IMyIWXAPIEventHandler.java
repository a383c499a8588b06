/*
 * Declares request and response callbacks that take untyped objects.
 */
package com.dalvetra.libwechat;

public interface IMyIWXAPIEventHandler {
    void onReq(Object obj);
    void onResp(Object obj);
}
