/*
 * Request body for BraberaRestApi.beamOffer. It adds an offer's barcode type and data, a redeem
 * count and a retailer id to the fields of BeamRequestData, and Gson serializes all of them into
 * the POSTed JSON. Each field is set through its own setter before the call.
 */
package com.brabera.beepngo.protocol;

public class OfferBeamRequestData extends BeamRequestData {

  @KeepGson
  private String barcodeType;

  @KeepGson
  private String barcodeData;

  /**
   * Boxed so an unset count stays null instead of 0.
   */
  @KeepGson
  private Integer userRedeemCount;

  @KeepGson
  private String retailerId;

  public void setBarcodeType(String barcodeType) {
    this.barcodeType = barcodeType;
  }

  public void setBarcodeData(String barcodeData) {
    this.barcodeData = barcodeData;
  }

  public void setUserRedeemCount(Integer userRedeemCount) {
    this.userRedeemCount = userRedeemCount;
  }

  public void setRetailerId(String retailerId) {
    this.retailerId = retailerId;
  }

  /**
   * Lists only this class's fields, not those inherited from BeamRequestData.
   */
  @Override
  public String toString() {
    return "OfferBeamRequestData(barcodeType=" + this.getBarcodeType() + ", barcodeData=" + this.getBarcodeData() + ", userRedeemCount=" + this.getUserRedeemCount() + ", retailerId=" + this.getRetailerId() + ")";
  }

  public String getBarcodeType() {
    return this.barcodeType;
  }

  public String getBarcodeData() {
    return this.barcodeData;
  }

  public Integer getUserRedeemCount() {
    return this.userRedeemCount;
  }

  public String getRetailerId() {
    return this.retailerId;
  }
}
