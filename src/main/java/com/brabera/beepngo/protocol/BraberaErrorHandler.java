package com.brabera.beepngo.protocol;

import java.io.IOException;

import org.apache.http.HttpStatus;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Turns HTTP failures into BraberaServerErrorException and every other failure into an IOException
 * wrapping the cause.
 */
public class BraberaErrorHandler implements ErrorHandler {
	@Override
	public Throwable handleError(RetrofitError cause) {
		// Let's attempt to turn the error into our error class
		BraberaServerErrorException braberaError = null;
		Response response = cause.getResponse();
		if (cause.getKind() == RetrofitError.Kind.HTTP) {
			BraberaErrorData error = null;
			int status = cause.getResponse().getStatus();
			// Only these statuses carry an error body
			if (status == HttpStatus.SC_BAD_REQUEST || status == HttpStatus.SC_UNAUTHORIZED
					|| status == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				// we put a try catch here, because convert can fail.
				try {
					BraberaErrorResponseData respData = (BraberaErrorResponseData) cause.getBodyAs(
							BraberaErrorResponseData.class);
					// An empty body can leave respData null. The resulting NullPointerException is
					// also a RuntimeException, so the catch absorbs it.
					error = respData.getError();
				} catch (RuntimeException e) {
					// Ignore
				}
			}
			// Built for every HTTP status. error stays null for other statuses or when the body
			// cannot be read.
			braberaError = new BraberaServerErrorException(
				response.getStatus(), response.getReason(), error);
		}
		// otherwise we will return an IOException. 
		return ((braberaError != null)
				? braberaError
				: new IOException(response != null ? response.getReason() :
						cause.getMessage(), cause));
	}
}
