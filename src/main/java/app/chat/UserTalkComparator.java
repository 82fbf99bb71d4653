/*
 * A Comparator for sorting room users that reads only isTalking and getDisplayName.
 */
package app.chat;

import java.util.Comparator;

/** Talking users first, then by display name, ignoring case. */
public final class UserTalkComparator implements Comparator<ChatRoom.ChatRoomUser> {
    @Override
    public int compare(ChatRoom.ChatRoomUser first, ChatRoom.ChatRoomUser second) {
        if (first.isTalking() != second.isTalking()) {
            // For example, a talking "Zed" sorts before a silent "amy".
            return first.isTalking() ? -1 : 1;
        }
        return first.getDisplayName().compareToIgnoreCase(second.getDisplayName());
    }
}
