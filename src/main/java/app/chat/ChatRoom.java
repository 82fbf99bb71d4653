package app.chat;

import app.session.TeamTalkSession;
import json.JsonReader;

import java.io.Serializable;
import java.util.Collection;

/** A voice-chat room the user has joined (TeamTalkSession), with the types around it. */
public interface ChatRoom {
    boolean isOpen();

    void addListener(ChatRoomListener listener);

    void removeListener(ChatRoomListener listener);

    String getRoomName();

    boolean isFullDuplex();

    /** Whether the user's microphone is on (push-to-talk held, or unmuted). */
    boolean isTransmitting();

    /** Whether the room is in toggle (mute/unmute) mode rather than push-to-talk. */
    boolean isSpeaking();

    void startTransmitting();

    void stopTransmitting();

    Collection<ChatRoomUser> getUsers();

    void sendMessage(String message);

    void close();

    interface ChatRoomListener {
        void onJoinedRoom();

        void onUserJoined(TeamTalkSession.UserInfo user);

        void onUserLeft(TeamTalkSession.UserInfo user);

        void onUserUpdated(TeamTalkSession.UserInfo user);

        void onUserStartedTalking(TeamTalkSession.UserInfo user);

        void onUserStoppedTalking(TeamTalkSession.UserInfo user);

        void onMessage(TeamTalkSession.ChatMessage message);

        void onError(String message);
    }

    interface ChatRoomUser {
        String getDisplayName();

        boolean isTalking();
    }

    /** How to reach a room; handed between screens, so it is Serializable. */
    abstract class ChatRoomSettings implements Serializable {
        public abstract boolean supportsFullDuplex();
    }

    /** Reads room settings from the server's chat-room parameters. */
    interface ChatRoomParamsParser {
        void prepare();

        ChatRoomSettings parse(JsonReader reader);
    }
}
