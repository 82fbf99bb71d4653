package files;

import drm.license.AuthorizationCache;
import drm.license.BookAuthorization;
import source.PageSource;
import text.parse.PositionalException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Book authorizations, each stored in its own file named after the book's uid (the item's
 * daisy_content_id). fetch runs on the network thread with the authorization server's answer.
 */
public final class FileStore implements AuthorizationCache {
    public final File dir;

    public FileStore(String dir) {
        this.dir = new File(dir);
    }

    private File fileOf(String uid) {
        return new File(dir, uid + ".pdtbao");
    }

    @Override
    public boolean isCached(String uid) {
        return fileOf(uid).exists();
    }

    @Override
    public BookAuthorization getCached(String uid) {
        try {
            return parse(new String(Files.readAllBytes(fileOf(uid).toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove(String uid) {
        fileOf(uid).delete();
    }

    /** Parses the authorization and stores it under its book's uid. */
    @Override
    public BookAuthorization fetch(String body) {
        BookAuthorization authorization = parse(body);
        try {
            Files.write(fileOf(authorization.uid).toPath(), body.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return authorization;
    }

    private static BookAuthorization parse(String body) {
        try {
            return BookAuthorization.AuthorizationParser.parse(new PageSource(body));
        } catch (PositionalException e) {
            throw new RuntimeException(e);
        }
    }
}
