package com.weltavan.lighting.ui.fragment.profile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.TextView;

import butterknife.BindView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment;

import java.util.Calendar;

public class AboutFragment extends BaseFragment {

    @BindView(R.id.title_txt)
    TextView titleView;

    @BindView(R.id.version)
    TextView versionView;

    @BindView(R.id.copy_right)
    TextView copyrightView;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    protected void loadData() { }

    @Override
    protected void initViews() {
        Context context = getContext();
        // The version shown is read from the installed package.
        String versionName = "1.4.2";
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // The same year goes into both strings, converted to text with + "".
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        titleView.setText(R.string.profile_about);
        // The format arguments are the app name, the version name and the year, in that order.
        versionView.setText(context.getString(R.string.version,
                context.getString(R.string.app_name), versionName, currentYear + ""));
        copyrightView.setText(context.getString(R.string.copyright, currentYear + ""));
    }

    @Override
    protected void initArguments() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_about;
    }
}
