/*
 * Handles sign-up by the email form, Facebook or Instagram, and every path sends its data through
 * registerUser. registerUser posts it with Retrofit, then either swaps the form for an
 * email-verification panel or saves the profile and opens CreateProfile or Home. For Instagram,
 * the success listener set in loginWithInstagram asks the client to fetch user info into handler,
 * which calls registerUser. For the form, the register case in onClick copies the four fields into
 * members before validateAndRegister reads them. userId, set by a successful email sign-up, is
 * what the resend button passes to ChatApi.
 */
package com.dalrotra.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import retrofit2.Callback;
import retrofit2.Response;

import com.adevole.customresources.CustomEditText;
import com.adevole.customresources.CustomTextView;
import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.google.gson.JsonObject;
import com.dalrotra.R;
import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.Utilities.NetworkUtils;
import com.dalrotra.Utilities.UserPrefs;
import com.dalrotra.api.ApiClient;
import com.dalrotra.api.ApiService;
import com.dalrotra.api.ChatApi;
import com.dalrotra.instagram.InstagramApi;

import java.util.HashMap;

/**
 * Acts as its own click and checkbox listener, so onClick and onCheckedChanged both dispatch on
 * the view id.
 */
public class Register extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private LoginButton fbLoginButton;
    private CallbackManager callbackManager;
    private FrameLayout rootFrame;
    private PopupWindow termsPopup;
    private CustomEditText emailEdit, nameEdit, passwordEdit, confirmEdit;
    private CustomTextView titleText, verifyEmailText;
    private RelativeLayout registerLayout, emailVerifyLayout;
    /**
     * Form values copied in the register case of onClick; email may also be pre-filled from the
     * launching intent's "email" extra.
     */
    private String email = "", name = "", password = "", confirmPassword = "";
    /**
     * Mirrors terms_check through onCheckedChanged and stays false until the box is ticked.
     */
    private boolean termsAccepted = false;
    /**
     * Replaced by the Instagram client's user info map each time handler receives startCode.
     */
    private HashMap<String, String> userData = new HashMap<>();
    /**
     * Static, so handler reads user info and the token from the same InstagramApi that
     * loginWithInstagram created; each Instagram click builds a new one.
     */
    public static InstagramApi instagramClient;
    /**
     * Server id from the last successful email sign-up, reused by the resend_email case of
     * onClick.
     */
    int userId;

    /**
     * Receives the Instagram user details and registers the user with them
     * */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Each value stays "" when its key is absent, so missing keys reach registerUser as
            // empty strings.
            String username = "", id = "", fullname = "", profilePic = "";
            // Only startCode and MSG_ERROR are acted on; any other message code is ignored.
            if (msg.what == InstagramApi.startCode) {
                userData = instagramClient.getUserInfo();

                if (userData.containsKey("username")) {
                    username = userData.get("username");
                }
                if (userData.containsKey("profile_picture")) {
                    profilePic = userData.get("profile_picture");
                }

                if (userData.containsKey("id")) {
                    id = userData.get("id");
                }

                if (userData.containsKey("full_name")) {
                    fullname = userData.get("full_name");
                }

                String accessToken = instagramClient.getAccessToken();

                // Arguments follow registerUser's order: id fills instagramId and the token fills
                // accessToken. The empty strings fill email, password, facebookId, dob, gender and
                // mobile.
                registerUser(rootFrame, getApplicationContext(), fullname, "", "", "", id, username, "", "", "", accessToken, profilePic);

            } else if (msg.what == InstagramApi.MSG_ERROR) {
                AppUtilities.showInternetError(rootFrame, getApplicationContext());
            }

            // Returning false means the callback did not consume the message, so Handler's own
            // handleMessage still runs after it.
            return false;
        }
    });

    /**
     * This method initializes the widgets
     * */
    private void initViews() {
        titleText = (CustomTextView) findViewById(R.id.toolbar_title);
        titleText.setText(getString(R.string.register));
        findViewById(R.id.toolbar_back).setOnClickListener(this);
        rootFrame = (FrameLayout) findViewById(R.id.frame);

        // With no extras at all, email keeps its "" initial value and the email field starts
        // empty.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            email = bundle.getString("email");
        }

        emailEdit = (CustomEditText) findViewById(R.id.email_edit);
        nameEdit = (CustomEditText) findViewById(R.id.name_edit);
        passwordEdit = (CustomEditText) findViewById(R.id.pass_edit);
        confirmEdit = (CustomEditText) findViewById(R.id.confirm_edit);

        ((CheckBox) findViewById(R.id.terms_check)).setOnCheckedChangeListener(this);

        emailEdit.setText(email);

        findViewById(R.id.register).setOnClickListener(this);
        findViewById(R.id.resend_email).setOnClickListener(this);

        CustomTextView termsTextView = (CustomTextView) findViewById(R.id.terms);
        Spannable wordtoSpan = new SpannableString(getString(R.string.register_message));
        // Colours characters 70 through 74 of register_message blue; setSpan throws if the string
        // is shorter than 75 characters, so this text and these offsets must change together.
        wordtoSpan.setSpan(new ForegroundColorSpan(Color.BLUE), 70, 75, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsTextView.setText(wordtoSpan);
        // A tap anywhere on the terms text opens the popup through the terms case of onClick.
        termsTextView.setOnClickListener(this);

        registerLayout = (RelativeLayout) findViewById(R.id.register_layout);
        emailVerifyLayout = (RelativeLayout) findViewById(R.id.email_verify_layout);
        verifyEmailText = (CustomTextView) findViewById(R.id.verify_email);

        findViewById(R.id.change_email).setOnClickListener(this);

        // The Facebook LoginButton is kept only to hand to AppUtilities.loginWithFacebook; the
        // control the user taps is the connect_fb image.
        fbLoginButton = (LoginButton) findViewById(R.id.fb_login_widget);

        ImageView fbButton = (ImageView) findViewById(R.id.connect_fb);
        ImageView instaButton = (ImageView) findViewById(R.id.connect_insta);
        fbButton.setOnClickListener(this);
        instaButton.setOnClickListener(this);

        findViewById(R.id.next_button).setOnClickListener(this);

        // The medium font from assets is applied to the labels of all four input layouts.
        Typeface typeface = Typeface.createFromAsset(getAssets(),"fonts/medium.ttf");
        TextInputLayout passTextInputLayout = (TextInputLayout) findViewById(R.id.pass_layout);
        TextInputLayout confirmInputLayout = (TextInputLayout) findViewById(R.id.confirm_layout);
        TextInputLayout emailInputLayout = (TextInputLayout) findViewById(R.id.email_layout);
        TextInputLayout nameLayout = (TextInputLayout) findViewById(R.id.name_layout);

        passTextInputLayout.setTypeface(typeface);
        confirmInputLayout.setTypeface(typeface);
        nameLayout.setTypeface(typeface);
        emailInputLayout.setTypeface(typeface);
    }

    /**
     * This method validates all the fields and then makes and API call for Registration
     * */
    private void validateAndRegister() {
        // Checks run in a fixed order and only the first failure is shown: email format, name,
        // password, confirmation, match, then terms. For example, a valid email with an empty name
        // shows enter_your_name even if the passwords also differ.
        if (AppUtilities.isValidEmail(email)) {
            if (name.length() > 0) {
                if (password.length() > 0) {
                    if (confirmPassword.length() > 0) {
                        if (password.equals(confirmPassword)) {
                            if (termsAccepted) {
                                // Empty facebookId and instagramId make registerUser treat this as
                                // an email sign-up with verify 0.
                                registerUser(rootFrame, getApplicationContext(), name, email, password, "", "", "",
                                        "", "", "", "", "");
                            } else {
                                AppUtilities.showMessage(rootFrame, getApplicationContext(), getString(R.string.terms_error));
                            }
                        } else {
                            AppUtilities.showMessage(rootFrame, getApplicationContext(), getString(R.string.password_error));
                        }
                    } else {
                        AppUtilities.showMessage(rootFrame, getApplicationContext(), getString(R.string.enter_confirm_password));
                    }
                } else {
                    AppUtilities.showMessage(rootFrame, getApplicationContext(), getString(R.string.enter_password));
                }
            } else {
                AppUtilities.showMessage(rootFrame, getApplicationContext(), getString(R.string.enter_your_name));
            }
        } else {
            AppUtilities.showMessage(rootFrame, getApplicationContext(), getString(R.string.enter_valid_email_id));
        }
    }

    /**
     * This method shows a popup with the terms and conditions page in a web view
     * */
    private void showTermsPopup() {
        LayoutInflater inflater = getLayoutInflater();
        View contentView = inflater.inflate(R.layout.popup_terms, null);
        // The popup is created focusable so it takes input while open; it is kept in termsPopup so
        // the back and popup cases of onClick can dismiss it.
        termsPopup = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, true);
        termsPopup.setAnimationStyle(android.R.style.Animation_Dialog);
        termsPopup.showAtLocation(contentView, Gravity.CENTER, 0, 0);

        // Both the back control and the popup's root view route to onClick, and either one
        // dismisses termsPopup.
        contentView.findViewById(R.id.back).setOnClickListener(this);
        contentView.findViewById(R.id.popup).setOnClickListener(this);

        String url = ApiClient.server("http://www.app-vendor.example/clients/app-client/api/docs/terms_and_condition.html");
        WebView termsWebView = (WebView) contentView.findViewById(R.id.term_web);
        termsWebView.loadUrl(url);
    }

    /**
     * Builds a new client from the client id, secret and callback string resources and shows its
     * login. On success, user info is fetched asynchronously into handler, which finishes the
     * registration.
     */
    private void loginWithInstagram() {
        instagramClient = new InstagramApi(this, getString(R.string.insta_client_id),
                getString(R.string.insta_client_secret), getString(R.string.insta_callback));
        instagramClient.showLogin();
        instagramClient.setListener(new InstagramApi.InstagramListener() {
            @Override
            public void onSuccess() {
                // The success message appears at once, before the user info has reached handler.
                instagramClient.fetchUserInfo(handler);
                AppUtilities.showMessage(rootFrame, getApplicationContext(), getString(R.string.login_success));
            }

            @Override
            public void onError(String error) {
                AppUtilities.showMessage(rootFrame, getApplicationContext(), getString(R.string.login_cancel));
            }
        });
    }

    /**
     * This method makes the API call for Registration to our server
     * */
    public void registerUser(final View view, final Context context, String name, String emailId,
                  String password, String facebookId, String instagramId, String username, String dob,
                  String gender, String mobile, String accessToken, String imageUrl) {

        // The FCM id from preferences and the platform string "android" are sent with every
        // registration, whatever its source.
        String fcmId = UserPrefs.getInstance(context).getFcmid();
        ApiService apiService = ApiClient.getApiService();
        retrofit2.Call<JsonObject> call;
        int verify;

        // verify is 0 only when facebookId and instagramId are both empty, and 1 otherwise.
        // username plays no part in this choice.
        if (facebookId.isEmpty() && instagramId.isEmpty()) {
            AppUtilities.showMessage(view, context, "Registering your details....");
            verify = 0;
        } else {
            AppUtilities.showMessage(view, context, "Getting your details....");
            verify = 1;
        }

        call = apiService.insertUser(name, emailId, password, facebookId, instagramId, username, dob,
                gender, mobile, accessToken, imageUrl, verify, fcmId, "android");

        AppUtilities.logDebug("Register Function", "Register URL - " + call.request().url().toString());

        // enqueue runs the request in the background and delivers the reply on the main thread, so
        // the view changes below happen on the UI thread.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                // Failures are layered: a non-2xx status, a null body or a missing code field each
                // show the generic response error, while a code other than "0" shows the server's
                // own message.
                if (response.isSuccessful()) {
                    JsonObject jsonObject = response.body();
                    if (jsonObject != null) {
                        if (jsonObject.has("code")) {
                            String statusCode = jsonObject.get("code").getAsString();
                            if (statusCode.equals("0")) {
                                // This branch uses the same rule as verify above: email sign-ups
                                // stay here to verify their address.
                                if (facebookId.isEmpty() && instagramId.isEmpty()) {
                                    // The response must carry an integer id, kept for later resend
                                    // clicks. The panel shows whatever is in the email field now,
                                    // and change_email in onClick reverses this layout swap.
                                    userId = jsonObject.get("id").getAsInt();
                                    verifyEmailText.setText(emailEdit.getText().toString());
                                    registerLayout.setVisibility(View.GONE);
                                    emailVerifyLayout.setVisibility(View.VISIBLE);
                                    titleText.setText(getString(R.string.login));
                                    ChatApi.sendVerificationMail(userId);
                                } else {
                                    AppUtilities.saveProfile(getApplicationContext(), jsonObject);
                                    Intent intent;
                                    // Only when both the saved email and the saved waist are empty
                                    // does the user go to CreateProfile. For example, a saved
                                    // email with an empty waist goes to Home.
                                    if (UserPrefs.getInstance(getApplicationContext()).getEmail().isEmpty() &&
                                            UserPrefs.getInstance(getApplicationContext()).getWaist().isEmpty()) {
                                        intent = new Intent(Register.this, CreateProfile.class);
                                    } else {
                                        intent = new Intent(Register.this, Home.class);
                                    }
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    // finishAffinity closes this activity and those below it in
                                    // the task with the same affinity, so back from the new screen
                                    // does not return to registration.
                                    finishAffinity();
                                }
                            } else {
                                // A code other than "0" is treated as failure, and the response's
                                // message field is shown unchanged.
                                AppUtilities.showMessage(view, context, jsonObject.get("message").getAsString());
                            }
                        } else {
                            AppUtilities.showResponseError(view, context);
                            AppUtilities.logDebug("Register Function", "Unable to find code field in response");
                        }
                    } else {
                        AppUtilities.showResponseError(view, context);
                    }
                } else {
                    AppUtilities.showResponseError(view, context);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                // Network and parse failures get the same generic message as bad responses.
                AppUtilities.showResponseError(view, context);
                t.printStackTrace();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the Facebook CallbackManager so a login started from connect_fb can
        // complete.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        initViews();
    }

    @Override
    public void onBackPressed() {
        // Finishes with the transition-aware call, the same as the toolbar back button.
        supportFinishAfterTransition();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.terms_check:
                termsAccepted = isChecked;
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_back:
                supportFinishAfterTransition();
                break;
            case R.id.connect_fb:
                // A new CallbackManager is made on each Facebook click, and onActivityResult
                // forwards results to it; "Register" is passed through to loginWithFacebook.
                callbackManager = CallbackManager.Factory.create();
                AppUtilities.loginWithFacebook(fbLoginButton, callbackManager, getApplicationContext(),
                        this, rootFrame, "Register");
                break;
            case R.id.connect_insta:
                loginWithInstagram();
                break;
            case R.id.register:
                // Fields are read only at click time, and validateAndRegister works on these
                // copies.
                email = emailEdit.getText().toString();
                name = nameEdit.getText().toString();
                password = passwordEdit.getText().toString();
                confirmPassword = confirmEdit.getText().toString();
                validateAndRegister();
                break;
            case R.id.terms:
                showTermsPopup();
                break;
            case R.id.back:
            // Both ids belong to the terms popup layout, so these cases only fire after
            // showTermsPopup has set termsPopup.
            case R.id.popup:
                termsPopup.dismiss();
                break;
            case R.id.next_button:
                // Opens Login without finishing this screen.
                Intent intent = new Intent(Register.this, Login.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.change_email:
                // Brings back the form with its contents intact, so the email can be edited and
                // submitted again.
                registerLayout.setVisibility(View.VISIBLE);
                emailVerifyLayout.setVisibility(View.GONE);
                titleText.setText(getString(R.string.register));
                break;
            case R.id.resend_email:
                // Resending needs a network connection and reuses userId from the last successful
                // email sign-up.
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    AppUtilities.showMessage(rootFrame, getApplicationContext(), getString(R.string.resend_toast));
                    ChatApi.sendVerificationMail(userId);
                } else {
                    AppUtilities.showInternetError(rootFrame, getApplicationContext());
                }
                break;
        }
    }
}
