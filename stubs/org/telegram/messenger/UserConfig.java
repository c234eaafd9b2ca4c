package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

/**
 * Stand-in for the messenger host's signed-in account, as the account data file
 * (stubs/host-account.json, read by MessagesController) names it.
 */
public class UserConfig {

    public static int getClientUserId() {
        return MessagesController.getInstance().clientUserId;
    }

    public static TLRPC.User getCurrentUser() {
        return MessagesController.getInstance().getUser(getClientUserId());
    }
}
