/*
 * Names the channels through which an offer was opened. Each channel has the lowercase name sent
 * as the analytics "path", and parse maps a name back without regard to case.
 */
package com.brabera.beepngo.utils.countly;

import org.apache.commons.lang3.StringUtils;

public enum OfferViewPath {
    EMAIL,
    PUSH,
    BROWSE,
    BEACON,
    GEOFENCE;

    String getCountlyName() {
        switch (this) {
            case BROWSE:
                return "browse";
            case EMAIL:
                return "email";
            case PUSH:
                return "push";
            case BEACON:
                return "beacon";
            case GEOFENCE:
                return "geofence";
        }
        // Reached only if a constant is added without a matching case above.
        throw new RuntimeException("Unhandled OfferViewPath " + this);
    }

    /**
     * Returns null for null or unmatched text: "Push" gives PUSH, while "web" gives null.
     */
    public static OfferViewPath parse(String content) {
        if (StringUtils.equalsIgnoreCase(content, EMAIL.name())) {
            return EMAIL;
        } else if (StringUtils.equalsIgnoreCase(content, PUSH.name())) {
            return PUSH;
        } else if (StringUtils.equalsIgnoreCase(content, BROWSE.name())) {
            return BROWSE;
        } else if (StringUtils.equalsIgnoreCase(content, BEACON.name())) {
            return BEACON;
        } else if (StringUtils.equalsIgnoreCase(content, GEOFENCE.name())) {
            return GEOFENCE;
        }
        return null;
    }
}
