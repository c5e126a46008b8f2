/*
 * Shows a static About page. It sets the toolbar title, makes the back arrow close the screen, and
 * loads into a WebView the address that ApiClient.server returns for a fixed URL.
 */
package com.dalrotra.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.adevole.customresources.CustomTextView;
import com.dalrotra.Firebase.ChatDatabase;
import com.dalrotra.R;
import com.dalrotra.api.ApiClient;

public class About extends AppCompatActivity implements View.OnClickListener {
    private void setupToolbar() {
        ((CustomTextView) findViewById(R.id.toolbar_title)).setText(getString(R.string.about_us));

        ImageView backButton = (ImageView) findViewById(R.id.toolbar_back);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        setupToolbar();

        WebView about_web = (WebView) findViewById(R.id.about_web);
        about_web.loadUrl(ApiClient.server("http://www.devstudio.example/clients/app/api/docs/about_us.html"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not only at creation, so ChatDatabase's
        // setOnline is called again each time this screen becomes active.
        ChatDatabase.getInstance(getApplicationContext()).setOnline();

    }
}
