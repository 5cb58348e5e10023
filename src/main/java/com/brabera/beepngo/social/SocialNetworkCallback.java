/*
 * Receives each manager's sign-in outcome, tagged with the network it concerns.
 */
package com.brabera.beepngo.social;

public interface SocialNetworkCallback {
    void onSignedIn(SocialNetwork network);

    /**
     * error may be null, as when a Facebook login is cancelled.
     */
    void onError(SocialNetwork network, Exception error);

    void onSignedOut(SocialNetwork network);

    enum SocialNetwork {
        FACEBOOK,
        GOOGLE_PLUS,
    }
}
