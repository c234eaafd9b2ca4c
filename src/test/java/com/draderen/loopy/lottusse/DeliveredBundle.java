package com.draderen.loopy.lottusse;

import com.draderen.loopy.Common;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Content as the Lottusse service delivers it: the shipped bundle, changed by the test, written
 * where delivered bundles land (the app's files dir), with a newer timestamp.
 */
public class DeliveredBundle {

    private static String path() {
        return "lottusse/" + Common.LOTTUSSE_ENVIRONMENT + "/bundle.json";
    }

    public static JSONObject shipped() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path())) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static void deliver(JSONObject bundle) throws Exception {
        bundle.put("timestamp", bundle.getLong("timestamp") + 1);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), path());
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bundle.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The bundle's "config" global content. */
    public static JSONObject config(JSONObject bundle) throws Exception {
        return bundle.getJSONObject("global").getJSONObject("config");
    }

    /** The "en" site's translation. */
    public static JSONObject translation(JSONObject bundle) throws Exception {
        return bundle.getJSONObject("sites").getJSONObject("en").getJSONObject("translation");
    }
}
