/* Stand-in for the voice-chat client library (the native SDK cannot be had here). */
package dk.galbemex;

public class User {
    public int nUserID;
    public int nChannelID;
    public String szNickname = "";
    /** Bit 1: the user is talking. */
    public int uUserState;
}
