/*
 * Ways a user can sign in; fromString matches case-insensitively and maps anything else, null
 * included, to EMAIL.
 */
package com.brabera.beepngo.user;

public enum LoginMethod {
    ANONYMOUS,
    FACEBOOK,
    GOOGLE,
    EMAIL;

    public static LoginMethod fromString(String value) {
        return "anonymous".equalsIgnoreCase(value) ? ANONYMOUS : "facebook".equalsIgnoreCase(value) ? FACEBOOK : "google".equalsIgnoreCase(value) ? GOOGLE : EMAIL;
    }
}
