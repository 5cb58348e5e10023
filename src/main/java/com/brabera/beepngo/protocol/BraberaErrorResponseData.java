/*
 * Outer shape of an error reply body, holding its nested error details.
 */
package com.brabera.beepngo.protocol;

public class BraberaErrorResponseData {
	@KeepGson private BraberaErrorData error;

	public BraberaErrorData getError() {
		return error;
	}
}
