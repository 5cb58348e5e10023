/*
 * Sign-in request that adds a Facebook access token to the fields of BaseSignInRequestData.
 */
package com.brabera.beepngo.protocol;

public class FacebookSignInRequestData extends BaseSignInRequestData {
  @KeepGson private String facebookAccessToken;

  public void setFacebookAccessToken(String facebookAccessToken) {
    this.facebookAccessToken = facebookAccessToken;
  }
}
