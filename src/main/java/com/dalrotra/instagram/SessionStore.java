/*
 * Keeps the sign-in session in private SharedPreferences named "Instagram_Preferences".
 * saveSession writes the id, name, token and username with a single commit, and the getters return
 * null until that has happened.
 */
package com.dalrotra.instagram;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore {
    /**
     * One editor from the constructor serves every save.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    public SessionStore(Context context) {
        prefs = context.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public String getUserId() {
        return prefs.getString("id", null);
    }

    public void saveSession(String accessToken, String id, String username,
                            String fullName) {
        editor.putString("id", id);
        editor.putString("name", fullName);
        editor.putString("access_token", accessToken);
        editor.putString("username", username);
        // commit writes synchronously, so a later getter or new SessionStore sees all four keys at
        // once.
        editor.commit();
    }

    public String getAccessToken() {
        return prefs.getString("access_token", null);
    }
}
