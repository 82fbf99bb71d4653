/*
 * Listens for logout and then has DownloadManager.purgeFinished act on the held manager.
 */
package app.download;

import auth.request.LoginService;

public final class ManagerCallback implements LoginService.LogoutListener {
    public final DownloadManager manager;

    public ManagerCallback(DownloadManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onLogout() {
        DownloadManager.purgeFinished(manager);
    }
}
