/*
 * Stand-in for the app host's (Weex) callback that carries an answer back to JS.
 */
package com.taobao.weex.bridge;

public interface JSCallback {

    void invoke(Object data);
}
