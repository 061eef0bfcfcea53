/*
 * Holds each account's dialogs and chats in memory. getInstance keeps one controller per account
 * number and creates it the first time that number is asked for. putChat indexes each chat by its
 * id so that getChat can find it later. The dialog list is a public mutable list that callers fill
 * and read directly.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The account's dialogs and chats, held in memory and filled by the messaging server's replies.
 */
public class MessagesController {
    private static final HashMap<Integer, MessagesController> Instance = new HashMap<>();

    public ArrayList<TLRPC.Dialog> allDialogs = new ArrayList<>();
    private final ConcurrentHashMap<Long, TLRPC.Chat> chats = new ConcurrentHashMap<>();

    public static synchronized MessagesController getInstance(int num) {
        MessagesController localInstance = Instance.get(num);
        if (localInstance == null) {
            localInstance = new MessagesController();
            Instance.put(num, localInstance);
        }
        return localInstance;
    }

    public ArrayList<TLRPC.Dialog> getAllDialogs() {
        return allDialogs;
    }

    public TLRPC.Chat getChat(Long id) {
        return chats.get(id);
    }

    public void putChat(TLRPC.Chat chat) {
        // A second chat with the same id replaces the first.
        chats.put(chat.id, chat);
    }
}
