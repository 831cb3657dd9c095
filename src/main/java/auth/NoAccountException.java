package auth;

/**
 * No user name or password was given.
 */
public class NoAccountException extends Exception {

    public NoAccountException(String message) {
        super(message);
    }
}
