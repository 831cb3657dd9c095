package auth;

/**
 * The server refused the user name, the password or the session.
 */
public class BadCredentialsException extends Exception {

    public BadCredentialsException(String message) {
        super(message);
    }
}
