package http;

/**
 * Status code and body of one HTTP exchange; the body is the response text.
 */
public final class HttpResult {

    public final int statusCode;
    public final Object body;

    public HttpResult(int statusCode, Object body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
