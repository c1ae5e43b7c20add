/*
 * Stand-in for the app host's (uni-app / Weex) page instance, which no registry serves: the host hands
 * the same instance to both kinds of module, as mWXSDKInstance and as mUniSDKInstance.
 */
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {

    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
