/*
 * Implemented by screens that relabel when LottusseHelper.refreshTranslationsForAll runs.
 */
package com.draderen.loopy.lottusse;

public interface LottusseRefreshableTranslation {
    public void refreshTranslation();
}
