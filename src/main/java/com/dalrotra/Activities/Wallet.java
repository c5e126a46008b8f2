/*
 * Shows the credit balance and profile picture above a container that holds DeductionFragment or
 * PackagesFragment. onCreate builds both fragments before initViews adds the first one, then
 * registers this activity as the ChatApi credits listener and starts a fetch. onResume reloads the
 * picture and refreshes the balance. The buy button and back navigation swap the fragments with
 * mirrored slide animations, and back from the deduction view closes the screen.
 */
package com.dalrotra.Activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.adevole.customresources.CustomButton;
import com.adevole.customresources.CustomTextView;
import com.squareup.picasso.Picasso;
import com.dalrotra.R;
import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.Utilities.NetworkUtils;
import com.dalrotra.Utilities.UserPrefs;
import com.dalrotra.api.ChatApi;
import com.dalrotra.fragment.DeductionFragment;
import com.dalrotra.fragment.PackagesFragment;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Wallet screen: switches wallet_container between DeductionFragment and PackagesFragment and shows
 * the credit balance.
 */
public class Wallet extends AppCompatActivity implements View.OnClickListener, ChatApi.CreditsCallback {

    private CustomTextView titleText, creditsText;
    private CircleImageView profileImage;
    private FragmentTransaction fragmentTransaction;
    private DeductionFragment walletFragment;
    private PackagesFragment buyCreditsFragment;
    private CustomButton buyButton;
    /**
     * Public and static, it holds this screen's root layout, and the fetch and connection messages
     * here are shown on it.
     */
    public static RelativeLayout frameLayout;

    /**
     * This method initialise the widgets and sets some initial information
     * */
    private void initViews() {
        findViewById(R.id.toolbar_back).setOnClickListener(this);
        titleText = (CustomTextView) findViewById(R.id.toolbar_title);
        titleText.setText(getString(R.string.my_wallet));
        frameLayout = (RelativeLayout) findViewById(R.id.frame);
        creditsText = (CustomTextView) findViewById(R.id.credit);
        // walletFragment must already exist at this point, which is why onCreate creates both
        // fragments before calling initViews.
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.wallet_container, walletFragment).commit();
        buyButton = (CustomButton) findViewById(R.id.buy);
        buyButton.setOnClickListener(this);
        profileImage = (CircleImageView) findViewById(R.id.profile_image);
    }

    private void goBack() {
        // The fragment reports whether it is showing rather than this activity tracking it. If
        // packages are shown, back restores the deduction view, the title and the buy button.
        if (buyCreditsFragment.isBuyCreditsShown()) {
            titleText.setText(getString(R.string.my_wallet));
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.swipe_in_right, R.anim.swipe_out_right);
            fragmentTransaction.replace(R.id.wallet_container, walletFragment).commit();
            buyButton.setVisibility(View.VISIBLE);
        } else {
            finish();
        }
    }

    /**
     * Asks for a fresh balance and shows the cached one at once, so the text is never blank while
     * waiting. Fetch messages use this screen's frameLayout.
     */
    private void refreshCredits() {
        new ChatApi().setCreditsListener(new ChatApi.CreditsCallback() {
            @Override
            public void onCreditsUpdated(boolean status) {
                if (status) {
                    creditsText.setText(UserPrefs.getInstance(getApplicationContext()).getCredits() + " Credits");
                }
            }
        });
        ChatApi.fetchCredits(frameLayout, getApplicationContext(), this);
        creditsText.setText(UserPrefs.getInstance(getApplicationContext()).getCredits() + " Credits");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);

        // The same two instances are reused on every swap instead of being recreated.
        walletFragment = new DeductionFragment();
        buyCreditsFragment = new PackagesFragment();

        initViews();
        new ChatApi().setCreditsListener(this);

        // Only this first fetch checks connectivity; refreshCredits, run from onResume, fetches
        // without checking.
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            ChatApi.fetchCredits(frameLayout, getApplicationContext(), this);
        } else {
            AppUtilities.showInternetError(frameLayout, getApplicationContext());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // An empty saved image path leaves whatever image the layout already shows.
        if (!UserPrefs.getInstance(getApplicationContext()).getProfileImg().isEmpty()) {
            Picasso.with(getApplicationContext()).load(UserPrefs.getInstance(getApplicationContext()).getProfileImg())
                    .placeholder(R.drawable.user).into(profileImage);
        }

        refreshCredits();
    }

    @Override
    public void onCreditsUpdated(boolean status) {
        if (status) {
            refreshCredits();
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buy:
                // Buy is hidden while packages are shown, and goBack makes it visible again.
                buyButton.setVisibility(View.GONE);
                titleText.setText(getString(R.string.buy_credits));
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.swipe_in_left, R.anim.swipe_out_left);
                fragmentTransaction.replace(R.id.wallet_container, buyCreditsFragment).commit();
                break;
            case R.id.toolbar_back:
                goBack();
                break;
        }
    }
}
