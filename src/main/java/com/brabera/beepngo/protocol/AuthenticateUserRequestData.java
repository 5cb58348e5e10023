/*
 * Sign-in request that adds an email and password to BaseSignInRequestData's fields, filled
 * through setters only.
 */
package com.brabera.beepngo.protocol;

public class AuthenticateUserRequestData extends BaseSignInRequestData {
    @KeepGson private String email;
    @KeepGson private String password;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
