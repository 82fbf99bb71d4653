/* Stand-in for the voice-chat client library (the native SDK cannot be had here). */
package dk.galbemex;

public class SpeexDSP {
    public boolean bEnableAGC;
    public int nGainLevel;

    public SpeexDSP(int stub) {
    }
}
