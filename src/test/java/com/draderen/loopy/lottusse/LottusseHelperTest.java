/*
 * Tests LottusseHelper's dotted-key translation lookup and its registries of screens to refresh.
 * Lookups report the first key part they cannot resolve, including a part that holds text where an
 * object is needed; another test delivers a bundle with no sites to reach the no-translation
 * error. The registry test needs the helper to hold screens weakly, so a garbage-collected screen
 * is dropped rather than refreshed.
 */
package com.draderen.loopy.lottusse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.draderen.library.lottusse.Lottusse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class LottusseHelperTest {

    /**
     * Passes only if translate throws IllegalArgumentException whose message quotes the failing
     * part, e.g. "Nothing" for Loopy.Nothing.title.
     */
    private static void assertMissingPart(String key, String part) {
        try {
            LottusseHelper.translate(key);
            fail("no error for " + key);
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("missing key part: \"" + part + "\""));
        }
    }

    @Test
    public void translateResolvesDottedKeysAndNamesTheMissingPart() {
        assertEquals("Lists", LottusseHelper.translate("Loopy.Lists.title"));
        assertEquals("Subject", LottusseHelper.translate("Loopy.Email_contact.subject"));
        assertMissingPart("Loopy.Nothing.title", "Nothing");
        assertMissingPart("Loopy.Lists.nothing", "nothing");
        // "title" holds text, not a nested object
        assertMissingPart("Loopy.Lists.title.more", "title");
    }

    @Test(expected = IllegalStateException.class)
    public void translateWithNoTranslationLoadedThrows() throws Exception {
        JSONObject bundle = DeliveredBundle.shipped();
        // An empty sites object removes every site, "en" included, so once the bundle is picked up
        // no translation exists.
        bundle.put("sites", new JSONObject());
        DeliveredBundle.deliver(bundle);
        // These two calls take in the delivered file, whose timestamp DeliveredBundle raised,
        // before translate runs.
        Lottusse.getInstance().updateLottusseContents();
        Lottusse.getInstance().refreshAllContent();
        LottusseHelper.translate("Loopy.Lists.title");
    }

    /**
     * Counts calls of each kind, so a test can check exactly how many refreshes reached a screen.
     */
    static class Screen implements LottusseRefreshableTranslation, LottusseRefreshableConfig {
        int translations;
        int configs;

        @Override
        public void refreshTranslation() {
            translations++;
        }

        @Override
        public void refreshConfig() {
            configs++;
        }
    }

    @Test
    public void registeredScreensAreRefreshedAndCollectedOnesDropped() throws Exception {
        Screen kept = new Screen();
        Screen gone = new Screen();
        LottusseHelper.addScreenToRefreshTranslation(kept);
        LottusseHelper.addScreenToRefreshConfig(kept);
        LottusseHelper.addScreenToRefreshTranslation(gone);
        LottusseHelper.addScreenToRefreshConfig(gone);
        // The weak probe shows when the last strong reference, the local, is gone; gc is retried
        // up to 100 times, 10 ms apart, since one System.gc call need not collect.
        WeakReference<Screen> probe = new WeakReference<>(gone);
        gone = null;
        for (int i = 0; i < 100 && probe.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertTrue("screen not collected", probe.get() == null);

        // Each refresh reaches kept exactly once; the collected screen can no longer be called.
        LottusseHelper.refreshTranslationsForAll();
        LottusseHelper.refreshConfigForAll();
        assertEquals(1, kept.translations);
        assertEquals(1, kept.configs);

        // After removal the counts stay at 1, so removed screens get no further refresh.
        LottusseHelper.removeScreenToRefreshTranslation(kept);
        LottusseHelper.removeScreenToRefreshConfig(kept);
        LottusseHelper.refreshTranslationsForAll();
        LottusseHelper.refreshConfigForAll();
        assertEquals(1, kept.translations);
        assertEquals(1, kept.configs);
    }
}
