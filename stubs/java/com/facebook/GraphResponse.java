// Stand-in for the Facebook SDK's com.facebook.GraphResponse (facebook-core 4.38): the answer of a
// GraphRequest, its JSON object (null when the request failed).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final GraphRequest request;
    private final JSONObject graphObject;
    private final FacebookException error;

    GraphResponse(GraphRequest request, JSONObject graphObject, FacebookException error) {
        this.request = request;
        this.graphObject = graphObject;
        this.error = error;
    }

    public final JSONObject getJSONObject() {
        return graphObject;
    }

    @Override
    public String toString() {
        return "{Response: request: " + request + ", responseCode: " + (error == null ? 200 : "error")
                + ", graphObject: " + graphObject + ", error: " + (error == null ? null : error.getMessage()) + "}";
    }
}
