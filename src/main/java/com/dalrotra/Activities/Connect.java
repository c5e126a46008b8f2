/*
 * Sign-up entry screen offering three ways in: Facebook through AppUtilities.loginWithFacebook,
 * Instagram through InstagramApi, or an email address carried on to Register. On the Instagram
 * path, startInstagramLogin builds the shared instagramApp and shows its login. On success the
 * listener asks it to fetch user info into instagramHandler, which passes the profile fields to
 * registerUser. registerUser posts them to insertUser and, on a response code of "0", saves the
 * profile and opens CreateProfile or Home, closing the sign-up screens. onResume requests an FCM
 * token when none is stored, because the handler reads it from UserPrefs before registering.
 */
package com.dalrotra.Activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import retrofit2.Callback;
import retrofit2.Response;

import com.adevole.customresources.CustomEditText;
import com.adevole.customresources.CustomTextView;
import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.google.gson.JsonObject;
import com.dalrotra.R;
import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.Utilities.UserPrefs;
import com.dalrotra.api.ApiClient;
import com.dalrotra.instagram.InstagramApi;

import java.util.HashMap;

public class Connect extends AppCompatActivity implements View.OnClickListener {
    /**
     * Passed as the tag argument to AppUtilities.loginWithFacebook.
     */
    private static String TAG = Connect.class.getSimpleName();
    /**
     * Static, so it outlives this activity instance; each Instagram tap replaces it with a new
     * InstagramApi.
     */
    public static InstagramApi instagramApp;
    private ImageView facebookButton;
    private ImageView instagramButton;
    private FrameLayout frameLayout;
    private LinearLayout socialLayout;
    private CustomEditText emailField;
    private LoginButton facebookLoginButton;
    /**
     * Starts empty and is replaced wholesale by whatever map getUserInfo returns once the fetch
     * completes.
     */
    private HashMap<String, String> instagramUserData = new HashMap<>();
    /**
     * Stays unset until the Facebook button is tapped; onActivityResult forwards results through
     * it.
     */
    CallbackManager callbackManager;

