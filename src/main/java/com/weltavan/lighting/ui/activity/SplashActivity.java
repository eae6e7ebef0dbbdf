/*
 * Launch screen that, from initLogic (run by BaseActivity.onCreate after the layout is set and
 * views are bound), resets two home flags in AppPreferences and then opens MainActivity when a
 * Parse user is signed in, or LoginActivity otherwise.
 */
package com.weltavan.lighting.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.weltavan.lighting.R;
import com.weltavan.lighting.data.AppPreferences;
import com.weltavan.lighting.ui.base.BaseActivity;
import com.parse.ParseUser;

public class SplashActivity extends BaseActivity {

    private void navigateToMain() {
        startActivity(new Intent(this, MainActivity.class));
        android.support.v4.app.ActivityCompat.finishAffinity(this);
    }

    private void navigateToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        android.support.v4.app.ActivityCompat.finishAffinity(this);
    }

    @Override
    protected String getTag() {
        return SplashActivity.class.getSimpleName();
    }

    @Override
    protected void onAfterInit() {
    }

    @Override
    protected void initLogic() {
        AppPreferences pref = new AppPreferences(getApplicationContext());
        // Both flags are reset on every launch, before the navigation decision, whichever screen
        // follows.
        pref.setShowHome(false);
        pref.setFirstHome(true);

        // ParseUser.getCurrentUser() returns null when no user session is cached, which sends the
        // user to login.
        if (ParseUser.getCurrentUser() != null) {
            navigateToMain();
        } else {
            navigateToLogin();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_splash;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
