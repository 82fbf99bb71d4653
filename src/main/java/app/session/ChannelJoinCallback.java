package app.session;

import app.chat.ChatRoom.ChatRoomListener;
import dk.galbemex.Channel;
import dk.galbemex.ClientErrorMsg;
import dk.galbemex.User;

/**
 * Completes joining the room's channel: the room opens, the channel's audio settings apply, the
 * users already there are listed, and listeners hear onJoinedRoom.
 */
public final class ChannelJoinCallback implements TeamTalkSession.CommandCallback {
    public final TeamTalkSession session;

    public ChannelJoinCallback(TeamTalkSession session) {
        this.session = session;
    }

    @Override
    public void onSuccess() {
        // After a reconnect the old lists no longer hold.
        session.users.clear();
        session.speakingUserIds.clear();
        session.open = true;
        Channel channel = new Channel();
        if (session.client.getChannel(session.channelId, channel)) {
            session.applyInputConfig(channel);
        }
        User[] present = session.client.getChannelUsers(session.channelId);
        if (present != null) {
            for (User user : present) {
                session.onUserJoined(user);
            }
        }
        for (ChatRoomListener listener : session.listeners) {
            listener.onJoinedRoom();
        }
        session.updateVoiceTransmission();
    }

    @Override
    public void onError(ClientErrorMsg errorMessage) {
        for (ChatRoomListener listener : session.listeners) {
            listener.onError(TeamTalkSession.TextSanitizer.stripNulls(errorMessage.szErrorMsg));
        }
    }
}
