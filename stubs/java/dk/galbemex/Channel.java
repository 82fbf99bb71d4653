/* Stand-in for the voice-chat client library (the native SDK cannot be had here). */
package dk.galbemex;

public class Channel {
    public int nChannelID;
    public String szName = "";
    public AudioConfig audiocfg = new AudioConfig();
}
