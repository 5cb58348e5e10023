// Stand-in for the Facebook Android SDK 4.x (com.facebook:facebook-android-sdk); no Facebook here.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers "me" from the current stand-in Profile (id, first_name, last_name and an email made
 * from the id) and "me/permissions" DELETE by clearing the current token.
 */
public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    /** The stand-in answers "me" with every field the app asks for. */
    public void setParameters(Bundle parameters) {
    }

    /**
     * Unlike the SDK, which sends the request over the network off the main thread, this stub
     * builds the response at once on the calling thread and only posts the callback to the main
     * looper.
     */
    public void executeAsync() {
        final GraphResponse response = execute();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse execute() {
        Profile profile = Profile.getCurrentProfile();
        if ("me".equals(graphPath) && httpMethod == HttpMethod.GET && profile != null && accessToken != null) {
            try {
                JSONObject me = new JSONObject();
                me.put("id", profile.getId());
                me.put("first_name", profile.getFirstName());
                me.put("last_name", profile.getLastName());
                me.put("email", "fb" + profile.getId() + "@example.invalid");
                return new GraphResponse(me);
            } catch (JSONException e) {
                throw new FacebookException(e.getMessage());
            }
        }
        if ("me/permissions".equals(graphPath) && httpMethod == HttpMethod.DELETE) {
            AccessToken.setCurrentAccessToken(null);
        }
        return new GraphResponse(null);
    }
}
