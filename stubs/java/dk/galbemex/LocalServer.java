/* Stand-in for the voice-chat client library (the native SDK cannot be had here). */
package dk.galbemex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The voice-chat server, simulated inside the process: channels by path, users, and the
 * connected clients whose event queues it fills. A test's own calls can make another user join,
 * talk, write or leave, drop the connections, or refuse the next login.
 */
public final class LocalServer {
    static final Map<String, Channel> channelsByPath = new HashMap<>();
    static final Map<Integer, Channel> channels = new HashMap<>();
    /** Every user seen, by id; users stay known after they log out, so old messages resolve. */
    static final Map<Integer, User> users = new HashMap<>();
    static final List<TeamTalkBase> clients = new ArrayList<>();
    static int nextUserId = 1;
    static int nextChannelId = 1;
    static int nextCommandId = 1;
    static String loginRefusal;
    static boolean refuseConnections;

    private LocalServer() {
    }

    /** Forgets everything: channels, users and clients. */
    public static void reset() {
        channelsByPath.clear();
        channels.clear();
        users.clear();
        clients.clear();
        loginRefusal = null;
        refuseConnections = false;
    }

    /** The channel at a path, made on first use. */
    public static Channel channel(String path) {
        Channel channel = channelsByPath.get(path);
        if (channel == null) {
            channel = new Channel();
            channel.nChannelID = nextChannelId++;
            channel.szName = path;
            channelsByPath.put(path, channel);
            channels.put(channel.nChannelID, channel);
        }
        return channel;
    }

    /** Another user logs in and joins the channel at the path; returns the user's id. */
    public static int join(String nickname, String channelPath) {
        User user = newUser(nickname);
        for (TeamTalkBase client : clients) {
            client.queue(260, 0, user);
        }
        moveTo(user, channel(channelPath).nChannelID);
        return user.nUserID;
    }

    /** That user starts or stops talking. */
    public static void talk(int userId, boolean talking) {
        User user = users.get(userId);
        user.uUserState = talking ? user.uUserState | 1 : user.uUserState & ~1;
        for (TeamTalkBase client : clients) {
            client.queue(500, userId, user);
        }
    }

    /** That user writes to the channel the user is in. */
    public static void say(int userId, String text) {
        TextMessage message = new TextMessage();
        message.nMsgType = 2;
        message.nFromUserID = userId;
        message.nChannelID = users.get(userId).nChannelID;
        message.szMessage = text;
        deliver(message);
    }

    /** That user leaves the channel and logs out. */
    public static void leave(int userId) {
        User user = users.get(userId);
        moveTo(user, 0);
        for (TeamTalkBase client : clients) {
            client.queue(270, 0, user);
        }
    }

    /** Every connection is lost. */
    public static void dropConnections() {
        for (TeamTalkBase client : new ArrayList<>(clients)) {
            client.drop();
            TTMessage lost = new TTMessage();
            lost.nClientEvent = 30;
            client.events.add(lost);
        }
    }

    /** The next login fails with this message. */
    public static void refuseNextLogin(String message) {
        loginRefusal = message;
    }

    /** New connections fail until this is set back to false. */
    public static void refuseConnections(boolean refuse) {
        refuseConnections = refuse;
    }

    static User newUser(String nickname) {
        User user = new User();
        user.nUserID = nextUserId++;
        user.szNickname = nickname;
        users.put(user.nUserID, user);
        return user;
    }

    /** Moves a user to a channel (0: none); clients hear the leave and the join. */
    static void moveTo(User user, int channelId) {
        int old = user.nChannelID;
        if (old != 0) {
            for (TeamTalkBase client : clients) {
                client.queue(300, old, user);
            }
        }
        user.nChannelID = channelId;
        if (channelId != 0) {
            for (TeamTalkBase client : clients) {
                client.queue(290, 0, user);
            }
        }
    }

    /** A channel message reaches every client whose user is in that channel, the sender's too. */
    static void deliver(TextMessage message) {
        for (TeamTalkBase client : clients) {
            if (client.me != null && client.me.nChannelID == message.nChannelID) {
                TextMessage copy = new TextMessage();
                copy.nMsgType = message.nMsgType;
                copy.nChannelID = message.nChannelID;
                copy.nFromUserID = message.nFromUserID;
                copy.szMessage = message.szMessage;
                TTMessage event = new TTMessage();
                event.nClientEvent = 310;
                event.textmessage = copy;
                client.events.add(event);
            }
        }
    }

    static List<User> usersIn(int channelId) {
        List<User> present = new ArrayList<>();
        for (User user : users.values()) {
            if (channelId != 0 && user.nChannelID == channelId) {
                present.add(user);
            }
        }
        return present;
    }
}
