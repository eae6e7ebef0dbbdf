/*
 * Displays a policy page in a WebView, reading the URL from a meta-data entry in the application's
 * manifest when the views are set up. Any exception while reading the entry or loading the page is
 * logged, and the page is left unloaded.
 */
package com.weltavan.lighting.ui.fragment.login;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

import butterknife.BindView;

import com.orhanobut.logger.Logger;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment;

public class PolicyFragment extends BaseFragment {
    @BindView(R.id.policy_content)
    WebView policyView;

    public static PolicyFragment newInstance() {
        return new PolicyFragment();
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initViews() {
        try {
            // The policy URL is read from the application's manifest meta-data
            ApplicationInfo ai = _mActivity.getPackageManager()
                    .getApplicationInfo(_mActivity.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the application declares no meta-data; the resulting exception
            // lands in the catch below.
            Bundle policy = ai.metaData;

            policyView.loadUrl(policy.getString("com.weltavan.c2melight.POLICY_URL"));
        } catch (Exception e) {
            Logger.e(e, "Failed to load policy");
        }
    }

    @Override
    protected void initArguments() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_policy;
    }
}
