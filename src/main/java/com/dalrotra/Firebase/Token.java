/*
 * Saves each refreshed Firebase Cloud Messaging registration token into UserPrefs, and sends
 * nothing elsewhere here.
 */
package com.dalrotra.Firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.Utilities.UserPrefs;

public class Token extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        AppUtilities.logDebug("FirebaseToken", "Refreshed token received");
        UserPrefs.getInstance(getApplicationContext()).setFcmid(refreshedToken);
    }
}
