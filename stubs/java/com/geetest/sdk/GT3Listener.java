/*
 * Stand-in for the captcha SDK's listener (com.geetest.sdk), which can't be had here: the callbacks
 * through which GT3GeetestUtils reports the flow.
 */
package com.geetest.sdk;

public interface GT3Listener {

    void onDialogReady(String s);

    void onReceiveCaptchaCode(int i);

    void onDialogResult(String s);

    void onStatistics(String s);

    void onClosed(int i);

    void onSuccess(String s);

    void onFailed(GT3ErrorBean gt3ErrorBean);

    void onButtonClick();
}