    /**
     * Built while the activity is constructed on the main thread, so its callback runs on the main
     * looper. fetchUserInfo posts its outcome here.
     */
    private Handler instagramHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // startCode means user info is ready. Each missing key leaves its field as an empty
            // string, so a profile without "full_name" registers with name "".
            if (msg.what == InstagramApi.startCode) {
                instagramUserData = instagramApp.getUserInfo();
                String username = "";
                String profilePic = "";
                String instagramId = "";
                String name = "";
                if (instagramUserData.containsKey("username")) {
                    username = instagramUserData.get("username");
                }

                if (instagramUserData.containsKey("profile_picture")) {
                    profilePic = instagramUserData.get("profile_picture");
                }


                if (instagramUserData.containsKey("id")) {
                    instagramId = instagramUserData.get("id");
                }

                if (instagramUserData.containsKey("full_name")) {
                    name = instagramUserData.get("full_name");
                }

                String token = instagramApp.getAccessToken();
                String fcmToken = UserPrefs.getInstance(getApplicationContext()).getFcmid();
                // Email, password, Facebook id, dob, gender and mobile are sent empty.
                registerUser(frameLayout, getApplicationContext(), name, "", "", "",
                        instagramId, username, "", "", "", token, profilePic, fcmToken);
            } else if (msg.what == InstagramApi.MSG_ERROR) {
                // Any other message code is ignored.
                AppUtilities.showInternetError(frameLayout, getApplicationContext());
            }
            // Returning false lets Handler.handleMessage run as well after this callback.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        initViews();
    }

    private void initViews() {
        frameLayout = findViewById(R.id.frame);
        ImageView next = findViewById(R.id.next);
        next.setOnClickListener(this);
        facebookButton = findViewById(R.id.connect_fb);
        instagramButton = findViewById(R.id.connect_insta);
        facebookButton.setOnClickListener(this);
        instagramButton.setOnClickListener(this);
        emailField = findViewById(R.id.email);
        socialLayout = findViewById(R.id.social_layout);
        CustomTextView login = findViewById(R.id.login);
        login.setOnClickListener(this);
        facebookLoginButton = findViewById(R.id.fb_login_widget);
        CustomTextView contactUs = findViewById(R.id.contact_us);
        contactUs.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks for a token only when none is stored, so later registerUser calls normally have one
        // to send.
        if(UserPrefs.getInstance(getApplicationContext()).getFcmid().isEmpty()) {
            AppUtilities.saveFcmToken(getApplicationContext());
        }
    }

    private void startInstagramLogin() {
        // Client id, secret and callback come from string resources.
        instagramApp = new InstagramApi(this, getString(R.string.insta_client_id),
                getString(R.string.insta_client_secret),
                getString(R.string.insta_callback));
        instagramApp.showLogin();
        // onSuccess starts the user-info fetch whose result arrives in instagramHandler. onError
        // only shows the login_cancel message.
        instagramApp.setListener(new InstagramApi.InstagramListener() {
            @Override
            public void onSuccess() {
                instagramApp.fetchUserInfo(instagramHandler);
                AppUtilities.showMessage(frameLayout, getApplicationContext(), getString(R.string.login_success));
            }

            @Override
            public void onError(String error) {
                AppUtilities.showMessage(frameLayout, getApplicationContext(), getString(R.string.login_cancel));
            }
        });
    }


    private void proceedWithEmail() {
        // Validation happens in two steps. Empty text shows enter_email_id, non-empty but invalid
        // text shows enter_valid_email_id, and only a valid address reaches Register as the
        // "email" extra.
        if (!emailField.getText().toString().isEmpty()) {
            if (AppUtilities.isValidEmail(emailField.getText().toString())) {
                Intent intent = new Intent(this, Register.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("email", emailField.getText().toString());
                // On API 23 and above the social layout is animated as a shared element; older
                // versions start Register with no transition.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Shared-element transition of the social buttons into the register screen
                    Pair<View, String> p1 = Pair.create(socialLayout, getString(R.string.social_layout));
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            this, p1);
                    startActivity(intent, options.toBundle());
                } else {
                    startActivity(intent);
                }

            } else {
                AppUtilities.showMessage(frameLayout, getApplicationContext(), getString(R.string.enter_valid_email_id));
            }

        } else {
            AppUtilities.showMessage(frameLayout, getApplicationContext(), getString(R.string.enter_email_id));
        }
    }


    /**
     * Builds the insertUser request from every profile field plus the fixed 1 and "android"
     * arguments. It shows a progress message, then handles the response asynchronously. view and
     * context are used only for messages.
     */
    public void registerUser(final View view, final Context context, String name, String email, String password,
                             String facebookId, String instagramId, String username, String dob, String gender,
                             String mobile, String accessToken,
                             String profileImage, String fcmId) {
        retrofit2.Call<JsonObject> responseCall = ApiClient
                .getApiService()
                .insertUser(name, email, password, facebookId, instagramId, username, dob, gender, mobile, accessToken,
                        profileImage, 1,fcmId,"android");
        String message = "";
        // This only picks the wording. With facebookId and instagramId both empty it reads as a new
        // registration, otherwise as fetching details; the request is the same either way.
        if(facebookId.isEmpty() && instagramId.isEmpty()) {
            message = "Registering your details....";
        } else {
            message = "Getting your details....";
        }
        AppUtilities.showMessage(view,context,message);
        // request() builds the HTTP request without sending it, so the URL can be logged before
        // enqueue.
        AppUtilities.logDebug("Register Function", "Register URL - " + responseCall.request().url().toString());
        // Runs the call in the background; Retrofit on Android delivers these callbacks on the
        // main thread, so starting activities here is allowed.
        responseCall.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonObject profile = response.body();
                    if (profile != null) {
                        if (profile.has("code")) {
                            // The "code" field is compared as a string: "0" means success, and any
                            // other value shows the server's "message" field.
                            if(profile.get("code").getAsString().equals("0")) {
                                AppUtilities.saveProfile(getApplicationContext(),profile);
                                Intent intent;
                                // Reads prefs after saveProfile has stored the new profile. If
                                // both the stored email and waist are empty, the user goes to
                                // CreateProfile, otherwise to Home. For example, an Instagram
                                // sign-up whose profile has neither goes to CreateProfile.
                                if(UserPrefs.getInstance(getApplicationContext()).getEmail().isEmpty() &&
                                        UserPrefs.getInstance(getApplicationContext()).getWaist().isEmpty()) {
                                    intent = new Intent(Connect.this, CreateProfile.class);
                                } else {
                                    intent = new Intent(Connect.this, Home.class);
                                }

                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                // Finishes this activity and those below it in the task, so Back
                                // cannot return to sign-up.
                                finishAffinity();
                            } else {
                                AppUtilities.showMessage(view, context, profile.get("message").getAsString());
                            }
                        } else {
                            // A successful HTTP reply without "code" is treated as a malformed
                            // response.
                            AppUtilities.showResponseError(view, context);
                            AppUtilities.logDebug("Register Function", "Unable to find code field in response");
                        }
                    }else {
                        AppUtilities.showResponseError(view, context);
                    }
                } else {
                    // Covers non-2xx HTTP statuses; onFailure covers network or parsing failures.
                    AppUtilities.showResponseError(view, context);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                AppUtilities.showResponseError(view, context);
                t.printStackTrace();
            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to the Facebook SDK so the callbacks set up in loginWithFacebook
        // receive it.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.connect_fb:
                // A fresh manager is created on each tap and replaces any earlier one.
                callbackManager = CallbackManager.Factory.create();
                AppUtilities.loginWithFacebook(facebookLoginButton,callbackManager,getApplicationContext(),this,frameLayout,TAG);
                break;
            case R.id.connect_insta:
                startInstagramLogin();
                break;
            case R.id.login:
                intent = new Intent(Connect.this, Login.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.next:
                proceedWithEmail();
                break;
            case R.id.contact_us:
                String email = getResources().getString(R.string.contact_mail);
                // ACTION_SENDTO with a mailto URI limits the chooser to email apps; the address
                // comes from resources.
                Intent email_intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+email));

                // start intent for sending mail
                startActivity(Intent.createChooser(email_intent, "Chooser Title"));
                break;
        }
    }
}
