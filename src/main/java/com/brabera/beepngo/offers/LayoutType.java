/*
 * Maps the layout string used by the server protocol to a layout kind, falling back to UNKNOWN.
 */
package com.brabera.beepngo.offers;

public enum LayoutType {
    LANDSCAPE("landscape"),
    PORTRAIT("portrait"),
    THUMBNAIL("thumbnail"),
    UNKNOWN("");

    public final String protocolValue;

    public static LayoutType fromProtocolValue(String protocolValue) {
        for (LayoutType layoutType : values()) {
            // The match ignores case, so "Portrait" gives PORTRAIT. Null or an unmatched value
            // falls through to UNKNOWN.
            if (layoutType.protocolValue.equalsIgnoreCase(protocolValue)) return layoutType;
        }
        return UNKNOWN;
    }

    LayoutType(String protocolValue) {
        this.protocolValue = protocolValue;
    }
}
