/*
 * Signs in once by posting form-encoded credentials and keeps the Auth token from the reply.
 * authenticate then puts that token on each connection it is given, as a GoogleLogin Authorization
 * header. create writes the request body and reads the status. It either parses the key=value
 * reply into a map or turns the error body into an exception. An instance holds only the token, so
 * one sign-in serves any number of connections.
 */
package com.fenrerix.nucleus.google;

import com.fenrerix.nucleus.HttpUtilities;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the Google ClientLogin protocol.
 */
public class ClientLogin {

    private final static Logger LOGGER = LoggerFactory.getLogger(ClientLogin.class);

    /**
     * Value of the Auth line in a successful reply.
     */
    private String token;

    public ClientLogin(final String token) {
        this.token = token;
    }

    /**
     * Posts the credentials to the address in the system property nucleus.clientlogin.url, by
     * default Google's, and returns a login holding the reply's Auth token. If the status is
     * not 200, it throws CaptchaRequiredException when Error=CaptchaRequired, otherwise an
     * IOException carrying the error body.
     */
    public static ClientLogin create(final GoogleAuthentication googleAuthentication) throws IOException {
        OutputStream out = null;
        // The property is read on every call, so changing it affects the next sign-in.
        final URL url = new URL(System.getProperty("nucleus.clientlogin.url", "https://www.google.com/accounts/ClientLogin"));
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // setDoOutput has to be called before getOutputStream so the POST can carry a body.
        connection.setDoOutput(true);
        try {
            out = connection.getOutputStream();
            String content = "accountType=GOOGLE&Email=" + URLEncoder.encode(googleAuthentication.getEmail(), "UTF-8") + "&Passwd="
                    + URLEncoder.encode(new String(googleAuthentication.getPassword()), "UTF-8") + "&service=blogger&source=sampleorg-sampleapp-1.1";
            // The captcha fields are added only when a solved captcha is present. The login token
            // is encoded with it, so it must not be null at that point.
            if (googleAuthentication.getLoginCaptcha() != null) {
                content += "&logintoken=" + URLEncoder.encode(googleAuthentication.getLoginToken(), "UTF-8");
                content += "&logincaptcha=" + URLEncoder.encode(googleAuthentication.getLoginCaptcha(), "UTF-8");
            }
            // the password is masked so it never reaches the log
            if (LOGGER.isDebugEnabled()) LOGGER.debug(content.replaceFirst("&Passwd=[^&]*", "&Passwd=***"));
            out.write(content.getBytes("UTF-8"));
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                LOGGER.error(e.toString(), e);
            }
        }

        // getResponseCode sends the request and blocks until the status line arrives.
        final int statusCode = connection.getResponseCode();
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Statuscode: " + statusCode);
        if (statusCode == HttpURLConnection.HTTP_OK) {
            final byte[] response = HttpUtilities.readFully(connection);
            final String responseBody = new String(response, "ASCII");
            final Map<String, String> params = parse(responseBody);
            return new ClientLogin(params.get("Auth"));
        } else {
            final String errorBody = HttpUtilities.readErrorStream(connection);
            Map<String, String> params = parse(errorBody);
            if ("CaptchaRequired".equals(params.get("Error")))
                throw new CaptchaRequiredException("http://www.google.com/accounts/" + params.get("CaptchaUrl"), params.get("CaptchaToken"));
            throw new IOException(errorBody);
        }
    }

    /**
     * Splits the text on CR and LF, so blank lines disappear, then splits each line at its first
     * '='. For example, "Auth=ab=c" gives key Auth and value "ab=c". Lines without '=' are
     * dropped, and a repeated key keeps its last value.
     */
    private static Map<String, String> parse(final String s) {
        final StringTokenizer st = new StringTokenizer(s, "\r\n", false);
        String item;
        final Map<String, String> params = new HashMap<String, String>();
        while (st.hasMoreTokens()) {
            item = st.nextToken();
            int index;
            index = item.indexOf('=');
            if (index != -1) {
                params.put(item.substring(0, index), item.substring(index + 1));
            }
        }
        return params;
    }

    public void authenticate(HttpURLConnection connection) {
        connection.setRequestProperty("Authorization", "GoogleLogin auth=" + token);
    }

}
