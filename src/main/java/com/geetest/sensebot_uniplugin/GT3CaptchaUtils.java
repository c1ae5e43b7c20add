/*
 * Bridges a Weex JavaScript page to the Geetest GT3 captcha SDK, exposing setup, two verification
 * flows and the result dialogs as module methods. initWithAPI1 must run first: it stores both URLs
 * and creates the SDK object and config bean that every other method reads. The setters tune the
 * config bean, then a start method installs a listener and launches the custom flow. In
 * startCaptcha the module fetches the register parameters itself (RequestAPI1) and posts the
 * dialog result (RequestAPI2). In startAsyncTaskCaptcha the page makes both requests and hands the
 * results back through setAsyncTaskRegisterResult and setAsyncTaskValidateResult.
 */
package com.geetest.sensebot_uniplugin;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.geetest.sdk.GT3ConfigBean;
import com.geetest.sdk.GT3ErrorBean;
import com.geetest.sdk.GT3GeetestUtils;
import com.geetest.sdk.GT3Listener;
import com.geetest.sdk.utils.GT3ServiceNode;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

public class GT3CaptchaUtils extends WXSDKEngine.DestroyableModule {

    private static final String TAG = "Geetest";
    /**
     * Register URL read by RequestAPI1 and validate URL read by RequestAPI2; initWithAPI1 is the
     * only place that sets either.
     */
    private String captchaURL;
    private String validateURL;
    /**
     * Both objects are created in initWithAPI1. The setters and start methods use them without
     * null checks, so calling any of them before initWithAPI1 throws a NullPointerException.
     */
    private GT3GeetestUtils gt3GeetestUtils;
    private GT3ConfigBean gt3ConfigBean;

    private static JSONObject api1Json;


