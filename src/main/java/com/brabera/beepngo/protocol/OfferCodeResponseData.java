/*
 * Response of BraberaRestApi.getOfferCode, read by Gson from JSON, exposing the returned id and
 * offer code through getters only.
 */
package com.brabera.beepngo.protocol;

public class OfferCodeResponseData {
  @KeepGson
  private String id;

  @KeepGson
  private String offerCode;

  @Override
  public String toString() {
    return "OfferCodeResponseData(id=" + this.getId() + ", offerCode=" + this.getOfferCode() + ")";
  }

  public String getId() {
    return this.id;
  }

  public String getOfferCode() {
    return this.offerCode;
  }
}
