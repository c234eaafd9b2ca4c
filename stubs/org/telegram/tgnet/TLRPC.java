package org.telegram.tgnet;

import java.util.ArrayList;

/**
 * Stand-in for the messenger host's wire types (its server's objects): only the classes and
 * fields the app reads. Filled from stubs/host-account.json and by MessagesController.
 */
public class TLRPC {

    public static class FileLocation {
    }

    public static class UserProfilePhoto {
        public FileLocation photo_small;
    }

    public static class User {
        public int id;
        public String first_name;
        public String last_name;
        public UserProfilePhoto photo;
    }

    public static class Chat {
        public int id;
        public String title;
        /** Whether the client user may edit the chat (is its admin). */
        public boolean admin;
        /** User ids of the chat's members, the client user included. */
        public ArrayList<Integer> participants = new ArrayList<>();
    }

    public static class TL_dialog {
        /** > 0 a private chat with that user id; < 0 a group chat with chat id -id. */
        public long id;
        public int unread_count;
    }

    public static class Message {
        public int id;
        public int from_id;
        public long dialog_id;
        public int date; // seconds
        public String message;
        public String attachPath; // a document's file path, else null
    }
}
