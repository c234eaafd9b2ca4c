/*
 * Stores the application context in a static field once the process starts, then runs three Loopy
 * initialisations in a fixed order.
 */
package org.telegram.messenger;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: its onCreate is the process start.
 */
public class ApplicationLoader extends Application {

    public static volatile Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();

        Loopy.getInstance().initLottusse();
        Loopy.getInstance().initGoogleAnalytics();
        Loopy.getInstance().initBASSPlayer();
    }
}
