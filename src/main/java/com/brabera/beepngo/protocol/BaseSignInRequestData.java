package com.brabera.beepngo.protocol;

/**
 * Base class for sign-in request data that contains the properties that are common to all.
 *
 */
public abstract class BaseSignInRequestData {
    /**
     * The device token.
     */
    @KeepGson
    private String deviceToken;

    /**
     * The user's GCM registration ID.
     */
    @KeepGson
    private String gcmRegistrationId;

    /**
     * Set the user's device token.
     *
     * @param deviceToken  device token
     */
    public void setDeviceToken(final String deviceToken) {
        // Stored as given; null or empty is not checked here. No getter exists in this class.
        this.deviceToken = deviceToken;
    };

    /**
     * Set the user's GCM registration ID.
     *
     * @param gcmRegistrationId the GCM registration ID to set
     */
    public void setGcmRegistrationId(final String gcmRegistrationId) {
        this.gcmRegistrationId = gcmRegistrationId;
    }
}
