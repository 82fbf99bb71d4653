/*
 * Callbacks through which a voice-chat client reports the outcome of commands it sent. They also
 * carry server notifications about the local user, other users, channels, files, accounts and
 * bans. EventDispatcher keeps implementations in its commandListeners list.
 */
package app.events;

import dk.galbemex.BannedUser;
import dk.galbemex.Channel;
import dk.galbemex.ClientErrorMsg;
import dk.galbemex.RemoteFile;
import dk.galbemex.ServerProperties;
import dk.galbemex.TextMessage;
import dk.galbemex.User;
import dk.galbemex.UserAccount;

/** Command replies and server notifications of the voice-chat client. */
public interface CommandListener {
    void onCmdProcessing();

    /**
     * commandId ties the error to the command that was sent, and onCmdSuccess carries the same
     * kind of id.
     */
    void onCmdError(int commandId, ClientErrorMsg errorMessage);

    void onCmdSuccess(int commandId);

    void onMyselfLoggedIn(UserAccount account);

    void onMyselfLoggedOut();

    void onMyselfKicked();

    /**
     * Unlike onMyselfKicked, this callback names the User who removed the local user.
     */
    void onMyselfKickedBy(User kicker);

    void onUserLoggedIn(User user);

    void onUserLoggedOut(User user);

    void onUserUpdate(User user);

    void onUserJoined(User user);

    void onUserLeft(int oldChannelId, User user);

    void onUserTextMessage(TextMessage message);

    void onChannelNew(Channel channel);

    void onChannelUpdate(Channel channel);

    void onChannelRemove(Channel channel);

    void onServerUpdate(ServerProperties properties);

    void onFileNew(RemoteFile file);

    void onFileRemove(RemoteFile file);

    void onUserAccount(UserAccount account);

    void onBannedUser(BannedUser user);
}
