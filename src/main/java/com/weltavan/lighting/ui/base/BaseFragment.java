/*
 * Common base for the app's screens: it inflates the subclass layout once and reuses that view,
 * binds views with ButterKnife after the view is created, then calls the subclass hooks
 * initArguments (from onCreate), initViews and loadData (from onViewCreated) in that order. It shares navigation
 * state with MainActivity through the static activeInstance and tabSwitchCount, choosing what to
 * report by matching the runtime simple class name. Back navigation has two entry points, the
 * physical back key through onBackPressedSupport() and the img_back button through clickBack, and both end in
 * handleBack unless this is a root fragment.
 */
package com.weltavan.lighting.ui.base;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;
import butterknife.Unbinder;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.lighting.ui.common.DateFragment;
import com.weltavan.lighting.ui.common.DateTimeFragment;
import com.weltavan.lighting.ui.common.TimeFragment;
import com.weltavan.lighting.ui.fragment.device.DevicesFragment;
import com.weltavan.lighting.ui.fragment.group.GroupsFragment;
import com.weltavan.lighting.ui.fragment.home.HomeFragment;
import com.weltavan.lighting.ui.fragment.login.LoginFragment;
import com.weltavan.lighting.ui.fragment.profile.ProfileFragment;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * Base fragment
 */

public abstract class BaseFragment extends SupportFragment {
    private View rootView;
    /**
     * Set to true in onSupportVisible() for HomeFragment and LoginFragment; root fragments treat back as an exit
     * request instead of navigation.
     */
    public boolean isRootFragment = false;
    private Unbinder unbinder;
    private Context hostContext;
    /**
     * Time in milliseconds of the last back press on a root fragment; 0 means none yet, so the
     * first press always shows the exit hint.
     */
    private long lastBackPressTime = 0;

    /**
     * Compares only the simple name, ignoring case, so a subclass with its own simple name does
     * not match its parent's name.
     */
    private boolean isCurrentClassNamed(String className) {
        return (getClass().getSimpleName().equalsIgnoreCase(className));
    }

