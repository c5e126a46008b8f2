/*
 * Shows the contact-us screen with a toolbar title and a back button that finishes it. On every
 * resume it marks the user online through ChatDatabase.
 */
package com.dalrotra.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.adevole.customresources.CustomTextView;
import com.dalrotra.Firebase.ChatDatabase;
import com.dalrotra.R;

public class Contact extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        initViews();
    }

    private void initViews() {
        CustomTextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.contact_us));
        ImageView backButton = findViewById(R.id.toolbar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not only on first creation.
        ChatDatabase.getInstance(getApplicationContext()).setOnline();
    }
}
