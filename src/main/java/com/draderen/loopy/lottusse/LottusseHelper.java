/*
 * Keeps weakly held registries of screens that refresh their translation or config, and looks up
 * dotted keys in the loaded Lottusse translation tree. Screens register and unregister themselves.
 * Each refresh-all call notifies every live screen and drops entries whose screen has been
 * collected, so a screen doesn't need to unregister just to avoid a leak.
 */
package com.draderen.loopy.lottusse;

import com.draderen.library.lottusse.Lottusse;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class LottusseHelper {
    /**
     * WeakReference keeps identity equality, so adding the same screen twice makes two entries,
     * and one remove call clears only the first of them.
     */
    private static Set<WeakReference<LottusseRefreshableTranslation>> screensToRefreshTranslation =  new HashSet<>();
    private static Set<WeakReference<LottusseRefreshableConfig>> screensToRefreshConfig =  new HashSet<>();

    public static void addScreenToRefreshTranslation(LottusseRefreshableTranslation screen) {
        screensToRefreshTranslation.add(new WeakReference<>(screen));
    }

    public static void removeScreenToRefreshTranslation(LottusseRefreshableTranslation screen) {
        for (WeakReference<LottusseRefreshableTranslation> s : screensToRefreshTranslation) {
            if (s.get() == screen) {
                // Removing from the set inside a for-each works only because the break ends the
                // loop before the iterator is used again.
                screensToRefreshTranslation.remove(s);
                break;
            }
        }
    }

    public static void refreshTranslationsForAll() {
        for (Iterator<WeakReference<LottusseRefreshableTranslation>> it = screensToRefreshTranslation.iterator(); it.hasNext();) {
            LottusseRefreshableTranslation s = it.next().get();
            if (s == null) {
                // Drops entries whose screen has been garbage collected. The removal goes through
                // the iterator so the loop can continue.
                it.remove();
                continue;
            }
            s.refreshTranslation();
        }
    }

    public static void addScreenToRefreshConfig(LottusseRefreshableConfig screen) {
        screensToRefreshConfig.add(new WeakReference<>(screen));
    }

    public static void removeScreenToRefreshConfig(LottusseRefreshableConfig screen) {
        for (WeakReference<LottusseRefreshableConfig> s : screensToRefreshConfig) {
            if (s.get() == screen) {
                screensToRefreshConfig.remove(s);
                break;
            }
        }
    }

    public static void refreshConfigForAll() {
        for (Iterator<WeakReference<LottusseRefreshableConfig>> it = screensToRefreshConfig.iterator(); it.hasNext();) {
            LottusseRefreshableConfig s = it.next().get();
            if (s == null) {
                it.remove();
                continue;
            }
            s.refreshConfig();
        }
    }

    public static String translate(String keyWithDots) {
        String toRet = null;
        JSONObject tree = Lottusse.getInstance().getSelectedSiteTranslation().getContent();
        if (tree == null) {
            throw new IllegalStateException("Lottusse translation is not loaded");
        }

        // Every part but the last selects a nested object, and the last must name a value read as
        // a string; for example "menu.home.title" reads tree.menu.home, then its "title" entry.
        String keyparts[] = keyWithDots.split("\\.");
        for (int i = 0; i < keyparts.length; i++) {
            String part = keyparts[i];
            if (i != keyparts.length - 1) {
                tree = tree.optJSONObject(part);
                if (tree == null) {
                    throw new IllegalArgumentException("Error in translation key \"" + keyWithDots + "\": missing key part: \"" + part + "\"");
                }
            } else {
                toRet = tree.optString(part, null);
                if (toRet == null) {
                    throw new IllegalArgumentException("Error in translation key \"" + keyWithDots + "\": missing key part: \"" + part + "\"");
                }
            }
        }

        return toRet;
    }

}
