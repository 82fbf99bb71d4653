package stubserver;

/**
 * The licence endpoints: the user key, download and stream authorisation, the authorisation
 * refresh and the download index. This stand-in grants no licence: every request is refused,
 * with a message for the user.
 */
public final class LicenceRoutes {
    public static final String REFUSAL = "Licensed titles cannot be played or downloaded with this service.";

    StubServer.Answer route(StubServer.Received request) {
        if (request.path.startsWith("/content/api/licence/")
                || request.path.equals("/content/api/download_authorizations/")
                || request.path.startsWith("/content/api/download_index/")) {
            return StubServer.error(403, REFUSAL);
        }
        return null;
    }
}
