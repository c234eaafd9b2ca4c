/*
 * A single shared instance collects tracker settings through chained setters, then writes each
 * screen view or event as one debug log line. setLogLevel logs every setting stored so far, so it
 * only shows values set before it is called. A hit sent before setTracker has given a tracking id
 * is dropped, with a log line saying so.
 */
package com.draderen.loopy;

import android.content.Context;

import org.telegram.messenger.FileLog;

/**
 * The app's usage tracking. No analytics service is reachable from this build, so every hit
 * (screen view or event) is written to the log through FileLog, tagged with the tracker it
 * would have gone to.
 */
public class Analytics {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final Analytics Instance = new Analytics();

    private Context context;
    private int trackerIndex;
    private String trackingId;
    private int dispatchPeriod;
    private int logLevel;

    public static Analytics getInstance() {
        return Instance;
    }

    public Analytics init(Context context) {
        this.context = context;
        return this;
    }

    public Analytics setTracker(int index, String trackingId) {
        this.trackerIndex = index;
        this.trackingId = trackingId;
        return this;
    }

    public Analytics setLocalDispatchPeriod(int seconds) {
        this.dispatchPeriod = seconds;
        return this;
    }

    public void setLogLevel(int level) {
        this.logLevel = level;
        // Reports the settings stored so far and ends the chain by returning void. context may
        // still be null here, and then null is printed in place of the package name.
        FileLog.d("Analytics: tracker " + trackerIndex + " " + trackingId + " set for "
                + (context != null ? context.getPackageName() : null) + ", dispatch every "
                + dispatchPeriod + " s, log level " + logLevel + " (no analytics service reachable: hits are logged)");
    }

    public void sendView(String screenName) {
        hit("view " + screenName);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        // Example: ("list", "share", null, 3L) gives "event list/share = 3". A null label or value
        // is left out rather than printed as null.
        hit("event " + category + "/" + action + (label != null ? "/" + label : "") + (value != null ? " = " + value : ""));
    }

    private void hit(String what) {
        // Only trackingId is checked, so a tracker index alone does not let hits through.
        if (trackingId == null) {
            FileLog.d("Analytics: no tracker set, dropped " + what);
            return;
        }
        FileLog.d("Analytics hit [" + trackingId + "] " + what);
    }
}
