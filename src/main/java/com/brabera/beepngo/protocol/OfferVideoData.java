/*
 * Video attached to an offer, read by Gson from the video key of OfferData. It holds an id, title,
 * description, talent name and picture URL, the video URL and an active flag, all read-only.
 */
package com.brabera.beepngo.protocol;

public class OfferVideoData {
  @KeepGson
  private String id;

  @KeepGson
  private String title;

  @KeepGson
  private String shortDesc;

  @KeepGson
  private String talentName;

  @KeepGson
  private String talentPicUrl;

  @KeepGson
  private String videoUrl;

  /**
   * No default, so unlike OfferData.active a missing key reads as null.
   */
  @KeepGson
  private Boolean active;

  public OfferVideoData() {
  }

  /**
   * Shows only id and title.
   */
  @Override
  public String toString() {
    return "OfferVideoData(id=" + this.getId() + ", title=" + this.getTitle() + ")";
  }

  public String getId() {
    return this.id;
  }

  public String getTitle() {
    return this.title;
  }

  public String getShortDesc() {
    return this.shortDesc;
  }

  public String getTalentName() {
    return this.talentName;
  }

  public String getTalentPicUrl() {
    return this.talentPicUrl;
  }

  public String getVideoUrl() {
    return this.videoUrl;
  }

  public Boolean getActive() {
    return this.active;
  }
}
