/*
 * IOException raised when a sign-in needs a captcha. It carries the captcha URL and token, which
 * NucleusAuthenticator stores for its next attempt.
 */
package com.fenrerix.nucleus.google;

import java.io.IOException;

public class CaptchaRequiredException extends IOException {

    private String captchaUrl;
    private String captchaToken;

    public CaptchaRequiredException(String captchaUrl, String captchaToken) {
        this.captchaUrl = captchaUrl;
        this.captchaToken = captchaToken;
    }

    public String getCaptchaURL() {
        return captchaUrl;
    }

    public String getCaptchaToken() {
        return captchaToken;
    }
}
