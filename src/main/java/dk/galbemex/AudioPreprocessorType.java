package dk.galbemex;

/**
 * Codes run 0-3; 0 (NO_AUDIOPREPROCESSOR) matches the default of an unset int field.
 */
public interface AudioPreprocessorType
{
    /** No audio preprocessor */
    int NO_AUDIOPREPROCESSOR = 0;

    /**
     * Audio preprocessor from Speex DSP.
     */
    int SPEEXDSP_AUDIOPREPROCESSOR = 1;

    /**
     * TeamTalk's custom audio preprocessor.
     */
    int TEAMTALK_AUDIOPREPROCESSOR = 2;

    /**
     * Audio preprocessor from WebRTC's audio library.
     */
    int WEBRTC_AUDIOPREPROCESSOR = 3;
}
