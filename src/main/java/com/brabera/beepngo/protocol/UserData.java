/*
 * Profile and account data for a user as returned by the server: auth token, identity and contact
 * fields, card counts, most-used cards, registration and login methods, a push registration id,
 * and several feature flags. Fields are filled only by deserialization and read through getters,
 * and toString prints every one of them.
 */
package com.brabera.beepngo.protocol;

public class UserData {
    @KeepGson
    private String authToken;
    @KeepGson
    private String id;
    @KeepGson
    private String firstName;
    @KeepGson
    private String lastName;
    @KeepGson
    private String email;
    /**
     * Primitive booleans and ints read false or 0 when the payload omits them, unlike the String
     * fields, which stay null.
     */
    @KeepGson
    private boolean emailVerified;
    @KeepGson
    private String phoneNumber;
    @KeepGson
    private String postalCode;
    @KeepGson
    private String country;
    /**
     * The most-used card fields are plain strings as sent by the server, not card objects.
     */
    @KeepGson
    private String mostUsedMemberCard;
    @KeepGson
    private String mostUsedGiftCard;
    /**
     * Counts are plain ints, so a missing value cannot be told apart from zero cards.
     */
    @KeepGson
    private int giftCardCount;
    @KeepGson
    private int memberCardCount;
    /**
     * Registration and login methods are passed through as received; no set of values is enforced
     * here.
     */
    @KeepGson
    private String registerMethod;
    @KeepGson
    private String loginMethod;
    @KeepGson
    private String appShareUrl;
    @KeepGson
    private String gcmRegistrationId;
    @KeepGson
    private boolean hasOffers;
    @KeepGson
    private boolean profileComplete;
    /**
     * Age range and gender are free strings with no validation in this class.
     */
    @KeepGson
    private String ageRange;
    @KeepGson
    private String gender;
    @KeepGson
    private boolean enableMobiquity;

    public UserData() {
    }

    /**
     * Builds one line listing all twenty-two fields in declaration order by calling each getter.
     */
    @Override
    public String toString() {
        return "UserData(authToken=" + this.getAuthToken() + ", id=" + this
                .getId() + ", firstName=" + this.getFirstName() + ", lastName=" + this
                .getLastName() + ", email=" + this.getEmail() + ", emailVerified=" + this.isEmailVerified() + ", phoneNumber=" + this
                .getPhoneNumber() + ", postalCode=" + this.getPostalCode() + ", country=" + this
                .getCountry() + ", mostUsedMemberCard=" + this.getMostUsedMemberCard() + ", mostUsedGiftCard=" + this.getMostUsedGiftCard() + ", giftCardCount=" + this
                .getGiftCardCount() + ", memberCardCount=" + this
                .getMemberCardCount() + ", registerMethod=" + this
                .getRegisterMethod() + ", loginMethod=" + this.getLoginMethod() + ", appShareUrl=" + this.getAppShareUrl() + ", gcmRegistrationId=" + this
                .getGcmRegistrationId() + ", hasOffers=" + this.isHasOffers() + ", profileComplete=" + this.isProfileComplete() + ", ageRange=" + this
                .getAgeRange() + ", gender=" + this.getGender() + ", enableMobiquity=" + this
                .isEnableMobiquity() + ")";
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public String getId() {
        return this.id;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getEmail() {
        return this.email;
    }

    public boolean isEmailVerified() {
        return this.emailVerified;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public String getPostalCode() {
        return this.postalCode;
    }

    public String getCountry() {
        return this.country;
    }

    public String getMostUsedMemberCard() {
        return this.mostUsedMemberCard;
    }

    public String getMostUsedGiftCard() {
        return this.mostUsedGiftCard;
    }

    public int getGiftCardCount() {
        return this.giftCardCount;
    }

    public int getMemberCardCount() {
        return this.memberCardCount;
    }

    public String getRegisterMethod() {
        return this.registerMethod;
    }

    public String getLoginMethod() {
        return this.loginMethod;
    }

    public String getAppShareUrl() {
        return this.appShareUrl;
    }

    public String getGcmRegistrationId() {
        return this.gcmRegistrationId;
    }

    /**
     * Getter names follow the field names directly, which gives isHasOffers and isEnableMobiquity.
     */
    public boolean isHasOffers() {
        return this.hasOffers;
    }

    public boolean isProfileComplete() {
        return this.profileComplete;
    }

    public String getAgeRange() {
        return this.ageRange;
    }

    public String getGender() {
        return this.gender;
    }

    public boolean isEnableMobiquity() {
        return this.enableMobiquity;
    }

}
