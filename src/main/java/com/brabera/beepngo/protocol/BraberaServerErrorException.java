/*
 * Carries an HTTP error from the server: the status code and reason phrase, plus the code, plain
 * message and HTML message from the server's error payload. One constructor parses the raw
 * response body; the other takes an already deserialized BraberaErrorData. As a
 * ClientProtocolException it is also an IOException, and getMessage returns the reason phrase.
 */
package com.brabera.beepngo.protocol;

import android.text.TextUtils;

import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class BraberaServerErrorException extends ClientProtocolException {

  private static final long serialVersionUID = 6557736985609170906L;

  public final int httpResponseCode;

  public final String httpResponseStatus;

  public final int errorCode;

  public final String errorMessage;

  public final String htmlErrorMessage;

  /**
   * Expects a body shaped like {"error":{"code":..,"message":..,"messageHtml":..}}. A null or
   * empty body, non-JSON text, or JSON without an error object leaves code 0 and both messages
   * null. When the error object exists, missing message fields become empty strings, because
   * optString returns "" rather than null.
   */
  public BraberaServerErrorException(StatusLine statusLine, String responseBody) {
    super(statusLine.getReasonPhrase());

    this.httpResponseCode = statusLine.getStatusCode();
    this.httpResponseStatus = statusLine.getReasonPhrase();

    // Locals collect the parsed values because the final fields may be assigned only once, after
    // the try block has finished.
    int tempErrorCode = 0;
    String tempErrorMessage = null;
    String tempHtmlErrorMessage = null;
    if (!TextUtils.isEmpty(responseBody)) {
      try {
        JSONObject errorJsonObject = new JSONObject(responseBody);
        errorJsonObject = errorJsonObject.getJSONObject("error");
        tempErrorCode = errorJsonObject.optInt("code", 0);
        tempErrorMessage = errorJsonObject.optString("message");
        tempHtmlErrorMessage = errorJsonObject.optString("messageHtml");
      } catch (JSONException e) {
        // malformed body: keep the defaults
      }
    }
    errorCode = tempErrorCode;
    errorMessage = tempErrorMessage;
    htmlErrorMessage = tempHtmlErrorMessage;
  }

  /**
   * A null error data, or a null code inside it, yields code 0. Messages are copied as they are,
   * so null messages stay null.
   */
  public BraberaServerErrorException(int httpResponseCode, String httpResponseStatus, BraberaErrorData braberaErrorData) {
    super(httpResponseStatus);

    this.httpResponseCode = httpResponseCode;
    this.httpResponseStatus = httpResponseStatus;
    if (null != braberaErrorData) {
      this.errorMessage = braberaErrorData.getMessage();
      this.htmlErrorMessage = braberaErrorData.getMessageHtml();
      this.errorCode = (braberaErrorData.getCode() != null) ? braberaErrorData.getCode() : 0;
    } else {
      this.errorCode = 0;
      this.errorMessage = null;
      this.htmlErrorMessage = null;
    }
  }
}
