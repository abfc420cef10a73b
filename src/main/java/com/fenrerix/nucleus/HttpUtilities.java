package com.fenrerix.nucleus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for reading HTTP responses.
 *
 */
public final class HttpUtilities {

    private final static Logger log = LoggerFactory.getLogger(HttpUtilities.class);

    private HttpUtilities() {}

    /**
     * Returns null when there is no error stream or reading fails. The bytes are decoded as ASCII,
     * so any non-ASCII byte becomes a replacement character.
     */
    public static String readErrorStream(final HttpURLConnection connection) {
        String errorMessage = null;
        InputStreamReader isr = null;
        try {
            final InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                isr = new InputStreamReader(errorStream, "ASCII");
                final StringWriter errorStringWriter = new StringWriter();
                final char[] errorBuffer = new char[1024];
                int len;
                while ((len = isr.read(errorBuffer)) != -1)
                    errorStringWriter.write(errorBuffer, 0, len);
                errorMessage = errorStringWriter.toString();
            }
        } catch (IOException ioe) {
            log.error(ioe.toString(), ioe);
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e2) {
                    if (log.isDebugEnabled())
                        log.debug(e2.toString(), e2);
                }
            }
        }
        return errorMessage;
    }

    /**
     * Only 200 counts as success here, while Entry.post also accepts 201. Any other code throws,
     * including redirects HttpURLConnection did not follow. 401 becomes UnauthorizedException.
     */
    public static byte[] readFully(final HttpURLConnection connection) throws IOException {
        final InputStream is;
        int res = connection.getResponseCode();
        if (res != HttpURLConnection.HTTP_OK) {
            log.error("Headers: " + connection.getHeaderFields());
            final String contentType = connection.getHeaderField("Content-Type");
            final String errorMessage = HttpUtilities.readErrorStream(connection);
            final URL url = connection.getURL();
            if (res == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new UnauthorizedException(url, errorMessage, contentType);
            } else {
                if (errorMessage != null) {
                    throw new HttpException(url, res, errorMessage, contentType);
                } else {
                    throw new HttpException(url, res, "The server responded with status code " + res, "text/plain");
                }
            }
        } else {
            is = connection.getInputStream();
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole body is read into memory in chunks of 64 KiB.
        final byte[] buf = new byte[65536];
        int len;
        try {
            while ((len = is.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
        } finally {
            is.close();
        }
        return baos.toByteArray();
    }
}
