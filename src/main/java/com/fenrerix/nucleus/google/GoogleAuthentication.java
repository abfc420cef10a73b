/*
 * Holds the credentials and an optional captcha answer for one sign-in. ClientLogin.create reads
 * the email, password, login token and captcha from it.
 */
package com.fenrerix.nucleus.google;

public class GoogleAuthentication {

    private String email;
    private char[] password;
    private String loginCaptcha;
    private String loginToken;
    private String loginCaptchaUrl;

    public GoogleAuthentication(String email, char[] password) {
        this(email, password, null, null, null);
    }
    public GoogleAuthentication(String email, char[] password, String loginToken, String loginCaptcha, String loginCaptchaUrl) {
        this.email = email;
        // clone copies the caller's array, so later changes to that array do not reach this
        // object. A null password throws NullPointerException here.
        this.password = password.clone();
        this.loginCaptcha = loginCaptcha;
        this.loginToken = loginToken;
        this.loginCaptchaUrl = loginCaptchaUrl;
    }
    public String getLoginCaptchaURL() {
        return loginCaptchaUrl;
    }
    public String getEmail() {
        return email;
    }
    public char[] getPassword() {
        return password;
    }
    public String getLoginCaptcha() {
        return loginCaptcha;
    }
    public String getLoginToken() {
        return loginToken;
    }
}
