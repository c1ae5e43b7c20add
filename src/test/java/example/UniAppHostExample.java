package example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import backend.AppBackend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.geetest.sensebot_uniplugin.GT3CaptchaUtils;
import com.obtalio.id_card.IDCard;
import com.taobao.weex.WXSDKInstance;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the app host's part (uni-app / Weex, not to be had here) under Robolectric, and calls
 * both modules' JS methods as a page would. Kept out of the plain test run by its name; the README says
 * how to run it, with -Dapi1/-Dapi2 (else the backend stand-in starts on a free loopback port),
 * -Dlang and -Dimages=a.png,b.png.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHostExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WXSDKInstance instance = new WXSDKInstance(activity);

        String api1 = System.getProperty("api1");
        String api2 = System.getProperty("api2");
        AppBackend backend = null;
        if (api1 == null || api2 == null) {
            backend = new AppBackend(0);
            api1 = backend.api1Url();
            api2 = backend.api2Url();
        }
        GT3CaptchaUtils captcha = new GT3CaptchaUtils();
        captcha.mWXSDKInstance = instance;
        captcha.initWithAPI1(api1, api2);
        System.out.println("captcha sdkVersion: " + captcha.sdkVersion());
        // Settings are given before startCaptcha, since they reach the SDK when the flow starts.
        captcha.setLang(System.getProperty("lang", "en"));
        AtomicBoolean answered = new AtomicBoolean();
        captcha.startCaptcha(data -> {
            print("captcha failed", data);
            // Only this callback ends the wait, because success and failure both arrive through
            // it.
            answered.set(true);
        }, data -> print("captcha api2Params", data),
                data -> print("captcha closed", data));
        // After 30 s the run goes on without failing. Nothing here asserts.
        long deadline = System.currentTimeMillis() + 30000;
        while (!answered.get() && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The captcha is destroyed before its backend stops.
        captcha.destroy();
        if (backend != null) {
            backend.stop();
        }

        IDCard idCard = new IDCard();
        idCard.mUniSDKInstance = instance;
        idCard.create(new JSONObject());
        // With no images given, the split yields one empty name, which the check below skips.
        for (String image : System.getProperty("images", "").split(",")) {
            if (image.isEmpty()) {
                continue;
            }
            JSONObject options = new JSONObject();
            options.put("image", image);
            idCard.predict(options, data -> print("id_card predict " + image, data));
        }
    }

    // prints what JS gets, null fields included
    private static void print(String what, Object data) {
        // WriteMapNullValue keeps the null error_code and error_msg of a success in the output
        // instead of dropping them.
        System.out.println(what + ": " + JSON.toJSONString(data, SerializerFeature.WriteMapNullValue));
    }
}
