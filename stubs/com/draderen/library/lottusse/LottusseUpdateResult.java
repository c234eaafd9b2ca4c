// Stands in for the maker's Lottusse content library and service, which are not available.
package com.draderen.library.lottusse;

import java.util.Map;

/**
 * The statuses of one update: the global part, each global content and each content of the
 * selected site. A content the update did not see has NO_CHANGES.
 */
public class LottusseUpdateResult {
    private final LottusseUpdateStatus global;
    private final Map<String, LottusseUpdateStatus> globalContents;
    private final Map<String, LottusseUpdateStatus> siteContents;

    public LottusseUpdateResult(LottusseUpdateStatus global, Map<String, LottusseUpdateStatus> globalContents,
                                Map<String, LottusseUpdateStatus> siteContents) {
        this.global = global;
        this.globalContents = globalContents;
        this.siteContents = siteContents;
    }

    public LottusseUpdateStatus globalUpdateResult() {
        return global;
    }

    public LottusseUpdateStatus globalContentUpdateResult(String contentName) {
        LottusseUpdateStatus status = globalContents.get(contentName);
        return status != null ? status : LottusseUpdateStatus.NO_CHANGES;
    }

    public LottusseUpdateStatus siteContentUpdateResult(String contentName) {
        LottusseUpdateStatus status = siteContents.get(contentName);
        return status != null ? status : LottusseUpdateStatus.NO_CHANGES;
    }
}
