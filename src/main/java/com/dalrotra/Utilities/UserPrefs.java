/*
 * Stores the signed-in user's profile and account values in SharedPreferences through a
 * process-wide instance. Everything goes into the "SF" file except the intro flag, which lives in
 * "SF_INTRO", so clear wipes the account data but leaves the intro choice in place. Each setter
 * opens an editor, writes one key and calls apply, which updates memory at once and writes to disk
 * in the background. Each getter returns "", 0 or false when its key is absent. getInstance must
 * receive a non-null Context before any accessor is used.
 */
package com.dalrotra.Utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPrefs
{
    /**
     * Built on the first getInstance call; later calls return it and ignore their context.
     */
    private static UserPrefs instance;
    private static Context appContext;
    private static SharedPreferences introPrefs;
    /**
     * Static, so building another UserPrefs with the public constructor rebinds these files for
     * the existing instance too.
     */
    private static SharedPreferences prefs;

    public UserPrefs(Context context) {
        appContext = context;
        prefs = context.getSharedPreferences("SF", Context.MODE_PRIVATE);
        introPrefs = context.getSharedPreferences("SF_INTRO", Context.MODE_PRIVATE);
    }

    public static UserPrefs getInstance(Context context) {
        if (instance == null) {
            // The application context is kept instead of the caller's, so an activity passed in is
            // not held beyond its own lifetime.
            instance = new UserPrefs(context.getApplicationContext());
        }
        return instance;
    }

    public void setId(int id)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("id", id);
        editor.apply();
    }

    public int getId()
    {
        // Returns 0 when no id has been stored, so an unset id cannot be told apart from a stored
        // 0.
        return prefs.getInt("id", 0);
    }

    public void setName(String name)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("name", name);
        editor.apply();
    }

    public String getName()
    {
        // An absent key reads as the empty string; the other string getters below behave the same
        // way.
        return prefs.getString("name", "");
    }

    public void setShowIntro(boolean intro)
    {
        SharedPreferences.Editor editor = introPrefs.edit();
        editor.putBoolean("intro", intro);
        editor.apply();
    }

    public boolean shouldShowIntro()
    {
        // Defaults to true, so the intro shows until false is stored.
        return introPrefs.getBoolean("intro", true);
    }

    public void setUsername(String username)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("username", username);
        editor.apply();
    }

    public void setEmail(String email)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("email", email);
        editor.apply();
    }

    public String getEmail()
    {
        return prefs.getString("email", "");
    }

    public void setFcmid(String fcmId)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fcmid", fcmId);
        editor.apply();
    }

    public String getFcmid()
    {
        return prefs.getString("fcmid", "");
    }

    public void setMobile(String mobile)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mobile", mobile);
        editor.apply();
    }

    public String getMobile()
    {
        return prefs.getString("mobile", "");
    }

    public void setGender(String gender)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gender", gender);
        editor.apply();
    }

    public String getGender()
    {
        return prefs.getString("gender", "");
    }

    public void setDob(String dateOfBirth)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("dob", dateOfBirth);
        editor.apply();
    }

    public String getDob()
    {
        return prefs.getString("dob", "");
    }

    public void setProfileImg(String profileImageUrl)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("profile_img", profileImageUrl);
        editor.apply();
    }

    public String getProfileImg()
    {
        return prefs.getString("profile_img", "");
    }

    public void setHeight(String height)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("height", height);
        editor.apply();
    }

    public String getHeight()
    {
        return prefs.getString("height", "");
    }

    public void setWeight(String weight)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("weight", weight);
        editor.apply();
    }

    public String getWeight()
    {
        return prefs.getString("weight", "");
    }

    public void setChest(String chest)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("chest", chest);
        editor.apply();
    }

    public String getChest()
    {
        return prefs.getString("chest", "");
    }

    public void setWaist(String waist)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("waist", waist);
        editor.apply();
    }

    public String getWaist()
    {
        return prefs.getString("waist", "");
    }

    public void setHip(String hip)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("hip", hip);
        editor.apply();
    }

    public String getHip()
    {
        return prefs.getString("hip", "");
    }

    public void setFbId(String fbId)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fb_id", fbId);
        editor.apply();
    }

    public String getFbId()
    {
        return prefs.getString("fb_id", "");
    }

    public void setInstaId(String instaId)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("insta_id", instaId);
        editor.apply();
    }

    public String getInstaId()
    {
        return prefs.getString("insta_id", "");
    }

    public void setLoggedIn(boolean isLogged) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("logged_in", isLogged);
        editor.apply();
    }

    public boolean isLoggedIn() {
        // Stays false until setLoggedIn(true) runs, and becomes false again after clear.
        return prefs.getBoolean("logged_in", false);
    }

    /**
     * Removes every key in "SF", which logs the user out and resets id, credits and chat id to 0,
     * while the intro flag in the other file is kept.
     */
    public void clear(Context context) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    public void setVerify(int verify)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("verify", verify);
        editor.apply();
    }

    public void setChatId(int chatId)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("chat_id", chatId);
        editor.apply();
    }

    /**
     * Returns 0 when no chat id has been stored or after clear.
     */
    public int getChatId() {
        return prefs.getInt("chat_id", 0);
    }

    /**
     * Replaces the stored balance outright; adding to it means reading getCredits first.
     */
    public void setCredits(int credits)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("credits", credits);
        editor.apply();
    }

    /**
     * Returns 0 when unset or after clear.
     */
    public int getCredits() {
        return prefs.getInt("credits", 0);
    }

    /**
     * Stored as an int under "mail_flag", and removed by clear along with everything else in "SF".
     */
    public void setMailFlag(int flag)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("mail_flag", flag);
        editor.apply();
    }
}
