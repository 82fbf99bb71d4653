package session.user;

import android.text.TextUtils;

import java.util.Objects;

/**
 * Information of a remote user: package name, pid and uid.
 * <p>
 * A negative pid on either side is ignored when comparing.
 */
public class RemoteUserRecord {

    public final String packageName;
    public final int pid;
    public final int uid;

    /**
     * Create a new remote user information
     *
     * @param packageName package name of the remote user
     * @param pid pid of the remote user
     * @param uid uid of the remote user
     */
    public RemoteUserRecord(String packageName, int pid, int uid) {
        this.packageName = packageName;
        this.pid = pid;
        this.uid = uid;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RemoteUserRecord)) {
            return false;
        }
        RemoteUserRecord other = (RemoteUserRecord) obj;
        final int myUid = uid;
        final String myPkgName = packageName;
        final int myPid = pid;
        // A negative pid on either side counts as unknown, so only package name and uid decide
        // equality.
        if (myPid < 0 || other.pid < 0) {
            return TextUtils.equals(myPkgName, other.packageName) && myUid == other.uid;
        }
        return TextUtils.equals(myPkgName, other.packageName) && myPid == other.pid
                && myUid == other.uid;
    }

    @Override
    public final int hashCode() {
        // The pid is left out so that records equal through the negative-pid rule still share a
        // hash code.
        return Objects.hash(packageName, uid);
    }
}
