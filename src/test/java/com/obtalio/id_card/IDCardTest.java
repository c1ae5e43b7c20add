/*
 * Robolectric tests of IDCard.predict. Each test creates the module on a fresh Activity with empty
 * options, passes an image path, and reads the last answer its callback collected. A real 7 by 5
 * pixel PNG is expected to come back as width and height strings, and a path with no file as an
 * empty object.
 */
package com.obtalio.id_card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IDCardTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<JSONObject> answers = new ArrayList<>();
    private IDCard idCard;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        idCard = new IDCard();
        idCard.mUniSDKInstance = new WXSDKInstance(activity);
        idCard.create(new JSONObject());
    }

    private JSONObject predict(String path) {
        JSONObject options = new JSONObject();
        options.put("image", path);
        idCard.predict(options, data -> answers.add((JSONObject) data));
        // Assumes predict answers synchronously; with no answer yet, get(-1) throws
        // IndexOutOfBoundsException.
        return answers.get(answers.size() - 1);
    }

    @Test
    public void predictAnswersTheImagesSize() throws Exception {
        File png = folder.newFile("card.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        JSONObject answer = predict(png.getPath());
        assertEquals("7", answer.get("width"));
        assertEquals("5", answer.get("height"));
    }

    @Test
    public void predictOnAMissingFileAnswersEmpty() {
        assertTrue(predict(new File(folder.getRoot(), "none.png").getPath()).isEmpty());
    }
}
