/*
 * Sends a password-reset request for an email address. The submit button checks for a non-empty
 * address, then a valid format, then network access, and only then calls requestPasswordReset.
 * That method enqueues an asynchronous Retrofit call. Its callback re-enables the email field and
 * shows either the server's message or a generic error, and it closes the screen two seconds after
 * a success message.
 */
package com.dalrotra.Activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.adevole.customresources.CustomButton;
import com.adevole.customresources.CustomEditText;
import com.adevole.customresources.CustomTextView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dalrotra.R;
import com.dalrotra.api.ApiClient;
import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.Utilities.NetworkUtils;

public class ForgotPasswordEmail extends AppCompatActivity {

    LinearLayout frameLayout;
    private CustomEditText emailEdit;
    private CustomButton submitButton;

    /**
     * The response body is a JSON array and only its first object is read. "error" is checked
     * before "success", and an object with neither key shows nothing. A non-2xx response and a
     * transport failure both show the generic response error.
     */
    public void requestPasswordReset(String email) {

        // The request goes through the app's one Retrofit client and its base URL.
        Call<JsonArray> forgetPasswordCall = ApiClient.getApiService()
                .forgotPassword(email);

        Log.d("Forgot URL - ", forgetPasswordCall.request().url().toString());

        forgetPasswordCall.enqueue(new Callback<JsonArray>() {

            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                // Re-enabled on every outcome, successful or not.
                emailEdit.setEnabled(true);
                if (response.isSuccessful()) {
                    JsonObject json = response.body().get(0).getAsJsonObject();
                    if (json.has("error")) {
                        AppUtilities.showMessage(frameLayout, getApplicationContext(), json.get("error")
                                .getAsString());
                    } else if (json.has("success")) {
                        AppUtilities.showMessage(frameLayout, getApplicationContext(), json.get("success")
                                .getAsString());

                        // The delay leaves the success message visible before the activity closes.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 2000);
                    }
                } else
                    AppUtilities.showResponseError(frameLayout, getApplicationContext());
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                emailEdit.setEnabled(true);
                AppUtilities.showResponseError(frameLayout, getApplicationContext());
            }
        });
    }

    /**
     * The toolbar back arrow behaves like the system back button.
     */
    public void initViews() {
        CustomTextView toolbarTitle = (CustomTextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.forgot_password));

        emailEdit = (CustomEditText) findViewById(R.id.et_email);
        submitButton = (CustomButton) findViewById(R.id.bt_submit);

        frameLayout = (LinearLayout) findViewById(R.id.frame);

        ImageView toolbar_back = (ImageView) findViewById(R.id.toolbar_back);
        toolbar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order decides which message appears: an empty field reports a missing email
                // before format or network are checked.
                if (!emailEdit.getText().toString().isEmpty()) {
                    if (AppUtilities.isValidEmail(emailEdit.getText().toString())) {
                        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                            requestPasswordReset(emailEdit.getText().toString());
                        } else
                            AppUtilities.showInternetError(frameLayout,
                                    getApplicationContext());
                    } else
                        AppUtilities.showMessage(frameLayout,
                                getApplicationContext(), getString(R.string.enter_valid_email_id));
                } else
                    AppUtilities.showMessage(frameLayout,
                            getApplicationContext(), getString(R.string.enter_email_id));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password_email);
        initViews();
    }
}
