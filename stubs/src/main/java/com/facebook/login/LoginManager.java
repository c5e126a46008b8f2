// Stand-in for com.facebook.login.LoginManager (Facebook SDK). There is no Facebook: a sign-in succeeds only for the
// account a run or a test has set with setTestAccount; with none set, a sign-in is cancelled.
package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {

    private static LoginManager instance;
    private static JSONObject testAccount;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Sets the account that signs in (stand-in only; for runs and tests). A null id clears it, so sign-ins are
     * cancelled again. Null fields are left out of the /me answer. birthday is written as Facebook does, MM/dd/yyyy.
     */
    public static synchronized void setTestAccount(String id, String name, String email, String gender, String birthday) {
        if (id == null) {
            testAccount = null;
            return;
        }
        JSONObject account = new JSONObject();
        try {
            account.put("id", id);
            account.put("name", name);
            account.put("email", email);
            account.put("gender", gender);
            account.put("birthday", birthday);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        testAccount = account;
    }

    /** A copy of the account set with setTestAccount, or null (stand-in only). */
    public static synchronized JSONObject getTestAccount() {
        if (testAccount == null) {
            return null;
        }
        try {
            return new JSONObject(testAccount.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Stand-in only (LoginButton's click): signs the test account in with the given permissions, making its token the
     * current one, or cancels when none is set.
     */
    public void logIn(Collection<String> permissions, FacebookCallback<LoginResult> callback) {
        JSONObject account = getTestAccount();
        if (account == null) {
            callback.onCancel();
            return;
        }
        AccessToken token = new AccessToken("test-token-" + UUID.randomUUID(), account.optString("id"));
        AccessToken.setCurrentAccessToken(token);
        callback.onSuccess(new LoginResult(token));
    }
}
