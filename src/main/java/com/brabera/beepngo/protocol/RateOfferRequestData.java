/*
 * Request body for BraberaRestApi.rateOffer: an offer id and an upDown value, set through setters
 * and serialized by Gson. It has no getters.
 */
package com.brabera.beepngo.protocol;

public class RateOfferRequestData {

  @KeepGson
  private String id;

  @KeepGson
  private String upDown;

  public RateOfferRequestData() {
    super();
  }

  public void setId(String id) {
    this.id = id;
  }


  public void setUpDown(String upDown) {
    this.upDown = upDown;
  }
}
