/*
 * Runs an OAuth sign-in against Instagram and then loads the signed-in user's profile. The
 * constructor builds the authorize URL and an AuthDialog whose listener sends the received code to
 * requestAccessToken; showLogin opens that dialog. requestAccessToken trades the code for a token
 * on a background thread and saves the session through SessionStore. It reports through the
 * internal handler to the InstagramListener, so setListener must run before sign-in finishes.
 * fetchUserInfo builds on that session: it uses the stored user id and the token, fills the
 * userInfo map and reports to the caller's own Handler.
 */
package com.dalrotra.instagram;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalrotra.api.ApiClient;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;
import org.json.JSONTokener;

public class InstagramApi {
    /**
     * Failure code, used both with the internal handler and with the handler passed to
     * fetchUserInfo.
     */
    public static int MSG_ERROR = 1;
    /**
     * Static, so the most recently constructed instance sets the prefix that AuthDialog matches
     * redirects against.
     */
    public static String redirectUri = "";
    /**
     * Sent by fetchUserInfo as the message code on success, so it must differ from MSG_ERROR for a
     * caller to tell the outcomes apart.
     */
    public static int startCode;
    private static int MSG_SUCCESS = 2;
    private HashMap<String, String> userInfo = new HashMap<String, String>();
    private Context context;
    private AuthDialog loginDialog;
    private ProgressDialog progressDialog;
    private String clientId, accessToken, authorizeUrl, tokenUrl, clientSecret;
    private SessionStore preferences;
    private InstagramListener listener;
    /**
     * Built without a looper argument, so it delivers on the thread that constructs this object;
     * worker threads post here. For errors, arg1 picks the text: 1 for the token step, 2 for user
     * information.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_ERROR) {
                progressDialog.dismiss();
                switch (msg.arg1) {
                    case 1:
                        listener.onError("Failed to get access token");
                        break;

                    case 2:
                        listener.onError("Failed to get user information");
                        break;
                }
            } else if (msg.what == MSG_SUCCESS) {
                progressDialog.dismiss();
                listener.onSuccess();
            }
        }
    };

    public InstagramApi(Context context, String clientId, String clientSecret, String callbackUrl) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.context = context;
        preferences = new SessionStore(context);
        // Starts from any previously saved token; this is null until a session has been committed.
        accessToken = preferences.getAccessToken();
        redirectUri = callbackUrl;
        tokenUrl = ApiClient.server("https://api.instagram.com/oauth/access_token?client_id=") + clientId
                + "&client_secret=" + clientSecret + "&redirect_uri=" + redirectUri
                + "&grant_type=authorization_code";
        authorizeUrl = ApiClient.server("https://api.instagram.com/oauth/authorize/?client_id=") + this.clientId
                + "&redirect_uri=" + redirectUri
                + "&response_type=code&display=touch&scope=likes+comments+relationships";

        // This local listener hides the field of the same name, which is why the failure branch
        // reaches the outer one through InstagramApi.this.
        AuthDialog.AuthListener listener = new AuthDialog.AuthListener() {
            @Override
            public void onCodeReceived(String auth_code) {
                requestAccessToken(auth_code);
            }

            @Override
            public void onAuthFailed(String error) {
                InstagramApi.this.listener.onError("Authorization failed");
            }
        };

        loginDialog = new AuthDialog(context, authorizeUrl, listener);
        progressDialog = new ProgressDialog(context);
        // Not cancelable, so the user cannot close it while a request is running.
        progressDialog.setCancelable(false);
    }

    /**
     * Shows the progress dialog on the calling thread, then does the exchange on a new thread and
     * reports only through the handler, always with arg1 set to 1.
     */
    private void requestAccessToken(final String code) {
        progressDialog.setMessage("Getting access token ...");
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                Log.i("InstagramAPI", "Getting access token");
                int what = MSG_SUCCESS;
                try {
                    URL url = new URL(ApiClient.server("https://api.instagram.com/oauth/access_token"));

                    Log.i("InstagramAPI", "Opening Token URL " + url.toString());
                    HttpURLConnection urlConnection =
                            (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    OutputStreamWriter writer =
                            new OutputStreamWriter(urlConnection.getOutputStream());
                    // The body is form-encoded; the authorization code is the only field that
                    // changes per call.
                    writer.write("client_id=" + clientId +
                            "&client_secret=" + clientSecret +
                            "&grant_type=authorization_code" +
                            "&redirect_uri=" + redirectUri +
                            "&code=" + code);
                    writer.flush();
                    String response = StreamUtils.streamToString(urlConnection.getInputStream());
                    Log.i("InstagramAPI", "response received");
                    JSONObject jsonObject = (JSONObject) new JSONTokener(response).nextValue();

                    // The token lands in the field before the user fields are read, so a reply
                    // without user data still leaves the token in memory while no session is
                    // saved.
                    accessToken = jsonObject.getString("access_token");
                    Log.i("InstagramAPI", "Got access token");

                    String id = jsonObject.getJSONObject("user").getString("id");
                    String user = jsonObject.getJSONObject("user").getString("username");
                    String name = jsonObject.getJSONObject("user").getString("full_name");

                    preferences.saveSession(accessToken, id, user, name);
                } catch (Exception ex) {
                    what = MSG_ERROR;
                    ex.printStackTrace();
                }

                handler.sendMessage(handler.obtainMessage(what, 1, 0));
            }
        }.start();
    }


    public HashMap<String, String> getUserInfo() {
        return userInfo;
    }

    /**
     * Replaces the shared progress dialog with a new one, then fetches on a new thread. The URL
     * needs the stored user id and the in-memory token, so it depends on a completed sign-in or a
     * token saved earlier.
     */
    public void fetchUserInfo(final Handler callbackHandler) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading ...");
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                Log.i("InstagramAPI", "Fetching user info");
                int what = InstagramApi.startCode;
                try {
                    URL url = new URL(ApiClient.server("https://api.instagram.com/v1/users/")
                            + preferences.getUserId() + "/?access_token=" + accessToken);

                    Log.d("InstagramAPI", "Opening URL " + url.getPath());
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    urlConnection.connect();
                    String response = StreamUtils.streamToString(urlConnection.getInputStream());
                    System.out.println(response);
                    JSONObject jsonObject = (JSONObject) new JSONTokener(response).nextValue();
                    JSONObject data = jsonObject.getJSONObject("data");

                    // Each value is copied as a string; a missing key throws and leaves the map
                    // holding only the entries put before it.
                    userInfo.put("id", data.getString("id"));
                    userInfo.put("profile_picture", data.getString("profile_picture"));
                    userInfo.put("username", data.getString("username"));
                    userInfo.put("bio", data.getString("bio"));
                    userInfo.put("website", data.getString("website"));
                    JSONObject counts = data.getJSONObject("counts");
                    userInfo.put("follows", counts.getString("follows"));
                    userInfo.put("followed_by", counts.getString("followed_by"));
                    userInfo.put("media", counts.getString("media"));
                    userInfo.put("full_name", data.getString("full_name"));


                    JSONObject meta = jsonObject.getJSONObject("meta");
                    userInfo.put("code", meta.getString("code"));
                } catch (Exception ex) {
                    what = MSG_ERROR;
                    ex.printStackTrace();
                }
                progressDialog.dismiss();
                // arg1 is 2 here, matching the internal handler's user information error text.
                callbackHandler.sendMessage(callbackHandler.obtainMessage(what, 2, 0));
            }
        }.start();
    }

    public void setListener(InstagramListener listener) {
        this.listener = listener;
    }

    public String getAccessToken() {
        // Reads preferences rather than the field, so it reflects only a session that has been
        // committed.
        return preferences.getAccessToken();
    }

    public void showLogin() {
        loginDialog.show();
    }

    public interface InstagramListener {
        void onSuccess();

        void onError(String error);
    }
}
