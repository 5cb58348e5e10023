/*
 * Profile update request: the same profile fields as registration without email or password, plus
 * the GCM registration id, so an update can also carry the push id. Only fields given through a
 * setter are non-null.
 */
package com.brabera.beepngo.protocol;

public class UpdateUserRequestData {
    @KeepGson private String firstName;
    @KeepGson private String lastName;
    @KeepGson private String phoneNumber;
    @KeepGson private String country;
    @KeepGson private String postalCode;
    @KeepGson private String gender;
    @KeepGson private String ageRange;
    @KeepGson private String gcmRegistrationId;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setAgeRange(String ageRange) {
        this.ageRange = ageRange;
    }

    public void setGcmRegistrationId(String gcmRegistrationId) {
        this.gcmRegistrationId = gcmRegistrationId;
    }
}
