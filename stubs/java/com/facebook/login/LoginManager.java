// Stand-in for the Facebook SDK's com.facebook.login.LoginManager (facebook-login 4.38): the members
// that ParseFacebookUtils 1.10.4 calls. A login opens the stand-in login page (FacebookActivity)
// for result with FacebookSdk's request code (0xface), as the SDK opens Facebook's; the caller
// forwards onActivityResult to a CallbackManager, which turns the page's result into a LoginResult
// for the registered callback and makes its token the current AccessToken.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

public class LoginManager {

    private static volatile LoginManager instance;

    /** The callback of the last registerCallback, told when the login page cannot be started. */
    private volatile CallbackManagerImpl.Callback pendingCallback;

    LoginManager() {
    }

    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        CallbackManagerImpl.Callback onResult = new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                return LoginManager.this.onActivityResult(resultCode, data, callback);
            }
        };
        pendingCallback = onResult;
        ((CallbackManagerImpl) callbackManager).registerCallback(FacebookSdk.getCallbackRequestCodeOffset(), onResult);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        startLogin(fragment, null, permissions);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        startLogin(null, activity, permissions);
    }

    /**
     * The SDK checks that publish logins get only publish permissions and read logins get none,
     * and throws otherwise; here both kinds go to startLogin unchecked.
     */
    public void logInWithPublishPermissions(Fragment fragment, Collection<String> permissions) {
        startLogin(fragment, null, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        startLogin(null, activity, permissions);
    }

    public void logOut() {
        // The SDK's logOut also clears the current Profile; this stub only clears the current
        // AccessToken.
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Opens the login page from the fragment or activity. Callers may be on any thread (the app's
     * SignInTask calls from its background thread): the start itself runs on the main thread.
     */
    private void startLogin(final Fragment fragment, final Activity activity, Collection<String> permissions) {
        Context context = fragment != null ? fragment.getActivity() : activity;
        if (context == null) {
            throw new FacebookException("Cannot log in: the fragment is not attached to an activity.");
        }
        final Intent intent = new Intent(context, FacebookActivity.class);
        intent.putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS,
                new ArrayList<>(permissions == null ? Collections.<String>emptyList() : permissions));
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            throw new FacebookException("Log in attempt failed: FacebookActivity could not be started."
                    + " Please make sure you added FacebookActivity to the AndroidManifest.");
        }
        final int requestCode = FacebookSdk.getCallbackRequestCodeOffset();
        final CallbackManagerImpl.Callback callback = pendingCallback;
        Runnable start = new Runnable() {
            @Override
            public void run() {
                try {
                    if (fragment != null) {
                        fragment.startActivityForResult(intent, requestCode);
                    } else {
                        activity.startActivityForResult(intent, requestCode);
                    }
                } catch (RuntimeException e) {
                    if (callback != null) {
                        callback.onActivityResult(Activity.RESULT_OK,
                                new Intent().putExtra(FacebookActivity.RESULT_ERROR, "Log in attempt failed: " + e));
                    }
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start.run();
        } else {
            new Handler(Looper.getMainLooper()).post(start);
        }
    }

    /** The login page's result: RESULT_CANCELED cancels, a token succeeds, anything else fails. */
    boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            if (callback != null) {
                callback.onCancel();
            }
            return true;
        }
        String token = data == null ? null : data.getStringExtra(FacebookActivity.RESULT_ACCESS_TOKEN);
        FacebookException error = null;
        LoginResult result = null;
        if (resultCode != Activity.RESULT_OK || token == null) {
            String message = data == null ? null : data.getStringExtra(FacebookActivity.RESULT_ERROR);
            error = new FacebookException(message != null ? message : "Login failed: result code " + resultCode);
        } else {
            try {
                ArrayList<String> granted = data.getStringArrayListExtra(FacebookActivity.RESULT_PERMISSIONS);
                long expires = data.getLongExtra(FacebookActivity.RESULT_EXPIRES, -1);
                AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(),
                        data.getStringExtra(FacebookActivity.RESULT_USER_ID), granted, null,
                        AccessTokenSource.WEB_VIEW, expires < 0 ? null : new Date(expires), new Date());
                AccessToken.setCurrentAccessToken(accessToken);
                // The denied set is always empty here; the SDK fills it with the asked-for
                // permissions that were not granted.
                result = new LoginResult(accessToken,
                        granted == null ? new HashSet<String>() : new HashSet<>(granted), new HashSet<String>());
            } catch (RuntimeException e) {
                error = new FacebookException("Login failed: " + e.getMessage(), e);
            }
        }
        if (callback != null) {
            if (error != null) {
                callback.onError(error);
            } else {
                callback.onSuccess(result);
            }
        }
        return true;
    }
}
