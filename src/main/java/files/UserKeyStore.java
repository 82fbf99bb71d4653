package files;

import drm.license.EncryptedKey;
import drm.license.KeyCache;
import io.ReaderSource;
import text.parse.PositionalException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The user key, kept in memory and in a file so that it survives a restart of the app. getKey
 * runs on the network thread with the key server's answer.
 */
public final class UserKeyStore implements KeyCache {
    public final File file;
    private volatile EncryptedKey key;

    public UserKeyStore(String path) {
        this.file = new File(path);
        if (file.exists()) {
            try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
                key = EncryptedKey.EncryptedKeyParser.parse(new ReaderSource(reader));
            } catch (IOException | PositionalException e) {
                // An unreadable key file counts as no key; the next download fetches a new one.
                key = null;
            }
        }
    }

    @Override
    public boolean isCached() {
        return key != null;
    }

    /** Parses the key server's answer, keeps it, and stores it in the file. */
    @Override
    public EncryptedKey getKey(String body) {
        try {
            EncryptedKey parsed = EncryptedKey.EncryptedKeyParser.parse(new ReaderSource(new StringReader(body)));
            Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
            key = parsed;
            return parsed;
        } catch (IOException | PositionalException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove() {
        key = null;
        file.delete();
    }

    @Override
    public EncryptedKey get() {
        return key;
    }
}
