/*
 * Plain data holders for the messaging types the rules code reads: users, chats, dialogs and the
 * channel type that a chat's migrated_to refers to.
 */
package org.telegram.tgnet;

public class TLRPC {
    public static class User {
        public long id;
        public String first_name;
        public String last_name;
    }

    public static class Chat {
        public long id;
        public boolean creator;
        public boolean megagroup;
        public InputChannel migrated_to;
    }

    public static class Dialog {
        public long id;
    }

    public static class InputChannel {
    }
}
