/*
 * Callbacks for per-user media and state events, held by EventDispatcher in userEventListeners.
 * Three of them carry data: a User, a DesktopInput or a MediaFileInfo.
 */
package app.events;

import dk.galbemex.DesktopInput;
import dk.galbemex.MediaFileInfo;
import dk.galbemex.User;

/** Per-user media events of the voice-chat client. */
public interface UserEventListener {
    void onUserStateChange(User user);

    void onUserVideoCapture();

    void onUserMediaFileVideo();

    void onUserDesktopWindow();

    void onUserDesktopCursor(DesktopInput input);

    void onUserDesktopInput();

    void onUserRecordMediaFile(MediaFileInfo info);

    void onUserAudioBlock();

    void onUserFirstVoiceStreamPacket();
}
