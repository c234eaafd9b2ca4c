/*
 * Checks how the Loopy singleton reacts to Lottusse content updates. A helper builds a bundle from
 * the shipped one, adding an APP section and a new lists title, and delivers it. The first test
 * runs Loopy's own update and idles the main looper so the report arrives. The second starts the
 * update without idling and feeds lottusseUpdateFinished hand-built results, reading the app id
 * and a translation after each to see which status caused a refresh. Both tests share the Loopy
 * and Lottusse singletons, so each delivers the bundle it relies on.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.draderen.library.lottusse.Lottusse;
import com.draderen.library.lottusse.LottusseListener;
import com.draderen.library.lottusse.LottusseUpdateResult;
import com.draderen.library.lottusse.LottusseUpdateStatus;
import com.draderen.loopy.lottusse.DeliveredBundle;
import com.draderen.loopy.lottusse.LottusseHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoopyTest {

    private static final LottusseUpdateStatus NEW = LottusseUpdateStatus.NEW_CONTENT;
    private static final LottusseUpdateStatus SAME = LottusseUpdateStatus.NO_CHANGES;

    /**
     * Starts from the shipped bundle, so every other key keeps its shipped value and only the
     * config's APP id and hash and the Loopy.Lists.title translation differ in what is delivered.
     */
    private static void deliverConfig(int id, String hash, String listsTitle) throws Exception {
        JSONObject bundle = DeliveredBundle.shipped();
        DeliveredBundle.config(bundle).put("APP", new JSONObject().put("ID", id).put("HASH", hash));
        DeliveredBundle.translation(bundle).getJSONObject("Loopy").getJSONObject("Lists").put("title", listsTitle);
        DeliveredBundle.deliver(bundle);
    }

    /**
     * Builds a result with the given global status, one global content entry named "config" and
     * one site content entry named "translation", the two names lottusseUpdateFinished is probed
     * with.
     */
    private static LottusseUpdateResult result(LottusseUpdateStatus global, LottusseUpdateStatus config,
                                               LottusseUpdateStatus translation) {
        return new LottusseUpdateResult(global, Collections.singletonMap("config", config),
                Collections.singletonMap("translation", translation));
    }

    @Test
    public void updateLottusseReportsAndAppIdAndHashDecodeTheDeliveredConfig() throws Exception {
        Loopy loopy = Loopy.getInstance();
        // the shipped config has no APP section: the fallbacks
        assertEquals(1, loopy.getAppId());
        assertEquals("ALPAPC_EHHAOSLHD_EPR", loopy.getAppHash());

        // The test expects the delivered id 12400 and hash "abcdef" to read back as 55 and
        // "adbecf" once the update has run.
        deliverConfig(12400, "abcdef", "Lists");
        final Map<String, Integer> heard = new HashMap<>();
        // The listener records the statuses the finished report gives for config and translation;
        // the other callbacks are left empty.
        Lottusse.getInstance().addLottusseListener(new LottusseListener() {
            @Override
            public void lottusseUpdateFinished(LottusseUpdateResult r) {
                heard.put("config", r.globalContentUpdateResult("config").getUpdateStatus());
                heard.put("translation", r.siteContentUpdateResult("translation").getUpdateStatus());
            }

            @Override
            public void lottusseGlobalUpdateResult(LottusseUpdateStatus s) {
            }

            @Override
            public void lottusseGlobalContentUpdateResult(LottusseUpdateStatus s, String name) {
            }

            @Override
            public void lottusseSiteContentUpdateResult(LottusseUpdateStatus s, String name) {
            }
        });
        loopy.updateLottusse();
        // The report is posted to the main looper, so it reaches the listener and Loopy only after
        // idling.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Integer.valueOf(0), heard.get("config"));
        assertEquals(Integer.valueOf(1), heard.get("translation"));
        assertEquals(55, loopy.getAppId());
        assertEquals("adbecf", loopy.getAppHash());
    }

    @Test
    public void updateFinishedRefreshesAllOnGlobalOrConfigElseOnlyTheSiteOnTranslation() throws Exception {
        Loopy loopy = Loopy.getInstance();
        deliverConfig(12400, "abcdef", "Groceries");
        // the update keeps the content pending; its report waits on the main looper, not idled here
        Lottusse.getInstance().updateLottusseContents();

        // With every status unchanged nothing is refreshed: the id stays at its fallback 1 and the
        // title at the shipped "Lists", although "Groceries" is pending.
        loopy.lottusseUpdateFinished(result(SAME, SAME, SAME));
        assertEquals(1, loopy.getAppId());
        assertEquals("Lists", LottusseHelper.translate("Loopy.Lists.title"));

        // A new translation alone refreshes the site texts but not the config, so the id is still
        // 1.
        loopy.lottusseUpdateFinished(result(SAME, SAME, NEW));
        assertEquals("Groceries", LottusseHelper.translate("Loopy.Lists.title"));
        assertEquals(1, loopy.getAppId());

        // A new config alone reloads the config, and the pending 12400 then reads as 55.
        loopy.lottusseUpdateFinished(result(SAME, NEW, SAME));
        assertEquals(55, loopy.getAppId());

        // A second delivery with id 12500 checks that a new global status alone also reloads the
        // config, read back as 155.
        deliverConfig(12500, "abcdef", "Groceries");
        Lottusse.getInstance().updateLottusseContents();
        loopy.lottusseUpdateFinished(result(NEW, SAME, SAME));
        assertEquals(155, loopy.getAppId());
    }
}
