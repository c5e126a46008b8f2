/*
 * Displays a consultant's profile read from the local Realm store by the "id" intent extra. The
 * header shows the consultant's picture and name. A two-tab pager shows an About fragment with the
 * profile text and a Feedback fragment keyed by the consultant id. Without extras the screen
 * finishes at once. initViews queries the consultant before setupViewPager reads it, and setupTabs
 * runs only after the tabs exist.
 */
package com.dalrotra.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.adevole.customresources.CustomTextView;
import com.squareup.picasso.Picasso;
import com.dalrotra.Model.UserProfile;
import com.dalrotra.R;
import com.dalrotra.chat.FragmentTabAdapter;
import com.dalrotra.fragment.ConsultantAboutFragment;
import com.dalrotra.fragment.ConsultantFeedbackFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.Realm;

public class Consultant extends AppCompatActivity implements View.OnClickListener {
    private ViewPager viewPager;
    /**
     * Static, so it always points at the frame of the most recently created Consultant screen.
     */
    public static LinearLayout frameLayout;
    private TabLayout tabLayout;
    UserProfile consultant;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consultant);
        initViews();
    }

    /**
     * The order of addFragment calls sets the tab indices, About at 0 and Feedback at 1, which
     * setupTabs relies on.
     */
    private void setupViewPager(ViewPager viewPager) {

        ConsultantAboutFragment aboutFragment = new ConsultantAboutFragment();
        Bundle bundle = new Bundle();
        bundle.putString("about", consultant.getAbout());
        aboutFragment.setArguments(bundle);
        ConsultantFeedbackFragment feedbackFragment = new ConsultantFeedbackFragment();
        // Each fragment gets its own Bundle, so the "about" and "id" arguments stay separate.
        bundle = new Bundle();
        bundle.putInt("id", consultant.getId());
        feedbackFragment.setArguments(bundle);

        FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager());
        adapter.addFragment(aboutFragment, getString(R.string.about));
        adapter.addFragment(feedbackFragment, getString(R.string.feedback));
        viewPager.setAdapter(adapter);
    }

    private void initViews() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // consultantId stays 0 when the intent carries no extras.
        int consultantId = 0;
        if (extras != null) {
            // getInt returns 0 when extras exist but lack "id".
            consultantId = intent.getExtras().getInt("id");
        } else {
            finish();
            return;
        }


        // Realm must be initialised before getDefaultInstance is called.
        Realm.init(getApplicationContext());

        // Takes the first stored UserProfile whose id matches; every later use of consultant
        // depends on this lookup.
        consultant = Realm.getDefaultInstance().where(UserProfile.class).equalTo("id", consultantId).findFirst();

        frameLayout = findViewById(R.id.frame);

        CustomTextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.consultant_profile));

        ImageView backButton = findViewById(R.id.toolbar_back);
        backButton.setOnClickListener(this);


        viewPager = findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        tabLayout = findViewById(R.id.consultant_tab);
        // setupWithViewPager creates one tab per adapter page, so getTabAt(0) and getTabAt(1) are
        // available only after this call.
        tabLayout.setupWithViewPager(viewPager);
        setupTabs();

        CircleImageView profilePic = findViewById(R.id.image);
        CustomTextView profileName = findViewById(R.id.name);

        // female_icon is shown while the image loads.
        Picasso.with(getApplicationContext()).load(consultant.getProfileImage()).placeholder(R.drawable.female_icon).into(profilePic);
        profileName.setText(consultant.getName());

    }

    private void setupTabs() {
        // Each tab inflates its own copy of the custom layout, because one view cannot belong to
        // two tabs.
        View aboutView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.wallet_custom_tab, null);
        CustomTextView aboutText = aboutView.findViewById(R.id.text);
        aboutText.setText(getString(R.string.about));
        tabLayout.getTabAt(0).setCustomView(aboutView);

        View feedbackView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.wallet_custom_tab, null);
        CustomTextView feedbackText = feedbackView.findViewById(R.id.text);
        feedbackText.setText(getString(R.string.feedback));
        tabLayout.getTabAt(1).setCustomView(feedbackView);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
        }
    }
}
