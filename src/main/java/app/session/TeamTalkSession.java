package app.session;

import app.AppHelpers;

import dk.galbemex.BannedUser;
import dk.galbemex.Channel;
import dk.galbemex.ClientErrorMsg;
import dk.galbemex.DesktopInput;
import dk.galbemex.IntPtr;
import dk.galbemex.MediaFileInfo;
import dk.galbemex.RemoteFile;
import dk.galbemex.ServerProperties;
import dk.galbemex.SoundDevice;
import dk.galbemex.SpeexDSP;
import dk.galbemex.TTMessage;
import dk.galbemex.TeamTalk5;
import dk.galbemex.TeamTalkBase;
import dk.galbemex.TextMessage;
import dk.galbemex.User;
import dk.galbemex.UserAccount;

import app.chat.ChatRoom;
import app.chat.ChatRoom.ChatRoomListener;
import app.chat.ChatRoom.ChatRoomParamsParser;
import app.chat.ChatRoom.ChatRoomSettings;
import app.chat.ChatRoom.ChatRoomUser;
import runtime.Checks;
import schedule.Scheduler;
import app.events.ClientEventListener;
import app.events.CommandListener;
import app.events.ConnectionListener;
import app.events.EventDispatcher;
import app.events.UserEventListener;
import json.JsonReader;
import app.scheduler.TaskScheduler;
import task.Cancellable;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public final class TeamTalkSession implements ChatRoom, CommandListener, ConnectionListener, UserEventListener {
    public final TeamTalk5 client;
    public final SessionParams parameters;
    public final Scheduler scheduler;

    public boolean speaking, pushToTalk, voiceActivated, transmitting, open;
    public int channelId = -1;
    public final ArrayList<ChatRoomListener> listeners = new ArrayList<>();

    public final EventDispatcher eventDispatcher;
    public final HashMap<Integer, CommandCallback> callbacks = new HashMap<>();
    public final HashSet<Integer> speakingUserIds = new HashSet<>();

    public int outputDeviceId, inputDeviceId, localUserId = -1;
    public final HashMap<Integer, ChatRoomUser> users = new HashMap<>();

    public boolean useOpenSlesDevices;
    public Cancellable pollTask, reconnectTask;

    public static final class UserInfo implements ChatRoomUser {
        public final User user;

        public UserInfo(User ttUser) {
            user = ttUser;
        }

        @Override
        public String getDisplayName() {
            Checks.checkNotNull(user);
            String nickname = user.szNickname;
            Checks.checkNotNullExpressionValue(nickname, "mTTUser!!.szNickname");
            return TextSanitizer.stripNulls(nickname);
        }

        @Override
        public boolean equals(Object other) {
            if (other == null || !(other instanceof UserInfo)) return false;
            Checks.checkNotNull(user);
            int mine = user.nUserID;
            User otherUser = ((UserInfo) other).user;
            Checks.checkNotNull(otherUser);
            return mine == otherUser.nUserID;
        }

        @Override
        public int hashCode() {
            Checks.checkNotNull(user);
            return user.nUserID;
        }

        @Override
        public boolean isTalking() {
            Checks.checkNotNull(user);
            return (user.uUserState & 1) != 0;
        }
    }

    public static final class ChatMessage {
        public final TextMessage message;
        public final UserInfo sender;

        public ChatMessage(TeamTalk5 client, TextMessage ttTextMessage) {
            Checks.checkNotNullParameter(client, "client");
            Checks.checkNotNullParameter(ttTextMessage, "mTTTextMessage");
            message = ttTextMessage;
            User user = new User();
            if (!client.getUser(ttTextMessage.nFromUserID, user))
                throw new RuntimeException("couldn't get User object for sender");
            sender = new UserInfo(user);
        }

        public String getMessageText() {
            String text = message.szMessage;
            Checks.checkNotNullExpressionValue(text, "mTTTextMessage.szMessage");
            return TextSanitizer.stripNulls(text);
        }
    }

    public static final class SessionParams extends ChatRoomSettings {
        public final String host, displayName, username, password, channelPath, channelPassword, roomName;
        public final int tcpPort, udpPort, voiceActivationLevel;
        public final boolean fullDuplex, voiceActivationEnabled;

        public SessionParams(String host, int tcpPort, int udpPort,
                             String userDisplayName, String nickname, String password,
                             String channelPath, String channelPassword,
                             boolean fullDuplex, boolean voiceActivationEnabled,
                             int voiceActivationLevel, String roomName) {
            if (host == null || Checks.areEqual(host, ""))
                throw new RuntimeException("host cannot be null or empty");
            if (tcpPort <= 0)
                throw new RuntimeException("TCP port must be positive");
            if (udpPort <= 0)
                throw new RuntimeException("UDP port must be positive");
            if (userDisplayName == null || Checks.areEqual(userDisplayName, ""))
                throw new RuntimeException("user display name cannot be null or empty");
            if (nickname == null) nickname = "";
            if (password == null) password = "";
            if (channelPath == null || Checks.areEqual(channelPath, ""))
                throw new RuntimeException("channel path cannot be null or empty");
            if (channelPassword == null) channelPassword = "";
            if (roomName == null || Checks.areEqual(roomName, ""))
                throw new RuntimeException("room name cannot be null or empty");
            this.host = host;
            this.tcpPort = tcpPort;
            this.udpPort = udpPort;
            this.displayName = userDisplayName;
            this.username = nickname;
            this.password = password;
            this.channelPath = channelPath;
            this.channelPassword = channelPassword;
            this.fullDuplex = fullDuplex;
            this.voiceActivationEnabled = voiceActivationEnabled;
            this.voiceActivationLevel = voiceActivationLevel;
            this.roomName = roomName;
        }

        @Override
        public boolean supportsFullDuplex() {
            return fullDuplex;
        }
    }

    public static final class ConfigParser implements ChatRoomParamsParser {
        public final Scheduler scheduler;

        public ConfigParser(TaskScheduler scheduler) {
            this.scheduler = scheduler;
        }

        @Override
        public void prepare() {
        }

        @Override
        public SessionParams parse(JsonReader r) {
            String host = null, roomName = null;
            String displayName = null, username = null, password = null, channelPath = null, channelPassword = null;
            boolean fullDuplex = false, voiceActivationEnabled = false;
            int tcpPort = -1, udpPort = -1, voiceActivationLevel = 2;
            r.beginObject();
            while (r.hasNext()) {
                switch (r.nextName()) {
                    case "host":
                        host = r.nextString();
                        break;
                    case "tcp_port":
                        tcpPort = r.nextInt();
                        break;
                    case "udp_port":
                        udpPort = r.nextInt();
                        break;
                    case "user_display_name":
                        displayName = r.nextString();
                        break;
                    case "username":
                        username = AppHelpers.nextStringOrNull(r);
                        break;
                    case "password":
                        password = AppHelpers.nextStringOrNull(r);
                        break;
                    case "channel_path":
                        channelPath = r.nextString();
                        break;
                    case "channel_password":
                        channelPassword = AppHelpers.nextStringOrNull(r);
                        break;
                    case "room_name":
                        roomName = r.nextString();
                        break;
                    case "is_full_duplex":
                        fullDuplex = r.nextBoolean();
                        break;
                    case "is_voice_activation_enabled":
                        voiceActivationEnabled = r.nextBoolean();
                        break;
                    case "voice_activation_level":
                        voiceActivationLevel = r.nextInt();
                        break;
                    default:
                        r.skipValue();
                }
            }
            r.endObject();
            return new SessionParams(host, tcpPort, udpPort, displayName, username, password,
                    channelPath, channelPassword, fullDuplex, voiceActivationEnabled,
                    voiceActivationLevel, roomName);
        }
    }

    public interface CommandCallback {
        void onSuccess();
        void onError(ClientErrorMsg errorMessage);
    }

    public static final class TextSanitizer {
        private static final String NULL_STRING = "\u0000";

        public static String stripNulls(String text) {
            return StringUtils.replace(text, NULL_STRING, "");
        }
    }

    public TeamTalkSession(SessionParams params, Scheduler scheduler) {
        Checks.checkNotNullParameter(params, "mParameters");
        Checks.checkNotNullParameter(scheduler, "mScheduler");
        parameters = params;
        this.scheduler = scheduler;

        new TeamTalk5(0);
        TeamTalkBase.setLicenseInformation("ExampleLicensee", "LICENSE_KEY");
        client = new TeamTalk5();
        eventDispatcher = new EventDispatcher();
        eventDispatcher.commandListeners.remove(this);
        eventDispatcher.commandListeners.add(this);
        eventDispatcher.connectionListeners.remove(this);
        eventDispatcher.connectionListeners.add(this);
        eventDispatcher.userEventListeners.remove(this);
        eventDispatcher.userEventListeners.add(this);

        // restart sound system and get default devices
        TeamTalkBase.restartSoundSystem();
        IntPtr inDevPtr = new IntPtr(), outDevPtr = new IntPtr();
        if (!TeamTalkBase.getDefaultSoundDevices(inDevPtr, outDevPtr))
            throw new RuntimeException("can't get default sound devices");
        inputDeviceId = inDevPtr.value; outputDeviceId = outDevPtr.value;
        Vector<SoundDevice> devices = new Vector<>();
        TeamTalkBase.getSoundDevices(devices);
        if (devices.size() >= 2) {
            SoundDevice outDev = devices.elementAt(1);
            if (outDev.nSoundSystem == 8) {
                inputDeviceId = outputDeviceId = 1;
                useOpenSlesDevices = true;
            }
        }

        client.enableVoiceActivation(false);
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void addListener(ChatRoomListener listener) {
        Checks.checkNotNullParameter(listener, "listener");
        listeners.add(listener);
    }

    @Override
    public void removeListener(ChatRoomListener listener) {
        Checks.checkNotNullParameter(listener, "listener");
        listeners.remove(listener);
    }

    @Override
    public String getRoomName() {
        return parameters.roomName;
    }

    @Override
    public boolean isFullDuplex() {
        return parameters.fullDuplex;
    }

    @Override
    public boolean isTransmitting() {
        return pushToTalk;
    }

    @Override
    public boolean isSpeaking() {
        return speaking;
    }

    @Override
    public void startTransmitting() {
        if (inputDeviceId < 0) return;
        if (pushToTalk) return;
        pushToTalk = true;
        updateVoiceTransmission();
    }

    @Override
    public void stopTransmitting() {
        if (!pushToTalk) return;
        pushToTalk = false;
        updateVoiceTransmission();
    }

    @Override
    public Collection getUsers() {
        Collection<ChatRoomUser> c = users.values();
        Checks.checkNotNullExpressionValue(c, "mUsers.values");
        return c;
    }

    @Override
    public void sendMessage(String message) {
        Checks.checkNotNullParameter(message, "message");
        TextMessage tt_text = new TextMessage();
        tt_text.nMsgType = 2;
        tt_text.nChannelID = channelId;
        tt_text.szMessage = message;
        client.doTextMessage(tt_text);
    }

    @Override
    public void close() {
        open = false;
        if (reconnectTask != null) {
            reconnectTask.cancel();
            reconnectTask = null;
        }
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
        EventDispatcher ed = eventDispatcher;
        ed.userEventListeners.remove(this);
        ed.connectionListeners.remove(this);
        ed.commandListeners.remove(this);
        client.closeTeamTalk();
    }

    public void pollEvents() {
        boolean hadEvent;
        do {
            TeamTalk5 client = this.client;
            EventDispatcher ed = eventDispatcher;
            ed.getClass();
            TTMessage msg = new TTMessage();
            hadEvent = client.getMessage(msg);
            if (hadEvent) {
                switch (msg.nClientEvent) {
                    case 10:
                        for (ConnectionListener connectionListener : ed.connectionListeners) connectionListener.onConnectSuccess();
                        break;
                    case 15:
                        for (ConnectionListener connectionListener : ed.connectionListeners) connectionListener.onConnectCryptError();
                        break;
                    case 20:
                        for (ConnectionListener connectionListener : ed.connectionListeners) connectionListener.onConnectFailed();
                        break;
                    case 30:
                        for (ConnectionListener connectionListener : ed.connectionListeners) connectionListener.onConnectionLost();
                        break;
                    case 40:
                        for (ConnectionListener connectionListener : ed.connectionListeners) connectionListener.onMaxPayloadUpdated();
                        break;
                    case 200:
                        for (CommandListener commandListener : ed.commandListeners) commandListener.onCmdProcessing();
                        break;
                    case 210:
                        for (CommandListener commandListener : ed.commandListeners)
                            commandListener.onCmdError(msg.nSource, msg.clienterrormsg);
                        break;
                    case 220:
                        for (CommandListener commandListener : ed.commandListeners)
                            commandListener.onCmdSuccess(msg.nSource);
                        break;
                    case 230:
                        for (CommandListener commandListener : ed.commandListeners)
                            commandListener.onMyselfLoggedIn(msg.useraccount);
                        break;
                    case 240:
                        for (CommandListener commandListener : ed.commandListeners)
                            commandListener.onMyselfLoggedOut();
                        break;
                    case 250: {
                        int type = msg.ttType;
                        if (type == 0)
                            for (CommandListener commandListener : ed.commandListeners)
                                commandListener.onMyselfKicked();
                        else if (type == 17)
                            for (CommandListener commandListener : ed.commandListeners)
                                commandListener.onMyselfKickedBy(msg.user);
                        break;
                    }
                    case 260: {
                        User user = msg.user;
                        for (CommandListener commandListener : ed.commandListeners)
                            commandListener.onUserLoggedIn(user);
                        break;
                    }
                    case 270: {
                        User user = msg.user;
                        for (CommandListener commandListener : ed.commandListeners)
                            commandListener.onUserLoggedOut(user);
                        break;
                    }
                    case 280: {
                        User user = msg.user;
                        for (CommandListener commandListener : ed.commandListeners)
                            commandListener.onUserUpdate(user);
                        break;
                    }
                    case 290: {
                        User user = msg.user;
                        for (CommandListener commandListener : ed.commandListeners)
                            commandListener.onUserJoined(user);
                        break;
                    }
                    case 300: {
                        User user = msg.user;
                        for (CommandListener commandListener : ed.commandListeners)
                            commandListener.onUserLeft(msg.nSource, user);
                        break;
                    }
                    case 310: {
                        TextMessage msgt = msg.textmessage;
                        for (CommandListener commandListener : ed.commandListeners)
                            commandListener.onUserTextMessage(msgt);
                        break;
                    }
                    case 320: {
                        Channel channel = msg.channel;
                        for (CommandListener commandListener : ed.commandListeners)
                            commandListener.onChannelNew(channel);
                        break;
                    }
                    case 330: {
                        Channel channel = msg.channel;
                        for (CommandListener commandListener : ed.commandListeners)
                            commandListener.onChannelUpdate(channel);
                        break;
                    }
                    case 340: {
                        Channel channel = msg.channel;
                        for (CommandListener commandListener : ed.commandListeners)
                            commandListener.onChannelRemove(channel);
                        break;
                    }
                    case 350: {
                        ServerProperties properties = msg.serverproperties;
                        for (CommandListener commandListener : ed.commandListeners)
                            commandListener.onServerUpdate(properties);
                        break;
                    }
                    case 370: {
                        RemoteFile file = msg.remotefile;
                        for (CommandListener commandListener : ed.commandListeners)
                            commandListener.onFileNew(file);
                        break;
                    }
                    case 380: {
                        RemoteFile file = msg.remotefile;
                        for (CommandListener commandListener : ed.commandListeners)
                            commandListener.onFileRemove(file);
                        break;
                    }
                    case 390: {
                        UserAccount account = msg.useraccount;
                        for (CommandListener commandListener : ed.commandListeners)
                            commandListener.onUserAccount(account);
                        break;
                    }
                    case 400: {
                        BannedUser user = msg.banneduser;
                        for (CommandListener commandListener : ed.commandListeners)
                            commandListener.onBannedUser(user);
                        break;
                    }
                    case 500: {
                        User user = msg.user;
                        for (UserEventListener userEventListener : ed.userEventListeners)
                            userEventListener.onUserStateChange(user);
                        break;
                    }
                    case 510:
                        for (UserEventListener userEventListener : ed.userEventListeners)
                            userEventListener.onUserVideoCapture();
                        break;
                    case 520:
                        for (UserEventListener userEventListener : ed.userEventListeners)
                            userEventListener.onUserMediaFileVideo();
                        break;
                    case 530:
                        for (UserEventListener userEventListener : ed.userEventListeners)
                            userEventListener.onUserDesktopWindow();
                        break;
                    case 540: {
                        DesktopInput input = msg.desktopinput;
                        for (UserEventListener userEventListener : ed.userEventListeners)
                            userEventListener.onUserDesktopCursor(input);
                        break;
                    }
                    case 550:
                        for (UserEventListener userEventListener : ed.userEventListeners)
                            userEventListener.onUserDesktopInput();
                        break;
                    case 560: {
                        MediaFileInfo info = msg.mediafileinfo;
                        for (UserEventListener userEventListener : ed.userEventListeners)
                            userEventListener.onUserRecordMediaFile(info);
                        break;
                    }
                    case 570:
                        for (UserEventListener userEventListener : ed.userEventListeners)
                            userEventListener.onUserAudioBlock();
                        break;
                    case 1000:
                        for (ClientEventListener clientEventListener : ed.clientEventListeners)
                            clientEventListener.onInternalError();
                        break;
                    case 1010:
                        for (ClientEventListener clientEventListener : ed.clientEventListeners)
                            clientEventListener.onVoiceActivation();
                        break;
                    case 1020:
                        for (ClientEventListener clientEventListener : ed.clientEventListeners)
                            clientEventListener.onHotKey();
                        break;
                    case 1030:
                        for (ClientEventListener clientEventListener : ed.clientEventListeners)
                            clientEventListener.onHotKeyTest();
                        break;
                    case 1040:
                        for (ClientEventListener clientEventListener : ed.clientEventListeners)
                            clientEventListener.onFileTransfer();
                        break;
                    case 1050:
                        for (ClientEventListener clientEventListener : ed.clientEventListeners)
                            clientEventListener.onDesktopWindowTransfer();
                        break;
                    case 1060:
                        for (ClientEventListener clientEventListener : ed.clientEventListeners)
                            clientEventListener.onStreamMediaFile();
                        break;
                    case 1070:
                        for (ClientEventListener clientEventListener : ed.clientEventListeners)
                            clientEventListener.onLocalMediaFile();
                        break;
                    case 1080:
                        for (ClientEventListener clientEventListener : ed.clientEventListeners)
                            clientEventListener.onAudioInput();
                        break;
                    case 1090:
                        for (UserEventListener userEventListener : ed.userEventListeners)
                            userEventListener.onUserFirstVoiceStreamPacket();
                        break;
                }
            }
        } while (hadEvent);

        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                pollEvents();
            }
        };
        pollTask = scheduler.schedule(100, task);
    }

    public void updateVoiceTransmission() {
        if (!open) return;
        // check if we should transmit voice
        boolean voiceActivation = speaking && parameters.voiceActivationEnabled;
        if (pushToTalk) {
            if (voiceActivation) {
                if (voiceActivated) {
                    client.enableVoiceTransmission(false);
                    voiceActivated = false;
                }
                if (!transmitting) {
                    client.enableVoiceActivation(true);
                    client.setVoiceActivationLevel(parameters.voiceActivationLevel);
                    transmitting = true;
                }
            } else {
                if (transmitting) {
                    client.enableVoiceActivation(false);
                    transmitting = false;
                }
                if (!voiceActivated) {
                    if (!client.enableVoiceTransmission(true))
                        throw new RuntimeException("can't enable voice transmission");
                    voiceActivated = true;
                }
            }
        } else {
            if (voiceActivated) {
                client.enableVoiceTransmission(false);
                voiceActivated = false;
            }
            if (transmitting) {
                client.enableVoiceActivation(false);
                transmitting = false;
            }
        }
    }

    public void applyInputConfig(Channel channel) {
        SpeexDSP spxDsp = new SpeexDSP(0);
        if (channel.audiocfg.bEnableAGC) {
            System.out.println("turned on AGC");
            spxDsp.bEnableAGC = true;
            spxDsp.nGainLevel = channel.audiocfg.nGainLevel;
        } else
            spxDsp.bEnableAGC = false;
        if (!client.setSoundInputPreprocess(spxDsp))
            throw new RuntimeException("couldn't set input preprocessing config");
    }

    public void registerCallback(int commandId, CommandCallback callback) {
        if (commandId <= 0)
            throw new IllegalArgumentException("Failed requirement.".toString());
        callbacks.put(commandId, callback);
    }

    @Override
    public void onFileRemove(RemoteFile ttRemoteFile) {
        Checks.checkNotNullParameter(ttRemoteFile, "remoteFile");
    }

    @Override
    public void onCmdError(int cmd, ClientErrorMsg ttClientErrorMessage) {
        Checks.checkNotNullParameter(ttClientErrorMessage, "errorMessage");
        if (callbacks.containsKey(cmd)) {
            CommandCallback callback = callbacks.get(cmd);
            callbacks.remove(cmd);
            Checks.checkNotNull(callback);
            callback.onError(ttClientErrorMessage);
        }
    }

    @Override
    public void onCmdSuccess(int cmd) {
        if (callbacks.containsKey(cmd)) {
            CommandCallback callback = callbacks.get(cmd);
            callbacks.remove(cmd);
            Checks.checkNotNull(callback);
            callback.onSuccess();
        }
    }

    @Override
    public void onFileNew(RemoteFile ttRemoteFile) {
        Checks.checkNotNullParameter(ttRemoteFile, "remoteFile");
    }

    @Override
    public void onUserLoggedOut(User ttUser) {
        Checks.checkNotNullParameter(ttUser, "user");
    }

    @Override
    public void onMyselfLoggedOut() {
    }

    @Override
    public void onMyselfLoggedIn(UserAccount ttUserAccount) {
        Checks.checkNotNullParameter(ttUserAccount, "userAccount");
    }

    @Override
    public void onUserAccount(UserAccount ttUserAccount) {
        Checks.checkNotNullParameter(ttUserAccount, "userAccount");
    }

    @Override
    public void onUserLoggedIn(User ttUser) {
        Checks.checkNotNullParameter(ttUser, "user");
    }

    @Override
    public void onUserJoined(User ttUser) {
        Checks.checkNotNullParameter(ttUser, "user");

        if (ttUser.nUserID == localUserId) return;
        if (channelId == -1) return;
        if (ttUser.nChannelID != channelId) return;
        UserInfo userInfo = new UserInfo(ttUser);
        boolean update = users.containsKey(ttUser.nUserID);
        users.put(ttUser.nUserID, userInfo);
        if (update) for (ChatRoomListener l : listeners) l.onUserUpdated(userInfo);
        else for (ChatRoomListener l : listeners) l.onUserJoined(userInfo);
        if ((ttUser.uUserState & 1) != 0) {
            speakingUserIds.add(ttUser.nUserID);
            for (ChatRoomListener l : listeners) l.onUserStartedTalking(userInfo);
        }
    }

    @Override
    public void onUserLeft(int oldChannelId, User ttUser) {
        Checks.checkNotNullParameter(ttUser, "user");

        if (oldChannelId != channelId) return;
        if (ttUser.nUserID == localUserId) return;
        if (!users.containsKey(ttUser.nUserID)) return;
        UserInfo user = new UserInfo(ttUser);
        if (speakingUserIds.contains(ttUser.nUserID)) {
            speakingUserIds.remove(ttUser.nUserID);
            for (ChatRoomListener l : listeners) l.onUserStoppedTalking(user);
        }
        users.remove(ttUser.nUserID);
        for (ChatRoomListener l : listeners) l.onUserLeft(user);
    }

    @Override
    public void onUserUpdate(User ttUser) {
        Checks.checkNotNullParameter(ttUser, "user");
    }

    @Override
    public void onConnectionLost() {
        client.disconnect();
        scheduleReconnect();
    }

    @Override
    public void onConnectCryptError() {
    }

    @Override
    public void onMyselfKicked() {
    }

    @Override
    public void onConnectFailed() {
        client.disconnect();
        scheduleReconnect();
    }

    @Override
    public void onMaxPayloadUpdated() {
    }

    @Override
    public void onUserTextMessage(TextMessage ttTextMessage) {
        Checks.checkNotNullParameter(ttTextMessage, "ttTextMessage");
        // Only channel messages are shown, so only they need a sender to be looked up.
        if (ttTextMessage.nMsgType == 2) {
            ChatMessage message = new ChatMessage(client, ttTextMessage);
            for (ChatRoomListener l : listeners) l.onMessage(message);
        }
    }

    @Override
    public void onUserDesktopWindow() {
    }

    @Override
    public void onUserDesktopCursor(DesktopInput ttDesktopInput) {
        Checks.checkNotNullParameter(ttDesktopInput, "desktopInput");
    }

    @Override
    public void onUserDesktopInput() {
    }

    @Override
    public void onUserRecordMediaFile(MediaFileInfo ttMediaFileInfo) {
        Checks.checkNotNullParameter(ttMediaFileInfo, "mediaFileInfo");
    }

    @Override
    public void onUserVideoCapture() {
    }

    @Override
    public void onUserStateChange(User ttUser) {
        Checks.checkNotNullParameter(ttUser, "user");

        if (ttUser.nUserID == localUserId) return;
        UserInfo user = new UserInfo(ttUser);
        if (users.containsKey(ttUser.nUserID)) {
            users.put(ttUser.nUserID, user);
            for (ChatRoomListener l : listeners) l.onUserUpdated(user);
            boolean hasTalkingState = (ttUser.uUserState & 1) != 0;
            if (hasTalkingState && !speakingUserIds.contains(ttUser.nUserID)) {
                speakingUserIds.add(ttUser.nUserID);
                for (ChatRoomListener l : listeners) l.onUserStartedTalking(user);
            } else if (!hasTalkingState && speakingUserIds.contains(ttUser.nUserID)) {
                speakingUserIds.remove(ttUser.nUserID);
                for (ChatRoomListener l : listeners) l.onUserStoppedTalking(user);
            }
        }
    }

    @Override
    public void onUserMediaFileVideo() {
    }

    @Override
    public void onChannelRemove(Channel ttChannel) {
        Checks.checkNotNullParameter(ttChannel, "channel");
    }

    @Override
    public void onChannelUpdate(Channel ttChannel) {
        Checks.checkNotNullParameter(ttChannel, "channel");
        if (ttChannel.nChannelID == channelId)
            applyInputConfig(ttChannel);
    }

    @Override
    public void onChannelNew(Channel ttChannel) {
        Checks.checkNotNullParameter(ttChannel, "channel");
    }

    @Override
    public void onServerUpdate(ServerProperties ttServerProperties) {
        Checks.checkNotNullParameter(ttServerProperties, "serverProperties");
    }

    @Override
    public void onCmdProcessing() {
    }

    @Override
    public void onBannedUser(BannedUser ttBannedUser) {
        Checks.checkNotNullParameter(ttBannedUser, "bannedUser");
    }

    @Override
    public void onMyselfKickedBy(User ttUser) {
        Checks.checkNotNullParameter(ttUser, "kicker");
    }

    @Override
    public void onUserFirstVoiceStreamPacket() {
    }

    @Override
    public void onUserAudioBlock() {
    }

    @Override
    public void onConnectSuccess() {
        registerCallback(client.doLogin(parameters.displayName, parameters.username, parameters.password), new CommandCallback() {
            @Override
            public void onError(ClientErrorMsg errorMessage) {
                Checks.checkNotNullParameter(errorMessage, "errorMessage");
                for (ChatRoomListener l : listeners)
                    l.onError(TextSanitizer.stripNulls(errorMessage.szErrorMsg));
            }

            @Override
            public void onSuccess() {
                localUserId = client.getMyUserID();

                channelId = client.getChannelIDFromPath(parameters.channelPath);
                if (channelId <= 0)
                    throw new RuntimeException("can't find channel");

                registerCallback(client.doJoinChannelByID(parameters.channelPassword, channelId),
                        new ChannelJoinCallback(TeamTalkSession.this));
            }
        });
    }

    public void scheduleReconnect() {
        if (reconnectTask != null) {
            reconnectTask.cancel();
            reconnectTask = null;
        }
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                connectServer();
            }
        };
        reconnectTask = scheduler.schedule(1000, task);
    }

    public void connectServer() {
        if (reconnectTask != null) {
            reconnectTask.cancel();
            reconnectTask = null;
        }
        if (!client.connect(parameters.host, parameters.tcpPort, parameters.udpPort)) {
            client.disconnect();
            scheduleReconnect();
        }
    }
}
