/*
 * No network is watched: the state changes only through setConnectionState, and setting the state
 * it already has posts nothing.
 */
package org.telegram.tgnet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.NotificationCenter;

/**
 * Stand-in for the messenger host's connection to its server: it starts connected; a change of
 * state posts didUpdatedConnectionState on the main thread.
 */
public class ConnectionsManager {

    public static final int ConnectionStateConnecting = 1;
    public static final int ConnectionStateWaitingForNetwork = 2;
    public static final int ConnectionStateConnected = 3;

    private static final ConnectionsManager Instance = new ConnectionsManager();
    private volatile int connectionState = ConnectionStateConnected;

    public static ConnectionsManager getInstance() {
        return Instance;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(final int state) {
        if (connectionState == state) {
            return;
        }
        connectionState = state;
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.didUpdatedConnectionState);
            }
        });
    }
}
