/*
 * Shows the user's account summary and leads to the profile and wallet screens. onCreate binds the
 * views once through initViews. onResume reloads name, email and photo from UserPrefs on every
 * return, so changes saved elsewhere appear when the user comes back. Clicks on the profile or
 * wallet rows start those activities, with a shared-element transition on Lollipop and later, and
 * the toolbar arrow closes the screen.
 */
package com.dalrotra.Activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.adevole.customresources.CustomTextView;
import com.squareup.picasso.Picasso;
import com.dalrotra.Firebase.ChatDatabase;
import com.dalrotra.R;
import com.dalrotra.Utilities.UserPrefs;

import de.hdodenhof.circleimageview.CircleImageView;

public class Account extends AppCompatActivity implements View.OnClickListener {
    private CustomTextView nameText;
    private CustomTextView emailText;
    private CircleImageView profileImage;

    private void initViews() {
        nameText = (CustomTextView) findViewById(R.id.name);
        emailText = (CustomTextView) findViewById(R.id.email);

        // Puts the mail icon at the start of the email text and the green check at its end.
        // Relative placement follows the layout direction, so the two icons swap sides in
        // right-to-left layouts.
        emailText.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.plain_mail), null,
                getResources().getDrawable(R.drawable.green_checked), null);

        profileImage = (CircleImageView) findViewById(R.id.profile_image);

        ImageView backButton = (ImageView) findViewById(R.id.toolbar_back);
        backButton.setOnClickListener(this);
        ((CustomTextView) findViewById(R.id.toolbar_title)).setText(getString(R.string.my_account));

        LinearLayout profileLayout = (LinearLayout) findViewById(R.id.profile_layout);
        profileLayout.setOnClickListener(this);

        LinearLayout walletLayout = (LinearLayout) findViewById(R.id.wallet_layout);
        walletLayout.setOnClickListener(this);
    }

    private void refreshProfile() {
        nameText.setText(UserPrefs.getInstance(getApplicationContext()).getName());
        emailText.setText(UserPrefs.getInstance(getApplicationContext()).getEmail());

        // An empty image path skips Picasso entirely and leaves whatever image the view already
        // shows. The placeholder only covers the time while a non-empty path is loading.
        if (!UserPrefs.getInstance(getApplicationContext()).getProfileImg().isEmpty())
            Picasso.with(getApplicationContext()).load(UserPrefs.getInstance(getApplicationContext()).getProfileImg())
                    .placeholder(R.drawable.user).into(profileImage);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.profile_layout:
                intent = new Intent(this, Profile.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Scene transitions exist only from API 21, so older devices start the activity
                // without them.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    // Each pair ties a view here to a transition name. The started activity must
                    // give its views the same names for them to animate across.
                    ActivityOptionsCompat options =
                            ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                                    Pair.create(profileImage, getString(R.string.profile_image)),
                                    Pair.create(nameText, getString(R.string.username)),
                                    Pair.create(emailText, getString(R.string.email)));
                    startActivity(intent, options.toBundle());
                } else
                    startActivity(intent);
                break;

            case R.id.wallet_layout:
                intent = new Intent(this, Wallet.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    // Only the photo is shared with the wallet screen.
                    ActivityOptionsCompat options =
                            ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                                    Pair.create(profileImage, getString(R.string.profile_image)));
                    startActivity(intent, options.toBundle());
                } else
                    startActivity(intent);
                break;

            case R.id.toolbar_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshProfile();
        // Called on every resume, after the profile fields have been refreshed.
        ChatDatabase.getInstance(getApplicationContext()).setOnline();

    }
}
