/*
 * Stand-in for the app host's (uni-app) callback that carries an answer back to JS.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {

    void invoke(Object data);
}
