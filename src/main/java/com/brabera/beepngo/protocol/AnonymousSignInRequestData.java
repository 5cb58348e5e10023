/*
 * Anonymous sign-in request that adds no fields to the inherited device token and registration ID.
 */
package com.brabera.beepngo.protocol;

public class AnonymousSignInRequestData extends BaseSignInRequestData {
    @Override
    public String toString() {
        return "AnonymousSignInRequestData()";
    }
}
