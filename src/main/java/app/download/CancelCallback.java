/*
 * Clears the owning LinkResolver's session authorization on logout, but only when it is cached,
 * and clears its history store when one is set.
 */
package app.download;

import auth.request.LoginService;

public final class CancelCallback implements LoginService.LogoutListener {
    public final LinkResolver owner;

    public CancelCallback(LinkResolver linkResolver) {
        this.owner = linkResolver;
    }

    @Override // auth.request.LoginService.LogoutListener
    public final void onLogout() {
        LinkResolver linkResolver = this.owner;
        if (linkResolver.sessionAuth.isCached()) {
            linkResolver.sessionAuth.remove();
        }
        PositionStore position = linkResolver.historyStore;
        // The history store may be null, and then only the session step runs.
        if (position != null) {
            position.clear();
        }
    }
}
