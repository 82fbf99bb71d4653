/* Stand-in for the voice-chat client library (the native SDK cannot be had here). */
package dk.galbemex;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Vector;

/**
 * A voice-chat client connected to the in-process LocalServer. Commands return a command id and
 * answer with events (220 success, 210 error) that getMessage hands out one at a time.
 */
public abstract class TeamTalkBase {
    final ArrayDeque<TTMessage> events = new ArrayDeque<>();
    boolean connected;
    User me;
    public boolean voiceActivation;
    public boolean voiceTransmission;
    public int voiceActivationLevel;

    protected TeamTalkBase(boolean setup) {
    }

    public static boolean setLicenseInformation(String name, String key) {
        return true;
    }

    public static boolean restartSoundSystem() {
        return true;
    }

    /**
     * Both ids are set to 0 whatever devices exist, whereas the library reports the system's
     * actual default input and output devices.
     */
    public static boolean getDefaultSoundDevices(IntPtr input, IntPtr output) {
        input.value = 0;
        output.value = 0;
        return true;
    }

    /** Lists the sound devices: the simulated client has none beyond the defaults. */
    public static boolean getSoundDevices(Vector<SoundDevice> devices) {
        // The vector is left as it came, while the library fills it with the sound devices it
        // finds.
        return true;
    }

    void queue(int event, int source, User user) {
        if (!connected || me == null) {
            return;
        }
        TTMessage message = new TTMessage();
        message.nClientEvent = event;
        message.nSource = source;
        if (user != null) {
            message.ttType = 17;
            message.user = copy(user);
        }
        events.add(message);
    }

    private static User copy(User user) {
        User copy = new User();
        copy.nUserID = user.nUserID;
        copy.nChannelID = user.nChannelID;
        copy.szNickname = user.szNickname;
        copy.uUserState = user.uUserState;
        return copy;
    }

    private int reply(int event, ClientErrorMsg error) {
        int command = LocalServer.nextCommandId++;
        TTMessage message = new TTMessage();
        message.nClientEvent = event;
        message.nSource = command;
        message.clienterrormsg = error;
        events.add(message);
        return command;
    }

    /**
     * The host and ports are ignored and the outcome event is queued at once, while the library
     * connects in the background and reports the outcome later.
     */
    public boolean connect(String host, int tcpPort, int udpPort) {
        TTMessage message = new TTMessage();
        if (LocalServer.refuseConnections) {
            message.nClientEvent = 20;
        } else {
            connected = true;
            LocalServer.clients.add(this);
            message.nClientEvent = 10;
        }
        events.add(message);
        return true;
    }

    /** The connection ends: the user leaves its channel and logs out for everyone else. */
    void drop() {
        LocalServer.clients.remove(this);
        if (me != null) {
            User gone = me;
            me = null;
            LocalServer.moveTo(gone, 0);
            for (TeamTalkBase client : LocalServer.clients) {
                client.queue(270, 0, gone);
            }
        }
        connected = false;
    }

    public boolean disconnect() {
        drop();
        return true;
    }

    public boolean closeTeamTalk() {
        drop();
        events.clear();
        return true;
    }

    public int doLogin(String nickname, String username, String password) {
        if (LocalServer.loginRefusal != null) {
            ClientErrorMsg error = new ClientErrorMsg();
            error.szErrorMsg = LocalServer.loginRefusal;
            LocalServer.loginRefusal = null;
            return reply(210, error);
        }
        me = LocalServer.newUser(nickname);
        for (TeamTalkBase client : LocalServer.clients) {
            if (client != this) {
                client.queue(260, 0, me);
            }
        }
        TTMessage loggedIn = new TTMessage();
        loggedIn.nClientEvent = 230;
        loggedIn.useraccount = new UserAccount();
        events.add(loggedIn);
        return reply(220, null);
    }

    public int getMyUserID() {
        return me == null ? 0 : me.nUserID;
    }

    public int getChannelIDFromPath(String channelPath) {
        return connected ? LocalServer.channel(channelPath).nChannelID : 0;
    }

    public int doJoinChannelByID(String password, int channelId) {
        if (me == null || !LocalServer.channels.containsKey(channelId)) {
            ClientErrorMsg error = new ClientErrorMsg();
            error.szErrorMsg = "Channel not found";
            return reply(210, error);
        }
        LocalServer.moveTo(me, channelId);
        return reply(220, null);
    }

    public int doTextMessage(TextMessage message) {
        message.nFromUserID = me.nUserID;
        LocalServer.deliver(message);
        return reply(220, null);
    }

    public boolean getMessage(TTMessage message) {
        TTMessage next = events.poll();
        if (next == null) {
            return false;
        }
        message.nClientEvent = next.nClientEvent;
        message.nSource = next.nSource;
        message.ttType = next.ttType;
        message.clienterrormsg = next.clienterrormsg;
        message.useraccount = next.useraccount;
        message.user = next.user;
        message.textmessage = next.textmessage;
        message.channel = next.channel;
        return true;
    }

    public boolean getUser(int userId, User user) {
        User known = LocalServer.users.get(userId);
        if (known == null) {
            return false;
        }
        user.nUserID = known.nUserID;
        user.nChannelID = known.nChannelID;
        user.szNickname = known.szNickname;
        user.uUserState = known.uUserState;
        return true;
    }

    public boolean getChannel(int channelId, Channel channel) {
        Channel known = LocalServer.channels.get(channelId);
        if (known == null) {
            return false;
        }
        channel.nChannelID = known.nChannelID;
        channel.szName = known.szName;
        channel.audiocfg = known.audiocfg;
        return true;
    }

    public User[] getChannelUsers(int channelId) {
        List<User> present = LocalServer.usersIn(channelId);
        User[] copies = new User[present.size()];
        for (int i = 0; i < copies.length; i++) {
            copies[i] = copy(present.get(i));
        }
        return copies;
    }

    public boolean enableVoiceActivation(boolean enable) {
        voiceActivation = enable;
        return true;
    }

    /** Voice transmission: while on, the user talks for everyone else in the channel. */
    public boolean enableVoiceTransmission(boolean enable) {
        // No audio is captured or sent here; only the flag, the talking bit and the other clients'
        // events change.
        voiceTransmission = enable;
        if (me != null) {
            me.uUserState = enable ? me.uUserState | 1 : me.uUserState & ~1;
            for (TeamTalkBase client : LocalServer.clients) {
                if (client != this) {
                    client.queue(500, me.nUserID, me);
                }
            }
        }
        return true;
    }

    public boolean setVoiceActivationLevel(int level) {
        voiceActivationLevel = level;
        return true;
    }

    public boolean setSoundInputPreprocess(SpeexDSP preprocess) {
        return true;
    }

    /**
     * The device id is ignored and nothing is opened, here and in initSoundOutputDevice; the
     * library opens the device and returns false when that fails.
     */
    public boolean initSoundInputDevice(int inputDeviceId) {
        return true;
    }

    public boolean initSoundOutputDevice(int outputDeviceId) {
        return true;
    }
}
