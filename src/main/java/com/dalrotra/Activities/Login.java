/*
 * Checks the two fields locally, then sends them with the stored FCM id and the platform "android"
 * to the login endpoint as an asynchronous Retrofit call. In the JSON reply, "code" decides the
 * outcome: "0" saves the profile, and the saved prefs then choose the next screen; any other code
 * shows the server's "message". A failed call, an HTTP error, an empty body or a missing "code"
 * all show the same generic response error. Every message is shown against frameLayout.
 */
package com.dalrotra.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.adevole.customresources.CustomEditText;
import com.adevole.customresources.CustomTextView;
import com.google.gson.JsonObject;
import com.dalrotra.R;
import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.Utilities.NetworkUtils;
import com.dalrotra.Utilities.UserPrefs;
import com.dalrotra.api.ApiClient;

/**
 * E-mail and password login. A successful login saves the profile and opens Home, or
 * CreateProfile while the profile lacks e-mail or waist. "Forgot password" opens
 * ForgotPasswordEmail.
 */
public class Login extends AppCompatActivity implements View.OnClickListener {

    /**
     * The view that every validation, network and server message is shown against.
     */
    private FrameLayout frameLayout;
    private CustomEditText emailEdit, passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
    }

    private void initViews() {
        CustomTextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.login));
        findViewById(R.id.toolbar_back).setOnClickListener(this);
        frameLayout = findViewById(R.id.frame);
        emailEdit = findViewById(R.id.email);
        passwordEdit = findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(this);
        findViewById(R.id.forgot_password).setOnClickListener(this);
    }

    private void validateAndLogin() {
        // Text is used as typed, without trimming, and the password is checked only for being
        // non-empty.
        String email = emailEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        // Only the first failing check is shown, and no request is sent.
        if (email.isEmpty()) {
            AppUtilities.showMessage(frameLayout, getApplicationContext(), getString(R.string.enter_email_id));
        } else if (!AppUtilities.isValidEmail(email)) {
            AppUtilities.showMessage(frameLayout, getApplicationContext(), getString(R.string.enter_valid_email_id));
        } else if (password.isEmpty()) {
            AppUtilities.showMessage(frameLayout, getApplicationContext(), getString(R.string.enter_password));
        } else if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            AppUtilities.showInternetError(frameLayout, getApplicationContext());
        } else {
            loginUser(email, password);
        }
    }

    private void loginUser(String email, String password) {
        // The FCM id kept in UserPrefs goes along with the credentials.
        String fcmId = UserPrefs.getInstance(getApplicationContext()).getFcmid();
        Call<JsonObject> call = ApiClient.getApiService().loginUser(email, password, fcmId, "android");
        // call.request() builds the request for logging without sending it; enqueue below sends
        // it.
        AppUtilities.logDebug("Login Function", "Login URL - " + call.request().url().toString());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonObject = response.body();
                // All three conditions must hold before "code" is read; anything else falls to the
                // generic error branch.
                if (response.isSuccessful() && jsonObject != null && jsonObject.has("code")) {
                    if (jsonObject.get("code").getAsString().equals("0")) {
                        // Saving must come first, because the next check reads the e-mail and
                        // waist just saved to UserPrefs.
                        AppUtilities.saveProfile(getApplicationContext(), jsonObject);
                        Intent intent;
                        // The same rule as Splash: Home needs both e-mail and waist saved.
                        if (!UserPrefs.getInstance(getApplicationContext()).getEmail().isEmpty() &&
                                !UserPrefs.getInstance(getApplicationContext()).getWaist().isEmpty()) {
                            intent = new Intent(Login.this, Home.class);
                        } else {
                            intent = new Intent(Login.this, CreateProfile.class);
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        // Back cannot return to the sign-in screens.
                        finishAffinity();
                    } else {
                        // Any code other than "0" is shown with the server's own "message" text.
                        AppUtilities.showErrorMessage(frameLayout, getApplicationContext(), jsonObject.get("message").getAsString());
                    }
                } else {
                    AppUtilities.showResponseError(frameLayout, getApplicationContext());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure gives the same generic error as a bad response.
                AppUtilities.showResponseError(frameLayout, getApplicationContext());
                t.printStackTrace();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                // Back only closes this screen.
                finish();
                break;
            case R.id.login:
                validateAndLogin();
                break;
            case R.id.forgot_password:
                startActivity(new Intent(Login.this, ForgotPasswordEmail.class));
                break;
        }
    }
}
