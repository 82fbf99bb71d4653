/* Stand-in for the voice-chat client library (the native SDK cannot be had here). */
package dk.galbemex;

public class TextMessage {
    /** 2 is a message to a channel. */
    public int nMsgType;
    public int nChannelID;
    public int nFromUserID;
    public String szMessage = "";
}
