// Stand-in for com.facebook.GraphRequest (Facebook SDK): only the /me request, answered from the account set with
// LoginManager.setTestAccount (the fields asked for in the "fields" parameter, else all), on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Here executeAsync returns nothing and makes no network call, while the SDK's returns a
     * GraphRequestAsyncTask.
     */
    public void executeAsync() {
        final JSONObject account = LoginManager.getTestAccount();
        final String fields = parameters == null ? null : parameters.getString("fields");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only the user id on the token is matched against the account here; the token
                // string itself is never checked.
                if (accessToken == null || account == null || !accessToken.getUserId().equals(account.optString("id"))) {
                    if (callback != null) {
                        callback.onCompleted(null, new GraphResponse(null, "An active access token must be used"));
                    }
                    return;
                }
                JSONObject me = new JSONObject();
                try {
                    if (fields == null) {
                        Iterator<String> keys = account.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            me.put(key, account.get(key));
                        }
                    } else {
                        for (String field : fields.split(",")) {
                            String key = field.trim();
                            if (account.has(key)) {
                                me.put(key, account.get(key));
                            }
                        }
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                if (callback != null) {
                    callback.onCompleted(me, new GraphResponse(me, null));
                }
            }
        });
    }
}
