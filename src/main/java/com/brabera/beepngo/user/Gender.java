/*
 * Gender values for the user profile, with UNKNOWN as fallback.
 */
package com.brabera.beepngo.user;

public enum Gender {
    UNKNOWN,
    MALE,
    FEMALE
}
