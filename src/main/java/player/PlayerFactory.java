package player;

import com.miteto.apptoolkit.javaish.media.SeroPlayMediaPlayer;

/** Creates players and hands decryption keys to the native player. */
public interface PlayerFactory {
    void addUserKeyEncryptedDER(String uri, String keyId, byte[] keyValue);

    void addContentKeyEncrypted(String uri, String keyId, byte[] keyValue);

    SeroPlayMediaPlayer createPlayer(String sourceUri);
}
