/*
 * Exposes a native ID card recogniser to uni-app JavaScript. create builds a native model from the
 * app's assets and keeps its handle in net. predict decodes an image file to a Bitmap, runs it
 * through that handle, and returns the string results as JSON through the callback. create must
 * run first.
 */
package com.obtalio.id_card;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Map;

public class IDCard extends UniModule {

    static{
        // Runs once when the class loads, so both native methods are bound before any call.
        System.loadLibrary("id_card");
    }

    public static String TAG = "id_card";

    // Native handle returned by idcard_create
    private long net = 0L;

    public native long idcard_create(AssetManager mgr);

    public native Map<String, String> idcard_predict(long net, Bitmap bitmap);

    @UniJSMethod(uiThread = false)
    public void create(JSONObject options) {
        Log.d(TAG,"Create IDCard");
        // Native code reads its model files through the asset manager; a repeated call overwrites
        // the stored handle.
        net = idcard_create(mUniSDKInstance.getContext().getAssets());
    }

    @UniJSMethod(uiThread = false)
    public void predict(JSONObject options, UniJSCallback callback) {
        String image = options.getString("image");
        Log.d(TAG,"Predict " + image);
        Bitmap bitmap = BitmapFactory.decodeFile(image, null);
        // net is still 0 here if create was never called.
        Map<String, String> result = idcard_predict(net, bitmap);
        JSONObject data = new JSONObject();
        for (String k : result.keySet()) {
            data.put(k, result.get(k));
        }
        Log.d(TAG,"Result " + data);
        callback.invoke(data);
    }
}
