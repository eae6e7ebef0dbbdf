// Stand-in for the Facebook SDK's com.facebook.GraphRequest (facebook-core 4.38): the /me request
// that the app makes. It asks the local stand-in service (FacebookSdk's facebook_api_url) instead
// of graph.facebook.com, with the token and the "fields" parameter.
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    /** A request for the token's user; the callback (may be null) gets the user's JSON object. */
    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", callback);
    }

    public final void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    /**
     * Runs the request on this thread (not the main thread): a response with the JSON object, or
     * with none and the error when the request fails. The callback runs before it returns.
     */
    public final GraphResponse executeAndWait() {
        GraphResponse response;
        try {
            JSONObject object = StandInService.me(FacebookSdk.getApplicationContext(),
                    accessToken == null ? "" : accessToken.getToken(), parameters.getString("fields"));
            response = new GraphResponse(this, object, null);
        } catch (Exception e) {
            response = new GraphResponse(this, null, new FacebookException(e.getMessage(), e));
        }
        if (callback != null) {
            callback.onCompleted(response.getJSONObject(), response);
        }
        return response;
    }

    @Override
    public String toString() {
        return "{Request: graphPath: " + graphPath + ", parameters: " + parameters + "}";
    }
}
