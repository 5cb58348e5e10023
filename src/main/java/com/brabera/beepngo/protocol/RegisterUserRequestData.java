/*
 * Registration request: account credentials plus profile fields on top of BaseSignInRequestData.
 * Every field is a String set through its own setter, so any field not set stays null. It shares
 * its profile fields with UpdateUserRequestData and adds email and password.
 */
package com.brabera.beepngo.protocol;

public class RegisterUserRequestData extends BaseSignInRequestData {
    @KeepGson private String email;
    @KeepGson private String password;
    @KeepGson private String firstName;
    @KeepGson private String lastName;
    @KeepGson private String phoneNumber;
    @KeepGson private String country;
    @KeepGson private String postalCode;
    /**
     * Gender and age range are plain strings; this class checks no format or allowed values.
     */
    @KeepGson private String gender;
    @KeepGson private String ageRange;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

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
}
