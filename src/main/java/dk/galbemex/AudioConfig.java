package dk.galbemex;

/**
 * Both fields keep Java defaults: AGC off and gain level 0 until set.
 */
public class AudioConfig
{
    /** Enable AGC */
    public boolean bEnableAGC;
    /** The gain level */
    public int nGainLevel;
}
