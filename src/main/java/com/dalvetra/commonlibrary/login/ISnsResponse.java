/*
 * Callback for an SNS sign-in outcome: provider code, success flag, text.
 */
package com.dalvetra.commonlibrary.login;

public interface ISnsResponse {
    void OnSNSResponse(int provider, boolean result, String txt);
}
