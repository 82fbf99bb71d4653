package app.events;

/** Connection events of the voice-chat client. */
public interface ConnectionListener {
    void onConnectSuccess();

    void onConnectCryptError();

    void onConnectFailed();

    void onConnectionLost();

    void onMaxPayloadUpdated();
}
