package com.fenrerix.nucleus;

import java.io.IOException;
import java.net.URL;

/**
 * Signals an http exception, usually a non 200/201 answer.
 *
 */
public class HttpException extends IOException {

    /**
     * -1 means no status is known, as after the no-argument constructor, which also leaves message
     * and url null.
     */
    private int statusCode = -1;
    private String message;
    /**
     * This describes the format of the message, e.g. a server error page. It defaults to
     * text/plain.
     */
    private String contentType = "text/plain";
    private URL url;

    public HttpException(final URL url, final int statusCode, final String message, final String contentType) {
        super(message);
        this.statusCode = statusCode;
        this.message = message;
        this.contentType = contentType;
        this.url = url;
    }

    public HttpException() {
        super();
    }

    /**
     * Returns the status code that was returned from the server.
     *
     * @return http status code
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Returns the message of the exception.
     *
     * @return message
     */
    @Override
    public String getMessage() {
        return message;
    }

    /**
     * Returns the content type.
     *
     * @return content type
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Returns the URL that generated this exception.
     *
     * @return URL
     */
    public URL getUrl() {
        return url;
    }
}
