/*
 * Sign-in request that adds a Google access token to BaseSignInRequestData's fields.
 */
package com.brabera.beepngo.protocol;

public class GoogleSignInRequestData extends BaseSignInRequestData {
  @KeepGson private String googleAccessToken;

  public void setGoogleAccessToken(String googleAccessToken) {
    this.googleAccessToken = googleAccessToken;
  }
}
