/*
 * Describes one offer as the server sends it, returned by getOfferDetails and filled by Gson from
 * JSON, with nested reward, purchase, video, retailer and redeem data. Gson uses the no-argument
 * constructor, so the field initializers act as defaults for keys missing from the JSON. An
 * explicit JSON null still replaces a boxed default with null. Most fields have only getters, and
 * the few setters let code build or adjust an offer locally. Getters hand out the stored arrays
 * and nested objects themselves, so a caller's changes show in this object.
 */
package com.brabera.beepngo.protocol;

public class OfferData {

  @KeepGson
  private String id;

  @KeepGson
  private String title;

  @KeepGson
  private String shortDesc;

  @KeepGson
  private String type;

  @KeepGson
  private String imageUrl;

  @KeepGson
  private String brandName;

  @KeepGson
  private String manufacturerName;

  /**
   * Category ids as sent; null when the key is missing.
   */
  @KeepGson
  private Integer[] categories;

  @KeepGson
  private String currency;

  @KeepGson
  private OfferRewardPurchaseData reward;

  @KeepGson
  private OfferRewardPurchaseData purchase;

  @KeepGson
  private Integer maxUse;

  @KeepGson
  private Boolean featured;

  @KeepGson
  private Integer featurePosition;

  /**
   * Long.MAX_VALUE when absent, so a missing display expiry compares later than any timestamp.
   * expiry below uses the same default.
   */
  @KeepGson
  private Long displayExpiry = Long.MAX_VALUE;

  @KeepGson
  private Long expiry = Long.MAX_VALUE;

  /**
   * The clipped and redeemed flags default to FALSE, so they read non-null unless the JSON sends
   * null.
   */
  @KeepGson
  private Boolean userClipped = Boolean.FALSE;

  @KeepGson
  private Long userClippedTime;

  @KeepGson
  private String userClippedCardId;

  @KeepGson
  private Boolean userRedeemed = Boolean.FALSE;

  @KeepGson
  private Long userRedeemedTime;

  @KeepGson
  private Long redeemTimeThreshold;

  @KeepGson
  private RetailerData[] retailers;

  @KeepGson
  private Long lastUpdate;

  /**
   * Defaults to 0, which is earlier than any positive timestamp, so a missing display begin
   * compares as already reached.
   */
  @KeepGson
  private Long displayBegin = 0L;

  @KeepGson
  private OfferVideoData video;

  @KeepGson
  private Integer featureCategory;

  @KeepGson
  private String hdImageUrl;

  @KeepGson
  private String extUrl;

  /**
   * Defaults to TRUE, so an offer whose JSON lacks active reads as active.
   */
  @KeepGson
  private Boolean active = Boolean.TRUE;

  @KeepGson
  private Integer rank;

  @KeepGson
  private String[] details;

  @KeepGson
  private Boolean isHero = Boolean.FALSE;

  @KeepGson
  private String heroImageUrl;

  @KeepGson
  private Boolean isNew = Boolean.FALSE;

  @KeepGson
  private Boolean isPersonalized = Boolean.FALSE;

  @KeepGson
  private Integer ratedUp;

  @KeepGson
  private Integer ratedDown;

  @KeepGson
  private String issuerImageUrl;

  @KeepGson
  private String brandId;

  @KeepGson
  private String viewHtml;

  @KeepGson
  private String redeemHtml;

  @KeepGson
  private String source;

  @KeepGson
  private String[] impressionUrls;

  @KeepGson
  private String couponLink;

  @KeepGson
  private String directLink;

  @KeepGson
  private String promoName;

  @KeepGson
  private String layoutType;

  /**
   * Has no default, so a missing clipAction reads as null, unlike redeemAction below.
   */
  @KeepGson
  private ClipAction clipAction;

  /**
   * Starts as a fresh RedeemAction with action none, mustClip false and codeMethod none, so a
   * missing redeemAction key still yields an object.
   */
  @KeepGson
  private OfferData.RedeemAction redeemAction = new OfferData.RedeemAction();

  @KeepGson
  private Code code;

  @KeepGson
  private Boolean autoGeofence = Boolean.FALSE;

  @KeepGson
  private String promoLink;

  @KeepGson
  private String promoLinkLabel;

  public OfferData() {
  }

  public void setClipAction(ClipAction clipAction) {
    this.clipAction = clipAction;
  }

  public void setCode(Code code) {
    this.code = code;
  }

  public void setExpiry(Long expiry) {
    this.expiry = expiry;
  }

  public void setExtUrl(String extUrl) {
    this.extUrl = extUrl;
  }

