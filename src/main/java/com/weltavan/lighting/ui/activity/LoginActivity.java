/*
 * Hosts the login screen by filling the BaseActivity hooks for the tag, the layout and setup.
 * During setup it sets the show-home and first-home preferences to true and loads LoginFragment
 * into the login root container. onCreate also paints the window background white.
 */
package com.weltavan.lighting.ui.activity;

import android.os.Bundle;

import com.weltavan.lighting.R;
import com.weltavan.lighting.data.AppPreferences;
import com.weltavan.lighting.ui.base.BaseActivity;
import com.weltavan.lighting.ui.fragment.login.LoginFragment;

public class LoginActivity extends BaseActivity {

    @Override
    protected String getTag() {
        return LoginActivity.class.getSimpleName();
    }

    @Override
    protected void onAfterInit() {

    }

    /**
     * Method used to init data/init/setup logic
     */
    @Override
    protected void initLogic() {
        // Setup Application Preferences
        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
        // Both flags are stored as true each time this setup runs.
        appPreferences.setShowHome(true);
        appPreferences.setFirstHome(true);

        // Attach Login Fragment
        loadRootFragment(R.id.rootFragment_Login, LoginFragment.newInstance());
    }

    /**
     * @return Layout resource id
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after the base onCreate, so the white background replaces whatever the base class
        // or theme applied.
        getWindow().setBackgroundDrawableResource(R.color.white);
    }
}
