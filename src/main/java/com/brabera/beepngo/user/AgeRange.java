/*
 * Age brackets stored for the user profile, UNKNOWN when unset.
 */
package com.brabera.beepngo.user;

public enum AgeRange {
    UNKNOWN,
    RANGE_18_24,
    RANGE_25_34,
    RANGE_35_44,
    RANGE_45_54,
    RANGE_55_PLUS
}