  public void setHdImageUrl(String hdImageUrl) {
    this.hdImageUrl = hdImageUrl;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  public void setLayoutType(String layoutType) {
    this.layoutType = layoutType;
  }

  public void setMaxUse(Integer maxUse) {
    this.maxUse = maxUse;
  }

  /**
   * Passing null drops the default object, after which getRedeemAction returns null.
   */
  public void setRedeemAction(OfferData.RedeemAction redeemAction) {
    this.redeemAction = redeemAction;
  }

  public void setRedeemTimeThreshold(Long redeemTimeThreshold) {
    this.redeemTimeThreshold = redeemTimeThreshold;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * Prints only id and title; all other fields are left out.
   */
  @Override
  public String toString() {
    return "OfferData(id=" + this.getId() + ", title=" + this.getTitle() + ")";
  }

  public String getId() {
    return this.id;
  }

  public String getTitle() {
    return this.title;
  }

  public String getImageUrl() {
    return this.imageUrl;
  }

  public String getBrandName() {
    return this.brandName;
  }

  public String getManufacturerName() {
    return this.manufacturerName;
  }

  public String getShortDesc() {
    return this.shortDesc;
  }

  public String getType() {
    return this.type;
  }

  public Integer[] getCategories() {
    return this.categories;
  }

  public String getCurrency() {
    return this.currency;
  }

  public OfferRewardPurchaseData getReward() {
    return this.reward;
  }

  public OfferRewardPurchaseData getPurchase() {
    return this.purchase;
  }

  public Integer getMaxUse() {
    return this.maxUse;
  }

  public Boolean getFeatured() {
    return this.featured;
  }

  public Integer getFeaturePosition() {
    return this.featurePosition;
  }

  public Long getDisplayExpiry() {
    return this.displayExpiry;
  }

  public Long getExpiry() {
    return this.expiry;
  }

  public Boolean getUserClipped() {
    return this.userClipped;
  }

  public Long getUserClippedTime() {
    return this.userClippedTime;
  }

  public String getUserClippedCardId() {
    return this.userClippedCardId;
  }

  public Boolean getUserRedeemed() {
    return this.userRedeemed;
  }

  public Long getUserRedeemedTime() {
    return this.userRedeemedTime;
  }

  public Long getRedeemTimeThreshold() {
    return this.redeemTimeThreshold;
  }

  public RetailerData[] getRetailers() {
    return this.retailers;
  }

  public Long getLastUpdate() {
    return this.lastUpdate;
  }

  public Long getDisplayBegin() {
    return this.displayBegin;
  }

  public OfferVideoData getVideo() {
    return this.video;
  }

  public Integer getFeatureCategory() {
    return this.featureCategory;
  }

  public String getExtUrl() {
    return this.extUrl;
  }

  public Boolean getActive() {
    return this.active;
  }

  public Integer getRank() {
    return this.rank;
  }

  public String[] getDetails() {
    return this.details;
  }

  public Boolean getIsHero() {
    return this.isHero;
  }

  public String getHeroImageUrl() {
    return this.heroImageUrl;
  }

  public Boolean getIsNew() {
    return this.isNew;
  }

  public Boolean getIsPersonalized() {
    return this.isPersonalized;
  }

  public Integer getRatedUp() {
    return this.ratedUp;
  }

  public Integer getRatedDown() {
    return this.ratedDown;
  }

  public String getIssuerImageUrl() {
    return this.issuerImageUrl;
  }

  public String getHdImageUrl() {
    return this.hdImageUrl;
  }

  public String getBrandId() {
    return brandId;
  }

  public String getViewHtml() {
    return viewHtml;
  }

  public String getRedeemHtml() {
    return redeemHtml;
  }

  public String getSource() {
    return source;
  }

  public String[] getImpressionUrls() {
    return impressionUrls;
  }

  public String getCouponLink() {
    return this.couponLink;
  }

  public String getDirectLink() {
    return this.directLink;
  }

  public String getPromoName() {
    return this.promoName;
  }

  public String getLayoutType() {
    return this.layoutType;
  }

  public ClipAction getClipAction() {
    return this.clipAction;
  }

  public OfferData.RedeemAction getRedeemAction() {
    return this.redeemAction;
  }

  public Code getCode() {
    return this.code;
  }

  public Boolean getAutoGeofence() {
    return this.autoGeofence;
  }

  public String getPromoLink() {
    return this.promoLink;
  }

  public String getPromoLinkLabel() {
    return this.promoLinkLabel;
  }

  /**
   * Gson matches these constants by name, so the lowercase spellings are the accepted JSON
   * strings, and an unknown string reads as null. Renaming a constant changes what the server must
   * send.
   */
  public enum ClipAction {
    none,
    save,
    saveToCard
  }

  /**
   * The redeem settings of an offer: an Action, a mustClip flag and a CodeMethod, each with a
   * default for JSON that omits it.
   */
  public static class RedeemAction {

    /**
     * The name-based Gson mapping described for ClipAction applies to both nested enums.
     */
    public static enum CodeMethod {
      none,
      retailer,
      retailerLocation;

      private CodeMethod() {
      }
    }

    public static enum Action {
      none,
      showCode,
      openURL,
      openURLWithCode;

      private Action() {
      }
    }

    @KeepGson
    private OfferData.RedeemAction.Action action = OfferData.RedeemAction.Action.none;
    /**
     * A primitive, so it defaults to false. A JSON null also leaves it false, since Gson does not
     * assign null to primitives.
     */
    @KeepGson
    private boolean mustClip;
    @KeepGson
    private OfferData.RedeemAction.CodeMethod codeMethod;

    {
      // The instance initializer runs before the constructor body, giving codeMethod the same none
      // default a field initializer would.
      codeMethod = CodeMethod.none;
    }

    public RedeemAction() {
    }

    public void setAction(OfferData.RedeemAction.Action action) {
      this.action = action;
    }

    public void setCodeMethod(OfferData.RedeemAction.CodeMethod codeMethod) {
      this.codeMethod = codeMethod;
    }

    public void setMustClip(boolean mustClip) {
      this.mustClip = mustClip;
    }

    @Override
    public String toString() {
      return "OfferData.RedeemAction(action=" + this.getAction() + ", mustClip=" + this.isMustClip() + ", codeMethod=" + this.getCodeMethod() + ")";
    }

    public OfferData.RedeemAction.Action getAction() {
      return this.action;
    }

    public boolean isMustClip() {
      return this.mustClip;
    }

    public OfferData.RedeemAction.CodeMethod getCodeMethod() {
      return this.codeMethod;
    }

  }

}
