/*
 * Wraps an access token string, rejecting null so that token is always set.
 */
package auth.request;

public final class AccessToken {

    public final String token;

    public AccessToken(String token) {
        if (token == null) {
            throw new IllegalArgumentException("accessToken cannot be null");
        }
        this.token = token;
    }
}
