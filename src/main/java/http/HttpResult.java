package http;

/**
 * Status code and body of one HTTP exchange; the body is the response text.
 */
public final class HttpResult {

    public final int statusCode;
    public final String body;

    public HttpResult(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
