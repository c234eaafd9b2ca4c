package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.draderen.loopy.Analytics;
import com.draderen.loopy.media.BASSAudioPlayer;
import com.draderen.telegrampro.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The process start as Android runs it: the manifest's Application and its onCreate. */
    @Test
    public void applicationStartLoadsContentSetsTrackerAndLoadsBassInBackground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ApplicationLoader);
        assertSame(app, ApplicationLoader.applicationContext);

        // Lottusse content came from the shipped bundle
        String bundle;
        try (InputStream in = app.getAssets().open("lottusse/production/bundle.json")) {
            bundle = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        String title = new JSONObject(bundle).getJSONObject("sites").getJSONObject("en")
                .getJSONObject("translation").getJSONObject("Loopy").getJSONObject("Lists").getString("title");
        assertEquals(title, LocaleController.getString("Loopy.Lists.title", 0));
        // other keys: the string resource given, or the one named by the key
        assertEquals(app.getString(R.string.Cancel), LocaleController.getString("Cancel", R.string.Cancel));
        assertEquals(app.getString(R.string.OK), LocaleController.getString("OK", 0));

        // the tracker named by ga_id is set: a hit is logged for it
        ShadowLog.clear();
        Analytics.getInstance().sendView("start");
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= item.msg.contains(app.getString(R.string.ga_id)) && item.msg.contains("start");
        }
        assertTrue("hit logged for the tracker", logged);

        // BASS loads on a background thread once the native library dir's libbass file loads
        long end = System.currentTimeMillis() + 5000;
        while (!BASSAudioPlayer.isBASSLibraryInitialized() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(BASSAudioPlayer.isBASSLibraryInitialized());
    }
}
