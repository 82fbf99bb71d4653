/*
 * Bundles three codec settings objects with an integer codec type field, initially 0.
 */
package dk.galbemex;

public class AudioCodec
{
    public SpeexCodec speex = new SpeexCodec(0);
    public SpeexVBRCodec speex_vbr = new SpeexVBRCodec(0);
    public OpusCodec opus = new OpusCodec(0);

    /**
     * Codec type
     */
    public int nCodec = 0;
}
