/*
 * Implemented by screens that redraw when LottusseHelper.refreshConfigForAll runs.
 */
package com.draderen.loopy.lottusse;

public interface LottusseRefreshableConfig {
    public void refreshConfig();
}
