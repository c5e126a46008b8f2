// Stand-in for com.facebook.login.widget.LoginButton (Facebook SDK): a plain Button whose click signs in through the
// stand-in LoginManager (the account set with LoginManager.setTestAccount, else cancelled); the registered callback
// hears the outcome on the main thread.
package com.facebook.login.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    private List<String> readPermissions = new ArrayList<>();
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if (getText() == null || getText().length() == 0) {
            setText("Log in with Facebook");
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FacebookCallback<LoginResult> current = callback;
                final List<String> permissions = new ArrayList<>(readPermissions);
                // Without a registered callback a click does nothing here, while the SDK button
                // still starts a login.
                if (current == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        LoginManager.getInstance().logIn(permissions, current);
                    }
                });
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = new ArrayList<>(permissions);
    }

    /**
     * callbackManager is ignored here; in the SDK it passes the login result back through
     * onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
