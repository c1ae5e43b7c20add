/*
 * Stand-in for the captcha SDK (com.geetest.sdk) and its service, which can't be had here. It runs the
 * custom flow with no service behind it: a plain dialog stands for the captcha, and the user is taken
 * to solve it at once, so the answer is made from API1's challenge.
 */
package com.geetest.sdk;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GT3GeetestUtils {

    private static final String TAG = "GT3GeetestUtils";
    private static final int CLOSED_BY_USER = 1;

    private final Context context;
    private GT3ConfigBean config;
    private GT3Listener listener;
    private Dialog dialog;
    private String result;

    public GT3GeetestUtils(Context context) {
        this.context = context;
    }

    public static String getVersion() {
        return "stand-in-1.0";
    }

    public void init(GT3ConfigBean config) {
        this.config = config;
        this.listener = config.listener;
    }

    /** The custom flow starts at the app's own button: it is tapped at once. */
    public void startCustomFlow() {
        if (listener != null) {
            listener.onButtonClick();
        }
    }

    /** Goes on with API1's parameters from the config: shows the captcha and answers it. */
    public void getGeetest() {
        if (listener == null) {
            return;
        }
        JSONObject api1Json = config.api1Json;
        String challenge = api1Json == null ? "" : api1Json.optString("challenge");
        if (challenge.isEmpty()) {
            listener.onFailed(new GT3ErrorBean("201", "no API1 parameters"));
            return;
        }
        if (dialog == null) {
            dialog = new Dialog(context);
            TextView view = new TextView(context);
            view.setText("Captcha");
            dialog.setContentView(view);
            dialog.setOnCancelListener(d -> {
                if (listener != null) {
                    listener.onClosed(CLOSED_BY_USER);
                }
            });
        }
        dialog.setCanceledOnTouchOutside(config.canceledOnTouchOutside);
        dialog.show();
        listener.onDialogReady("pattern=" + config.pattern + " lang=" + config.lang + " node=" + config.serviceNode
                + " webviewTimeout=" + config.webviewTimeout + " timeout=" + config.timeout);

        String validate = UUID.nameUUIDFromBytes(challenge.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        JSONObject answer = new JSONObject();
        try {
            answer.put("geetest_challenge", challenge);
            answer.put("geetest_validate", validate);
            answer.put("geetest_seccode", validate + "|" + config.pattern);
        } catch (JSONException e) {
            Log.e(TAG, "getGeetest: " + e);
        }
        result = answer.toString();
        listener.onDialogResult(result);
    }

    public void showSuccessDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (listener != null) {
            listener.onSuccess(result);
        }
    }

    public void showFailedDialog() {
        if (listener != null) {
            listener.onFailed(new GT3ErrorBean("202", "validation failed"));
        }
    }

    /** Fits the shown dialog to the screen's width now, after a rotation. */
    public void changeDialogLayout() {
        if (dialog != null && dialog.isShowing()) {
            dialog.getWindow().setLayout(context.getResources().getDisplayMetrics().widthPixels,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    public void destory() {
        if (dialog != null) {
            dialog.dismiss();
        }
        listener = null;
    }
}
