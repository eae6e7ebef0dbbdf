// Stand-in for the Facebook SDK's com.facebook.CallbackManager (facebook-core 4.38): an Activity or
// Fragment forwards onActivityResult to it; the login result reaches the LoginManager's callback.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    /** @return whether the result was for a Facebook request and was handled */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
