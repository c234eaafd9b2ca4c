// Stands in for the maker's Lottusse content library and service, which are not available.
package com.draderen.library.lottusse;

/**
 * Outcome of an update for one content (or for the global part): 0 means new content is waiting
 * to be applied by a refresh.
 */
public enum LottusseUpdateStatus {
    NEW_CONTENT(0), NO_CHANGES(1), ERROR(2);

    private final int updateStatus;

    LottusseUpdateStatus(int updateStatus) {
        this.updateStatus = updateStatus;
    }

    public String getName() {
        return name();
    }

    public int getUpdateStatus() {
        return updateStatus;
    }
}
