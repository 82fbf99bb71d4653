package session.user;

import android.media.session.MediaSessionManager;

/**
 * Information of a remote user, also passed to the platform's RemoteUserInfo.
 */
public final class RemoteUserInfo extends RemoteUserRecord {

    /**
     * Create a new remote user information
     *
     * @param packageName package name of the remote user
     * @param pid pid of the remote user
     * @param uid uid of the remote user
     */
    public RemoteUserInfo(String packageName, int pid, int uid) {
        // Equality and hashing come only from RemoteUserRecord, so this compares like any record
        // with the same package name, pid and uid.
        super(packageName, pid, uid);
        // The platform object is created and not kept.
        new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }
}
