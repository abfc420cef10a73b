/*
 * Supplies one fixed username and password to two places: the JDK's Authenticator callback, and a
 * ClientLogin sign-in for connections to blogger.com or blogspot.com hosts. authenticate creates a
 * ClientLogin once and reuses its token on later connections. A failed sign-in leaves clientLogin
 * null, so the next call tries again. Once the JDK has asked for password authentication,
 * authenticate stops adding the ClientLogin header.
 */
package com.fenrerix.nucleus;

import com.fenrerix.nucleus.google.CaptchaRequiredException;
import com.fenrerix.nucleus.google.ClientLogin;
import com.fenrerix.nucleus.google.GoogleAuthentication;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of java.net.Authenticator.
 */
public class NucleusAuthenticator extends Authenticator {

    private final static Logger LOGGER = LoggerFactory.getLogger(NucleusAuthenticator.class);

    private String username;
    private String password;
    private ClientLogin clientLogin;
    private String captchaToken;
    private String captchaUrl;
    /**
     * Set by the JDK callback and never cleared; after that, authenticate does nothing.
     */
    private boolean passwordRequested;

    public NucleusAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public NucleusAuthenticator() {
        // Empty strings rather than nulls keep password.toCharArray() from failing in the
        // callbacks.
        this("", "");
    }

    protected PasswordAuthentication getPasswordAuthentication() {
    	passwordRequested = true;
    	if (LOGGER.isDebugEnabled()) LOGGER.debug("getPasswordAuthentication()");
    	return new PasswordAuthentication(username, password.toCharArray());
    }

    /**
     * An override that returns null makes authenticate skip the sign-in and send the connection
     * without the header.
     */
    protected GoogleAuthentication getGoogleAuthentication(final String captchaToken, final String captchaUrl) {
    	if (LOGGER.isDebugEnabled()) LOGGER.debug("getGoogleAuthentication()");
    	return new GoogleAuthentication(username, password.toCharArray());
    }

    /**
     * Authenticate a given connection to Blogger using the ClientLogin
     * method, unless password authentication has already been requested.
     */
    public void authenticate(final HttpURLConnection connection) {
    	if (!passwordRequested) {
            final String host = connection.getURL().getHost();
            if (isInDomain(host, "blogger.com") || isInDomain(host, "blogspot.com")) {
                if (clientLogin == null) {
                    try {
                        final GoogleAuthentication ga = getGoogleAuthentication(captchaToken, captchaUrl);
                        if (ga != null) {
                            // The stored captcha details are cleared before create runs. A success
                            // therefore leaves none behind, and a new captcha failure stores fresh
                            // ones.
                            captchaToken = null;
                            captchaUrl = null;
                            clientLogin = ClientLogin.create(ga);
                        }
                    } catch (CaptchaRequiredException e) {
                        // These are kept for the next authenticate call, which passes them to
                        // getGoogleAuthentication.
                        captchaToken = e.getCaptchaToken();
                        captchaUrl = e.getCaptchaURL();
                        LOGGER.error(e.toString(), e);
                    } catch (IOException e) {
                        LOGGER.error(e.toString(), e);
                    }
                }
                if (clientLogin != null) {
                    clientLogin.authenticate(connection);
                }
            }
        }
    }

    private static boolean isInDomain(final String host, final String domain) {
        if (host == null) return false;
        final String h = host.toLowerCase(Locale.ENGLISH);
        return h.equals(domain) || h.endsWith("." + domain);
    }
}
