// Stands in for the maker's Lottusse content library and service, which are not available.
package com.draderen.library.lottusse;

/**
 * Hears the outcome of Lottusse.updateLottusseContents, on the main thread: the global status,
 * one status per global content and per content of the selected site, then the whole result.
 */
public interface LottusseListener {
    void lottusseUpdateFinished(LottusseUpdateResult lottusseUpdateResult);

    void lottusseGlobalUpdateResult(LottusseUpdateStatus lottusseUpdateStatus);

    void lottusseGlobalContentUpdateResult(LottusseUpdateStatus lottusseUpdateStatus, String contentName);

    void lottusseSiteContentUpdateResult(LottusseUpdateStatus lottusseUpdateStatus, String contentName);
}
