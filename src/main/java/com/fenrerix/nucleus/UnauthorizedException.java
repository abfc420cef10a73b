package com.fenrerix.nucleus;

import java.net.HttpURLConnection;
import java.net.URL;

public class UnauthorizedException extends HttpException {

    /**
     * Always status 401; url, message and content type go unchanged to HttpException.
     */
    public UnauthorizedException(final URL url, final String message, String contentType) {
        super(url, HttpURLConnection.HTTP_UNAUTHORIZED, message, contentType);
    }

    public UnauthorizedException() {
        super();
    }
}