    /**
     * 传递API1、API2参数
     *
     * @param captchaURL  API1 json获取captcha验证参数
     * @param validateURL API2 二次验证的url
     */
    @JSMethod(uiThread = false)
    public void initWithAPI1(String captchaURL, String validateURL) {
        // Any failure during setup is only printed. The fields then stay null, or keep whatever a
        // previous call left in them.
        try {
            Log.i(TAG, "initWithAPI1");
            this.captchaURL = captchaURL;
            this.validateURL = validateURL;
            Log.i(TAG, "api1、api2: " + captchaURL + "   " + validateURL);
            gt3GeetestUtils = new GT3GeetestUtils(mWXSDKInstance.getContext());
            gt3ConfigBean = new GT3ConfigBean();
            // Pattern 1 is the default. A later setPattern call overrides it, but any setter
            // called before this line is lost, because a fresh bean replaces the old one.
            gt3ConfigBean.setPattern(1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取SDK版本号
     *
     * @return 返回sdk当前版本号
     */
    @JSMethod(uiThread = false)
    public String sdkVersion() {
        // Static SDK call, so it works even before initWithAPI1.
        Log.i(TAG, "sdkVersion--->");
        return GT3GeetestUtils.getVersion();
    }

    /**
     * 设置验证展示模式
     *
     * @param pattern 展示模式
     */
    @JSMethod(uiThread = false)
    public void setPattern(int pattern) {
        Log.i(TAG, "setPattern--->" + pattern);
        // Like the other setters, this only writes to the config bean. Settings reach the SDK when
        // a start method passes the bean to init.
        gt3ConfigBean.setPattern(pattern);
    }

    /**
     * 用于设置客户自定义界面箱以外是否可以点击关闭
     *
     * @param canceledOnTouchOutside 是否可以关闭弹窗，即点击窗外部分是否可以关闭弹窗
     */
    @JSMethod(uiThread = false)
    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        Log.i(TAG, "setCanceledOnTouchOutside--->" + canceledOnTouchOutside);
        gt3ConfigBean.setCanceledOnTouchOutside(canceledOnTouchOutside);
    }

    /**
     * 设置语言
     *
     * @param language 语言
     */
    @JSMethod(uiThread = false)
    public void setLang(String language) {
        Log.i(TAG, "setLang--->" + language);
        gt3ConfigBean.setLang(language);
    }

    /**
     * 选择服务器节点
     *
     * @param serviceNode 0为中国节点，其他值为北美节点
     */
    @JSMethod(uiThread = false)
    public void setGt3ServiceNode(int serviceNode) {
        Log.i(TAG, "setGt3ServiceNode--->" + serviceNode);
        // Only 0 selects the China node; any other value, including negatives, selects North
        // America.
        gt3ConfigBean.setGt3ServiceNode(serviceNode == 0?GT3ServiceNode.NODE_CHINA:GT3ServiceNode.NODE_NORTH_AMERICA);
    }

    /**
     * 设置WebView超时时间
     */
    @JSMethod(uiThread = false)
    public void setWebviewTimeout(int webviewTimeout) {
        Log.i(TAG, "setWebviewTimeout--->" + webviewTimeout);
        gt3ConfigBean.setWebviewTimeout(webviewTimeout);
    }

    /**
     * 设置请求超时时间
     *
     * @param timeout 超时时间
     */
    @JSMethod(uiThread = false)
    public void setTimeout(int timeout) {
        Log.i(TAG, "setTimeout--->" + timeout);
        gt3ConfigBean.setTimeout(timeout);
    }

    /**
     * 设置异步调用第一步的结果，并继续验证流程
     */
    @JSMethod(uiThread = true)
    public void setAsyncTaskRegisterResult(JSONObject jsonObject) {
        Log.i(TAG, "setApi1Json--->" + jsonObject);
        // The fastjson object is a Map, so the org.json Map constructor converts it. Null stays
        // null, and getGeetest then continues the flow with whatever was set.
        gt3ConfigBean.setApi1Json(jsonObject == null ? null : new org.json.JSONObject(jsonObject));
        gt3GeetestUtils.getGeetest();
    }

    /**
     * 开启验证
     * <p>
     * 点击按钮时从网络获取API1参数，验证结果提交到API2
     */
    @JSMethod(uiThread = true)
    public void startCaptcha(final JSCallback failedListener, final JSCallback api2Params, final JSCallback closedCallBack) {
        // Each start call installs a new listener on the shared bean, replacing the callbacks from
        // any earlier start.
        gt3ConfigBean.setListener(new GT3Listener() {

            @Override
            public void onDialogReady(String s) {
                Log.e(TAG, "GT3BaseListener-->onDialogReady-->" + s);
            }

            @Override
            public void onReceiveCaptchaCode(int i) {
                Log.e(TAG, "GT3BaseListener-->onReceiveCaptchaCode-->" + i);
            }

            @Override
            public void onDialogResult(String s) {
                Log.e(TAG, "GT3BaseListener-->onDialogResult-->" + s);

                // The three named fields are copied out of the SDK result string. If parsing
                // throws JSONException, the page still gets the object with whatever fields were
                // already put.
                JSONObject jsonObject = new JSONObject();
                try {
                    com.alibaba.fastjson.JSONObject fastJSON = JSONObject.parseObject(s);
                    jsonObject.put("geetest_challenge", fastJSON.getString("geetest_challenge"));
                    jsonObject.put("geetest_validate", fastJSON.getString("geetest_validate"));
                    jsonObject.put("geetest_seccode", fastJSON.getString("geetest_seccode"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The page only sees the values; the module itself still makes the validation
                // request below.
                api2Params.invoke(jsonObject);
                Log.e(TAG, "onDialogResult: " + jsonObject.toString());

                // The raw result string, not the reduced object, becomes the POST body sent to the
                // validate URL.
                new RequestAPI2().execute(s);
            }

            @Override
            public void onStatistics(String s) {
                Log.e(TAG, "GT3BaseListener-->onStatistics-->" + s);
            }

            @Override
            public void onClosed(int i) {
                Log.e(TAG, "GT3BaseListener-->onClosed-->" + i);
                JSONObject dataJson = new JSONObject();
                // The SDK's close code is passed through unchanged.
                dataJson.put("closedNumber", i);
                closedCallBack.invoke(dataJson);
            }

            @Override
            public void onSuccess(String s) {
                Log.e(TAG, "GT3BaseListener-->onSuccess-->" + s);
                JSONObject dataJson = new JSONObject();
                try {
                    // Success is reported through the failure callback with both error fields
                    // null, so the page tells success from failure by a null error_code.
                    dataJson.put("error_code", null);
                    dataJson.put("error_msg", null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                failedListener.invoke(dataJson);
            }

            @Override
            public void onFailed(GT3ErrorBean gt3ErrorBean) {
                Log.e(TAG, "GT3BaseListener-->onFailed-->" + gt3ErrorBean.toString());
                JSONObject dataJson = new JSONObject();
                try {
                    dataJson.put("error_code", gt3ErrorBean.errorCode);
                    dataJson.put("error_msg", gt3ErrorBean.errorDesc);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                failedListener.invoke(dataJson);
            }

            @Override
            public void onButtonClick() {
                // Clicking starts the background register request; getGeetest is called only when
                // it finishes, in RequestAPI1.onPostExecute.
                new RequestAPI1().execute();
            }
        });
        // init must come before startCustomFlow so the listener and settings are in place when the
        // flow starts.
        gt3GeetestUtils.init(gt3ConfigBean);
        gt3GeetestUtils.startCustomFlow();
    }

    /**
     * 以动画的形式显示成功
     */
    @JSMethod(uiThread = true)
    public void showSuccessDialog() {
        // Runs on the UI thread because it drives the SDK dialog, unlike the configuration setters
        // above.
        gt3GeetestUtils.showSuccessDialog();
    }

    /**
     * 以动画的形式显示失败
     */
    @JSMethod(uiThread = true)
    public void showFailedDialog() {
        gt3GeetestUtils.showFailedDialog();
    }

    /**
     * 第二步的结果，进而显示验证结果
     */
    @JSMethod(uiThread = true)
    public void setAsyncTaskValidateResult(JSONObject jsonObject) {

        // A missing response counts as a failure.
        if (jsonObject == null) {
            gt3GeetestUtils.showFailedDialog();
            return;
        }

        String result = jsonObject.getString("result");

        // Only the exact strings "true" and "false" act. Any other value, or a missing result,
        // shows neither dialog, and the dialog stays as it is.
        if ("true".equals(result)) {
            gt3GeetestUtils.showSuccessDialog();
        } else if ("false".equals(result)) {
            gt3GeetestUtils.showFailedDialog();
        }
    }


    /**
     * 开启验证
     * <p>
     * 第一步的结果一定要设置，保证请求API一定可以成功
     */
    @JSMethod(uiThread = true)
    public void startAsyncTaskCaptcha(final JSCallback failedListener, final JSCallback api1Params, final JSCallback api2Params, final JSCallback closedCallBack) {
        // The listener matches startCaptcha's except in two places: onDialogResult makes no
        // request, and onButtonClick signals the page instead of fetching.
        gt3ConfigBean.setListener(new GT3Listener() {

            @Override
            public void onDialogReady(String s) {
                Log.e(TAG, "GT3BaseListener-->onDialogReady-->" + s);
            }

            @Override
            public void onReceiveCaptchaCode(int i) {
                Log.e(TAG, "GT3BaseListener-->onReceiveCaptchaCode-->" + i);
            }

            @Override
            public void onDialogResult(String s) {
                Log.e(TAG, "GT3BaseListener-->onDialogResult-->" + s);

                JSONObject jsonObject = new JSONObject();
                try {
                    com.alibaba.fastjson.JSONObject fastJSON = JSONObject.parseObject(s);
                    jsonObject.put("geetest_challenge", fastJSON.getString("geetest_challenge"));
                    jsonObject.put("geetest_validate", fastJSON.getString("geetest_validate"));
                    jsonObject.put("geetest_seccode", fastJSON.getString("geetest_seccode"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Nothing is posted here. The page must send these values to its server and report
                // back through setAsyncTaskValidateResult.
                api2Params.invoke(jsonObject);
                Log.e(TAG, "onDialogResult: " + jsonObject.toString());
            }

            @Override
            public void onStatistics(String s) {
                Log.e(TAG, "GT3BaseListener-->onStatistics-->" + s);
            }

            @Override
            public void onClosed(int i) {
                Log.e(TAG, "GT3BaseListener-->onClosed-->" + i);
                JSONObject dataJson = new JSONObject();
                dataJson.put("closedNumber", i);
                closedCallBack.invoke(dataJson);
            }

            @Override
            public void onSuccess(String s) {
                Log.e(TAG, "GT3BaseListener-->onSuccess-->" + s);
                JSONObject dataJson = new JSONObject();
                try {
                    dataJson.put("error_code", null);
                    dataJson.put("error_msg", null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                failedListener.invoke(dataJson);
            }

            @Override
            public void onFailed(GT3ErrorBean gt3ErrorBean) {
                Log.e(TAG, "GT3BaseListener-->onFailed-->" + gt3ErrorBean.toString());
                JSONObject dataJson = new JSONObject();
                try {
                    dataJson.put("error_code", gt3ErrorBean.errorCode);
                    dataJson.put("error_msg", gt3ErrorBean.errorDesc);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                failedListener.invoke(dataJson);
            }

            @Override
            public void onButtonClick() {
                Log.e(TAG, "onButtonClick: " + api1Json);

                JSONObject dataJson = new JSONObject();
                dataJson.put("onClick", true);
                // The page receives {"onClick": true}. It must then fetch the register parameters
                // and pass them to setAsyncTaskRegisterResult, or the flow does not continue.
                api1Params.invoke(dataJson);
            }
        });
        gt3GeetestUtils.init(gt3ConfigBean);
        gt3GeetestUtils.startCustomFlow();
    }


    /**
     * 从网络请求获取api1参数
     */
    class RequestAPI1 extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {

            // Stays null if the request or the parsing fails. The null is then forwarded to the
            // SDK in onPostExecute.
            JSONObject jsonObject = null;
            try {
                // The current time in milliseconds is appended, so each request URL differs from
                // the last.
                String result = HttpUtils.requestGet(captchaURL + "?t=" + System.currentTimeMillis());
                Log.e(TAG, "doInBackground: " + result);
                jsonObject = JSONObject.parseObject(result);
            } catch (Exception e) {
                Log.e(TAG, "375  doInBackground: " + e.toString());
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            Log.i(TAG, "RequestAPI1-->onPostExecute: " + jsonObject);
            // onPostExecute runs on the main thread, so the SDK is called here rather than in
            // doInBackground.
            gt3ConfigBean.setApi1Json(jsonObject == null ? null : new org.json.JSONObject(jsonObject));
            gt3GeetestUtils.getGeetest();
        }
    }


    /**
     * 请求API2
     */
    class RequestAPI2 extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String result = null;
            try {
                // params[0] is the dialog result string. When it is null or empty, no request is
                // made, result stays null and the failed dialog follows.
                if (!TextUtils.isEmpty(params[0])) {
                    result = HttpUtils.requestPost(validateURL + "?t=" + System.currentTimeMillis(), params[0]);
                }
            } catch (Exception e) {
                Log.e(TAG, "407 doInBackground: " + e.toString());
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i(TAG, "RequestAPI2-->onPostExecute: " + result);
            JSONObject jsonObject = null;
            if (!TextUtils.isEmpty(result)) {
                try {
                    jsonObject = JSONObject.parseObject(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Only a body that parses and carries the string "true" under result shows success.
            // Network errors, an empty body and parse errors all show the failed dialog.
            if (jsonObject != null && "true".equals(jsonObject.getString("result"))) {
                gt3GeetestUtils.showSuccessDialog();
            } else {
                gt3GeetestUtils.showFailedDialog();
            }
        }
    }

    @Override
    public void destroy() {
        // Releases the SDK when the Weex module is destroyed, if initWithAPI1 made one. The object
        // must not be used after this.
        if (gt3GeetestUtils != null) {
            gt3GeetestUtils.destory();
        }
    }


    /**
     * 竖屏和横屏时调用
     */
    @JSMethod(uiThread = true)
    public void onConfigurationChanged() {
        // Call this after an orientation change so the SDK re-lays out its open dialog. It needs
        // initWithAPI1 to have run first.
        gt3GeetestUtils.changeDialogLayout();
    }

}
