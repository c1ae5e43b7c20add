/*
 * Robolectric tests of GT3CaptchaUtils, the module JS calls to run the captcha, driven against the
 * SDK stub. Each test wires the module to a fresh Activity's WXSDKInstance, calls its JS methods,
 * and records through Collector what reaches each of the four callbacks. The async tests feed in
 * the API1 and API2 results by hand, in the order start, register result, validate result. The
 * startCaptcha tests let the module fetch those results from a loopback AppBackend and poll the
 * main looper until the failed callback answers. An answer on failed whose error_code and
 * error_msg are both null counts as success.
 */
package com.geetest.sensebot_uniplugin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.WindowManager;

import backend.AppBackend;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GT3CaptchaUtilsTest {

    /** Collects what a callback hands to JS. */
    static class Collector implements JSCallback {
        /**
         * Keeps answers in arrival order; invoke casts each one to JSONObject, so data of any
         * other type fails the test with ClassCastException.
         */
        final List<JSONObject> got = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            got.add((JSONObject) data);
        }
    }

    /**
     * Despite its name, failed receives both the failure answers and the success answer, as
     * assertSuccess shows.
     */
    private final Collector failed = new Collector();
    private final Collector api1Params = new Collector();
    private final Collector api2Params = new Collector();
    private final Collector closed = new Collector();
    private GT3CaptchaUtils captcha;

    @Before
    public void setUp() {
        // setup() takes the Activity to resumed, so the SDK's dialog can be shown on it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        captcha = new GT3CaptchaUtils();
        captcha.mWXSDKInstance = new WXSDKInstance(activity);
    }

    private static JSONObject register(String challenge) {
        // Same shape as AppBackend's API1 reply; the challenge is inserted unescaped, so tests
        // pass only plain ids.
        return JSONObject.parseObject("{\"success\":1,\"gt\":\"g\",\"challenge\":\"" + challenge + "\",\"new_captcha\":true}");
    }

    private void startAsync(String challenge) {
        // Order matters: the register result is handed over only after the flow has started and
        // asked JS for API1.
        captcha.startAsyncTaskCaptcha(failed, api1Params, api2Params, closed);
        captcha.setAsyncTaskRegisterResult(register(challenge));
    }

    /** Idles the main looper, where AsyncTask answers, until failed has heard back. */
    private void awaitFailed() throws InterruptedException {
        // A 20 s bound; AppBackend answers over real sockets on other threads, so results arrive
        // while this loop idles the looper.
        long deadline = System.currentTimeMillis() + 20000;
        while (failed.got.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly one answer is required: a timeout leaves 0 and a duplicate answer gives 2, and
        // both fail.
        assertEquals(1, failed.got.size());
    }

    private static String lastDialogReady() {
        // Relies on the module logging each onDialogReady under tag Geetest with this prefix; the
        // SDK stub builds the text that follows the prefix.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Geetest");
        String last = null;
        for (ShadowLog.LogItem item : logs) {
            if (item.msg.startsWith("GT3BaseListener-->onDialogReady-->")) {
                last = item.msg;
            }
        }
        // Null when no dialog became ready.
        return last;
    }

    private static void assertSuccess(JSONObject answer) {
        // The keys must be present but null, so an answer that lacks them is not taken for
        // success.
        assertTrue(answer.containsKey("error_code") && answer.containsKey("error_msg"));
        assertNull(answer.get("error_code"));
        assertNull(answer.get("error_msg"));
    }

    @Test
    public void sdkVersionIsTheSdks() {
        captcha.initWithAPI1("http://127.0.0.1:1/api1", "http://127.0.0.1:1/api2");
        assertEquals(com.geetest.sdk.GT3GeetestUtils.getVersion(), captcha.sdkVersion());
    }

    @Test
    public void settingsReachTheSdk() {
        captcha.initWithAPI1("a", "b");
        captcha.setPattern(2);
        captcha.setLang("en");
        captcha.setWebviewTimeout(7000);
        captcha.setTimeout(9000);
        captcha.setCanceledOnTouchOutside(true);
        // Expected mapping, read from the asserted text: 0 gives NODE_CHINA and, below, -1 gives
        // NODE_NORTH_AMERICA.
        captcha.setGt3ServiceNode(0);
        startAsync("c1");
        assertEquals("GT3BaseListener-->onDialogReady-->pattern=2 lang=en node=NODE_CHINA webviewTimeout=7000 timeout=9000",
                lastDialogReady());
        // The SDK stub passes canceledOnTouchOutside to Dialog.setCanceledOnTouchOutside on each
        // getGeetest.
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelableOnTouchOutside());

        captcha.setGt3ServiceNode(-1);
        startAsync("c2");
        assertTrue(lastDialogReady().contains("node=NODE_NORTH_AMERICA"));
    }

    @Test
    public void asyncFlowHandsTheNetworkToJs() {
        captcha.initWithAPI1("a", "b");
        captcha.startAsyncTaskCaptcha(failed, api1Params, api2Params, closed);
        // Starting the flow only asks JS for API1, with onClick true, before any register result
        // exists.
        assertEquals(Boolean.TRUE, api1Params.got.get(0).get("onClick"));

        captcha.setAsyncTaskRegisterResult(register("abc"));
        // The SDK stub answers at once with API1's challenge, plus a validate and a seccode made
        // from it.
        assertEquals("abc", api2Params.got.get(0).getString("geetest_challenge"));
        assertNotNull(api2Params.got.get(0).getString("geetest_validate"));
        assertNotNull(api2Params.got.get(0).getString("geetest_seccode"));

        // A result of "true" should end the flow: success arrives on failed, and the stub's
        // showSuccessDialog dismisses the dialog.
        captcha.setAsyncTaskValidateResult(JSONObject.parseObject("{\"result\":\"true\"}"));
        assertSuccess(failed.got.get(0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void asyncValidateResultOtherThanTrue() {
        captcha.initWithAPI1("a", "b");
        startAsync("abc");
        captcha.setAsyncTaskValidateResult(JSONObject.parseObject("{\"result\":\"false\"}"));
        captcha.setAsyncTaskValidateResult(null);
        captcha.setAsyncTaskValidateResult(JSONObject.parseObject("{\"result\":\"maybe\"}"));
        // Three results other than "true" are expected to give two failure answers, and the dialog
        // stays up.
        assertEquals(2, failed.got.size());
        for (JSONObject answer : failed.got) {
            assertNotNull(answer.get("error_code"));
            assertNotNull(answer.get("error_msg"));
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void showFailedDialogFromJs() {
        captcha.initWithAPI1("a", "b");
        startAsync("abc");
        captcha.showFailedDialog();
        // 202 is the code the SDK stub's showFailedDialog reports.
        assertEquals("202", failed.got.get(0).get("error_code"));
    }

    @Test
    public void cancellingTheDialogReportsClosed() {
        captcha.initWithAPI1("a", "b");
        startAsync("abc");
        ShadowDialog.getLatestDialog().cancel();
        // Dialog.cancel posts the cancel to the main looper, so the closed answer arrives only
        // after idling.
        shadowOf(getMainLooper()).idle();
        // 1 is the stub's CLOSED_BY_USER reason, expected to pass through unchanged as
        // closedNumber.
        assertEquals(1, closed.got.get(0).get("closedNumber"));
    }

    @Test
    public void configurationChangeFitsTheDialogToTheScreen() {
        captcha.initWithAPI1("a", "b");
        startAsync("abc");
        // Switches the qualifiers to landscape, so the display width changes before the module is
        // told.
        RuntimeEnvironment.setQualifiers("+land");
        captcha.onConfigurationChanged();
        WindowManager.LayoutParams attributes = ShadowDialog.getLatestDialog().getWindow().getAttributes();
        // The stub's changeDialogLayout sets this width, so the test expects
        // onConfigurationChanged to reach it.
        assertEquals(captcha.mWXSDKInstance.getContext().getResources().getDisplayMetrics().widthPixels, attributes.width);
    }

    @Test
    public void destroyTakesTheDialogDown() {
        captcha.initWithAPI1("a", "b");
        startAsync("abc");
        Dialog dialog = ShadowDialog.getLatestDialog();
        captcha.destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void destroyBeforeInitThrowsNothing() {
        // Passes as long as no exception escapes when nothing was ever started.
        captcha.destroy();
    }

    @Test
    public void startCaptchaSucceedsAgainstTheBackend() throws Exception {
        // Port 0 lets the server pick a free loopback port.
        AppBackend backend = new AppBackend(0);
        try {
            captcha.initWithAPI1(backend.api1Url(), backend.api2Url());
            captcha.startCaptcha(failed, api2Params, closed);
            awaitFailed();
            assertEquals(1, api2Params.got.size());
            assertNotNull(api2Params.got.get(0).getString("geetest_challenge"));
            assertSuccess(failed.got.get(0));
        } finally {
            // Stops the server even when an assertion fails, so no listener outlives the test.
            backend.stop();
        }
    }

    @Test
    public void startCaptchaFailsWhenApi2Refuses() throws Exception {
        // API2 of another backend never gave this challenge, so it answers "false"
        AppBackend first = new AppBackend(0);
        AppBackend second = new AppBackend(0);
        try {
            captcha.initWithAPI1(first.api1Url(), second.api2Url());
            captcha.startCaptcha(failed, api2Params, closed);
            awaitFailed();
            assertEquals(1, api2Params.got.size());
            // A refusal is expected to end with the SDK's failed dialog, code 202.
            assertEquals("202", failed.got.get(0).get("error_code"));
            assertNotNull(failed.got.get(0).get("error_msg"));
        } finally {
            first.stop();
            second.stop();
        }
    }

    @Test
    public void startCaptchaFailsWhenApi1IsUnreachable() throws Exception {
        int port;
        // Binding to port 0 and closing at once leaves a free port with nothing listening, so the
        // request to API1 is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        captcha.initWithAPI1("http://127.0.0.1:" + port + "/api1", "http://127.0.0.1:" + port + "/api2");
        captcha.startCaptcha(failed, api2Params, closed);
        awaitFailed();
        assertNotNull(failed.got.get(0).get("error_code"));
        // API1 never answered, so no captcha ran and no API2 parameters reached JS.
        assertTrue(api2Params.got.isEmpty());
    }
}
