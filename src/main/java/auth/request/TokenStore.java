package auth.request;

/**
 * LoginManager only calls get after hasToken has returned true.
 */
public interface TokenStore {

    /**
     * Returns {@code true} if a token was previously set; otherwise {@code false}.
     */
    boolean hasToken();

    /**
     * Returns the token.
     */
    String get();

    /**
     * Removes the token.
     */
    void remove();

    /**
     * Sets the token.
     */
    void setToken(String token);
}