    @Override
    public void onSupportVisible() {
        // On every call the three tab fragments report showTabBar and every other fragment reports
        // hideTabBar; nothing is reported while activeInstance is null.
        super.onSupportVisible();
        if (MainActivity.activeInstance != null) {
            if (isCurrentClassNamed(DevicesFragment.class.getSimpleName())
                    || isCurrentClassNamed(GroupsFragment.class.getSimpleName())
                    || isCurrentClassNamed(ProfileFragment.class.getSimpleName())) {
                MainActivity.activeInstance.showTabBar();
            } else {
                MainActivity.activeInstance.hideTabBar();
            }
        }
        // This method only ever sets isRootFragment to true; it never resets it.
        if (isCurrentClassNamed(HomeFragment.class.getSimpleName()) || isCurrentClassNamed(LoginFragment.class.getSimpleName())) {
            isRootFragment = true;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragmentAnimator(new me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator());
        setRetainInstance(true);
        // Subclass hook for reading arguments; it runs before any view exists, so it must not
        // touch bound views.
        initArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView until onDestroyView clears it, so a new view is
        // inflated for each view lifecycle; the background is still reset to white each time.
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), container, false);
        }
        rootView.setBackgroundColor(getResources().getColor(R.color.white));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Binding targets rootView, so the matching _ViewBinding class sets the @BindView
            // fields before initViews reads them; an exception in binding, initViews or loadData
            // is printed and swallowed, and the steps after the failing one are skipped.
            unbinder = ButterKnife.bind(this, rootView);
            hostContext = getContext();
            initViews();
            loadData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start(me.yokeyword.fragmentation.ISupportFragment target) {
        super.start(target);
        // Every call through this fragment resets the shared counter to 0.
        MainActivity.tabSwitchCount = 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unbinder stays null if binding in onViewCreated threw or never ran; the binding classes throw if
        // unbind is called twice.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        rootView = null;
    }

    @Override
    public boolean onBackPressedSupport() {
        // Double press to exit: with presses at 10000 ms and 11500 ms the gap of 1500 is under
        // 2000 and the process is ended; at 12500 ms the gap is 2500, so the hint shows again and
        // the timer restarts. The method returns true in every case.
        if (isRootFragment) {
            if (System.currentTimeMillis() - lastBackPressTime < 2000) {
                _mActivity.finish();
                Process.killProcess(Process.myPid());
                System.exit(1);
            } else {
                lastBackPressTime = System.currentTimeMillis();
                BaseTransientBottomBar snackBar = Snackbar.make(
                        getRootView(), R.string.msg_exit,
                        Snackbar.LENGTH_LONG);
                View sbView = snackBar.getView();

                // R.id.snackbar_text is the design library's id for the Snackbar message TextView,
                // here coloured white.
                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackBar.show();
            }
        } else {
            // Non-root fragments treat the key as a physical back press.
            handleBack(true);
        }
        return true;
    }


    protected abstract int getLayoutId();

    protected abstract void initArguments();

    protected abstract void initViews();

    protected abstract void loadData();

    /**
     * Returns null until onCreateView has inflated the layout, and again after onDestroyView.
     */
    protected View getRootView() {
        return rootView;
    }

    /**
     * Set in onViewCreated from getContext(); null until the view has been created.
     */
    protected Context getHostContext() {
        return hostContext;
    }

    @Optional
    @OnClick
    public void clickBack() {
        // With exactly one back stack entry in DevicesFragment, the button only reports -1 to
        // activeInstance and leaves the stack untouched; every other case goes through handleBack
        // as a button press.
        if (getFragmentManager().getBackStackEntryCount() == 1 && isCurrentClassNamed(DevicesFragment.class.getSimpleName())) {
            if (MainActivity.activeInstance != null) {
                MainActivity.activeInstance.onStateChanged(-1);
            }
        } else {
            handleBack(false);
        }

    }

    /**
     * Handle select back event
     *
     * @param isPhysical <p>Source click back is button or physically</p>
     */
    private void handleBack(boolean isPhysical) {
        // Button path: a non-empty stack in a tab fragment reports -1 and empties the stack,
        // otherwise pop() is called; an empty stack reports -1 only when fragment is null. Physical
        // path: a DateFragment or TimeFragment under a current DateTimeFragment hands back to that
        // DateTimeFragment's clickBack, and the rest follows the tab and stack rules below.
        FragmentManager fm = getFragmentManager();
        // Result of findFragment for HomeFragment.class; only whether it is null is used, in the empty-stack
        // branches.
        SupportFragment fragment = findFragment(HomeFragment.class);
        Fragment currentFragment = getParentFragment();
        if (!isPhysical) {
            //Only perform when click manually
            if (fm.getBackStackEntryCount() > 0) {
                if (isCurrentClassNamed(DevicesFragment.class.getSimpleName()) || isCurrentClassNamed(GroupsFragment.class.getSimpleName()) || isCurrentClassNamed(ProfileFragment.class.getSimpleName())) {
                    if (MainActivity.activeInstance != null) {
                        MainActivity.activeInstance.onStateChanged(-1);
                    }

                    // popBackStackImmediate pops synchronously, so the count drops on each pass
                    // and the loop ends at zero; with three entries it runs three times.
                    while (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStackImmediate();
                    }


                } else {
                    pop();


                }
            } else if (fragment == null) {
                if (MainActivity.activeInstance != null) {
                    MainActivity.activeInstance.onStateChanged(-1);
                }
            }
        } else {
            //Select back item physically
            if ((isCurrentClassNamed(DateFragment.class.getSimpleName()) || isCurrentClassNamed(TimeFragment.class.getSimpleName())) && currentFragment instanceof DateTimeFragment) {
                ((DateTimeFragment) currentFragment).clickBack();
            } else {
                // Unlike the button path, this branch does not require a non-empty stack, so a tab
                // fragment always reports -1 on a physical back press.
                if (isCurrentClassNamed(DevicesFragment.class.getSimpleName()) || isCurrentClassNamed(GroupsFragment.class.getSimpleName()) || isCurrentClassNamed(ProfileFragment.class.getSimpleName())) {
                    if (MainActivity.activeInstance != null) {
                        MainActivity.activeInstance.onStateChanged(-1);
                    }

                    while (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStackImmediate();
                    }


                } else {
                    if (fm.getBackStackEntryCount() > 0) {
                        pop();


                    } else if (fragment == null) {
                        if (MainActivity.activeInstance != null) {
                            MainActivity.activeInstance.onStateChanged(-1);
                        }
                    }
                }
            }
        }

    }

    @Override
    public String toString() {
        // Returns the runtime simple class name, the same name the matching above relies on.
        return this.getClass().getSimpleName();
    }
}
