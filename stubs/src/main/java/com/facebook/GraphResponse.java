// Stand-in for com.facebook.GraphResponse (Facebook SDK): the answer to a GraphRequest.
package com.facebook;

import org.json.JSONObject;

/**
 * Its toString reports code 200 or 400 only by whether error is null.
 */
public class GraphResponse {

    private final JSONObject graphObject;
    private final String error;

    public GraphResponse(JSONObject graphObject, String error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: " + (error == null ? 200 : 400) + ", graphObject: " + graphObject
                + ", error: " + error + "}";
    }
}
