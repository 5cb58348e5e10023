/*
 * Maps link-type strings from the protocol to constants; fromProtocolValue compares
 * case-insensitively and returns NULL for a null or unmatched string.
 */
package com.brabera.beepngo.offers;

public enum DirectLinkType {
	NULL(null),
	INTERNAL("internal"),
	EXTERNAL("external"),
	INTERNAL_POPUP("internal_popup");

	private final String protocolValue;

	public static DirectLinkType fromProtocolValue(String protocolValue) {
		DirectLinkType directLinkTypeToFind = NULL;
		if (protocolValue != null) {
			// NULL's own protocolValue is null and equalsIgnoreCase(null) is false, so NULL is
			// returned only by the fallback.
			for (DirectLinkType directLinkType : DirectLinkType.values()) {
				if (protocolValue.equalsIgnoreCase(directLinkType.protocolValue)) {
					return directLinkType;
				}
			}
		}
		return directLinkTypeToFind;
	}

	private DirectLinkType(String protocolValue) {
		this.protocolValue = protocolValue;
	}

	public String getProtocolValue() {
		return protocolValue;
	}
}
