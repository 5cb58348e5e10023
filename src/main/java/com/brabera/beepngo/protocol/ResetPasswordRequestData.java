/*
 * Request body carrying only an email address for a password reset; the caller sets it and
 * toString prints it.
 */
package com.brabera.beepngo.protocol;

public class ResetPasswordRequestData {
    @KeepGson
    private String email;

    public ResetPasswordRequestData() {
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String toString() {
        return "ResetPasswordRequestData(email=" + this.getEmail() + ")";
    }

    public String getEmail() {
        return this.email;
    }
}
