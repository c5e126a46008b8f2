/*
 * Lets a user set a new password from a reset link that opened this activity, sending the new
 * password together with the username and app key taken from the link. bindViews reads the
 * intent's URI once at start-up. submitPasswordChange runs from the submit button: it checks the
 * network, then that both fields are filled and match, registers a result callback and sends the
 * request. On success a message shows and the activity closes after two seconds; each failure
 * shows a message in the same frame.
 */
package com.dalrotra.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.adevole.customresources.CustomButton;
import com.adevole.customresources.CustomEditText;
import com.adevole.customresources.CustomTextView;
import com.dalrotra.R;
import com.dalrotra.Utilities.NetworkUtils;
import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.api.ChatApi;

public class ChangePassword extends AppCompatActivity {

    private String userName;
    private String appKey;
    private CustomEditText newPasswordInput;
    private CustomEditText confirmPasswordInput;
    private LinearLayout messageFrame;

    /**
     * Returns the text between the first "&username=" and any later one, e.g.
     * "...appkey=abc&username=sam" gives "sam"; without the marker it returns an empty string.
     */
    private String extractUserName(String urlString) {
        String[] parts = urlString.split("&username=");
        return parts.length > 1 ? parts[1] : "";
    }

    private String extractAppKey(String urlString) {
        // A regular expression: "[?]" matches a literal question mark, while the unescaped dots
        // match any character.
        String resetUrlPattern = "http://www.vendor.example/clients/app/api/resetpassword.php[?]appkey=";
        // Strips the reset URL prefix, so the text before "&username=" is the key, e.g. "abc". A
        // link without that prefix returns everything up to the marker.
        String url = urlString.replaceAll(resetUrlPattern, "");
        String[] parts = url.split("&username=");
        return parts[0];
    }

    public void bindViews() {
        ((CustomTextView) findViewById(R.id.toolbar_title)).setText(getString(R.string.change_password));
        newPasswordInput = (CustomEditText) findViewById(R.id.newPassword);
        confirmPasswordInput = (CustomEditText) findViewById(R.id.newPasswordAgain);
        messageFrame = (LinearLayout) findViewById(R.id.frame);
        CustomButton submitButton = (CustomButton) findViewById(R.id.submit);

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        // Without URI data, userName and appKey stay null and are sent as such.
        if(data != null) {
            Log.d("appLinkAction - ", action);
            appKey = extractAppKey(data.toString());
            userName = extractUserName(data.toString());
            Log.d("UserName - ", userName);
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPasswordChange();
            }
        });
    }

    public void submitPasswordChange(){
        String newPassword = newPasswordInput.getText().toString();
        String confirmNewPassword = confirmPasswordInput.getText().toString();

        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            if (newPassword.isEmpty() || confirmNewPassword.isEmpty()) {
                AppUtilities.showMessage(messageFrame, getApplicationContext(), getString(R.string.enter_details));
                return;
            }
            if (!newPassword.equals(confirmNewPassword)) {
                AppUtilities.showMessage(messageFrame, getApplicationContext(), getString(R.string.didnotMatch));
                return;
            }

            ChatApi chatApi = new ChatApi();
            // The callback is registered before the request is sent, so the result is handled when
            // it arrives.
            chatApi.setPasswordListener(new ChatApi.PasswordCallback() {
                @Override
                public void onPasswordResult(boolean result) {
                    if(result){
                        AppUtilities.showMessage(messageFrame, getApplicationContext(), getString(R.string.password_changed_successfully));
                        // The 2000 ms delay keeps the success message visible before the activity
                        // closes.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 2000);
                    }else{
                        AppUtilities.showMessage(messageFrame, getApplicationContext(), getString(R.string.unable_to_change_password));
                    }
                }
            });

            // Checks the network again just before sending; the earlier check covers only the
            // validation steps.
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                ChatApi.changePassword(messageFrame, getApplicationContext(), userName,newPassword,appKey);
            } else {
                AppUtilities.showInternetError(messageFrame, getApplicationContext());
            }

        } else {
            AppUtilities.showInternetError(messageFrame, getApplicationContext());
        }


    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        bindViews();
    }
}
