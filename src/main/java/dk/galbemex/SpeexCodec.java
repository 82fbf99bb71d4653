package dk.galbemex;

public class SpeexCodec
{
    /**
     * Band mode.
     */
    public int nBandmode;

    /**
     * Quality must be 0-10 (both included) where 0 is
     * low quality and 10 is high quality.
     */
    public int nQuality;

    /** 
     * Transmit interval in milliseconds.
     */
    public int nTxIntervalMSec;

    /**
     * Enabled means the decoder will output stereo playback.
     */
    public boolean bStereoPlayback;

    /**
     * Leaves every field at its Java default: band mode 0, quality 0, interval 0, stereo off.
     */
    public SpeexCodec()
    {
    }

    /**
     * Creates a codec with band mode 1, quality 4 and a 40 msec transmit interval.
     */
    public SpeexCodec(int stub)
    {
        // The int argument is ignored; it only selects this overload.
        nBandmode = 1;
        nQuality = 4;
        nTxIntervalMSec = 40;
        bStereoPlayback = false;
    }
}
