// Stand-in for com.facebook.CallbackManager (Facebook SDK). The stand-in login answers without another activity,
// so no activity result is ever the SDK's: onActivityResult always returns false.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
