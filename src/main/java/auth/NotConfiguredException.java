package auth;

/**
 * No server address has been configured.
 */
public class NotConfiguredException extends Exception {

    public NotConfiguredException(String message) {
        super(message);
    }
}
