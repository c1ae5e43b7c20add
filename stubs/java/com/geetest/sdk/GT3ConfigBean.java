/*
 * Stand-in for the captcha SDK's configuration (com.geetest.sdk), which can't be had here: it holds
 * the settings that GT3GeetestUtils reads.
 */
package com.geetest.sdk;

import com.geetest.sdk.utils.GT3ServiceNode;

import org.json.JSONObject;

public class GT3ConfigBean {

    int pattern;
    boolean canceledOnTouchOutside;
    String lang;
    GT3ServiceNode serviceNode = GT3ServiceNode.NODE_CHINA;
    int webviewTimeout;
    int timeout;
    JSONObject api1Json;
    GT3Listener listener;

    public void setPattern(int pattern) {
        this.pattern = pattern;
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setGt3ServiceNode(GT3ServiceNode serviceNode) {
        this.serviceNode = serviceNode;
    }

    public void setWebviewTimeout(int webviewTimeout) {
        this.webviewTimeout = webviewTimeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setApi1Json(JSONObject api1Json) {
        this.api1Json = api1Json;
    }

    public void setListener(GT3Listener listener) {
        this.listener = listener;
    }
}
