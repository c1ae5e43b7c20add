/*
 * Stand-in for the app host's (uni-app) module base, which no registry serves.
 */
package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKInstance;

public abstract class UniModule {

    /** Set by the host before it calls the module's JS methods. */
    public WXSDKInstance mUniSDKInstance;
}
