/*
 * Stand-in for the app host's (Weex) engine, which no registry serves: only the base of the modules
 * that the host destroys with their page.
 */
package com.taobao.weex;

public class WXSDKEngine {

    public abstract static class DestroyableModule {

        /** Set by the host before it calls the module's JS methods. */
        public WXSDKInstance mWXSDKInstance;

        /** Called by the host when the page goes. */
        public abstract void destroy();
    }
}
