// Stand-in for the Facebook Android SDK 4.x (com.facebook:facebook-android-sdk); no Facebook here.
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
