package app.events;

/** Local client events of the voice-chat client. */
public interface ClientEventListener {
    void onInternalError();

    void onVoiceActivation();

    void onHotKey();

    void onHotKeyTest();

    void onFileTransfer();

    void onDesktopWindowTransfer();

    void onStreamMediaFile();

    void onLocalMediaFile();

    void onAudioInput();
}
