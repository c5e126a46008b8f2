/*
 * Plays a start-up sound, picks the first screen from saved preferences, and opens it after five
 * seconds before closing itself.
 */
package com.dalrotra.Activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.dalrotra.R;
import com.dalrotra.Utilities.UserPrefs;

public class Splash extends AppCompatActivity {

    MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        player = MediaPlayer.create(getApplicationContext(), R.raw.sound_dalrotra);
        player.start();

        final Intent intent;
        // A logged-out user sees Intro until it has been gone through once, then Connect.
        if (!UserPrefs.getInstance(getApplicationContext()).isLoggedIn()) {
            if (UserPrefs.getInstance(getApplicationContext()).shouldShowIntro()) {
                intent = new Intent(Splash.this, Intro.class);
            } else {
                intent = new Intent(Splash.this, Connect.class);
            }
        } else {
            // A logged-in user reaches Home only when both the saved email and waist are
            // non-empty; for example, an email with an empty waist goes to CreateProfile.
            if (!UserPrefs.getInstance(getApplicationContext()).getEmail().isEmpty() &&
                    !UserPrefs.getInstance(getApplicationContext()).getWaist().isEmpty()) {
                intent = new Intent(Splash.this, Home.class);
            } else {
                intent = new Intent(Splash.this, CreateProfile.class);
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // The target is chosen before the five-second delay, so later preference changes do not
        // alter it. finish keeps Splash out of the back stack.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
                finish();
            }
        }, 5000);
    }
}
