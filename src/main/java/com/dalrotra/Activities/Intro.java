package com.dalrotra.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dalrotra.R;
import com.dalrotra.Utilities.UserPrefs;

/**
 * How the app works, in three short steps. Shown once to a new user (then Connect opens) and again
 * from Home's "how to use" (extra "fromHome"), which just returns to Home.
 */
public class Intro extends AppCompatActivity implements View.OnClickListener {

    private boolean fromHome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        fromHome = getIntent().getBooleanExtra("fromHome", false);
        findViewById(R.id.done).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (fromHome) {
            finish();
            return;
        }
        // From now on Splash opens Connect instead of the intro.
        UserPrefs.getInstance(getApplicationContext()).setShowIntro(false);
        Intent intent = new Intent(Intro.this, Connect.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
