// Stand-in for the Fragmentation library's SupportFragment (not served by Maven Central): only what this app calls.
package me.yokeyword.fragmentation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

/**
 * A support Fragment that navigates inside its own FragmentManager: start() adds the new fragment
 * into the same container on top of this one, hides this one and records a back stack entry;
 * pop() pops that entry, which shows the fragment below again. Transactions run synchronously.
 */
public class SupportFragment extends Fragment implements ISupportFragment {

    /** The hosting activity, set in onAttach. */
    protected FragmentActivity _mActivity;

    private FragmentAnimator fragmentAnimator;

    // Set on a fragment started with startForResult: who asked, and what to hand back on pop.
    private ISupportFragment resultTarget;
    private int resultRequestCode;
    private int resultCode = Activity.RESULT_CANCELED;
    private Bundle resultData;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            _mActivity = (FragmentActivity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isSupportVisible()) {
            onSupportVisible();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && isResumed() && isSupportVisible()) {
            onSupportVisible();
        }
    }

    @Override
    public void onSupportVisible() {
    }

    @Override
    public boolean onBackPressedSupport() {
        return false;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
    }

    /** Overrides the activity's animator for the transactions this fragment starts. */
    public void setFragmentAnimator(FragmentAnimator fragmentAnimator) {
        this.fragmentAnimator = fragmentAnimator;
    }

    /** Shows {@code toFragment} on top of this one, in the same container; pop() returns here. */
    public void start(ISupportFragment toFragment) {
        startInternal(toFragment);
    }

    /**
     * Like start(); when {@code toFragment} is popped, this fragment's onFragmentResult gets
     * {@code requestCode} with what it passed to setFragmentResult (RESULT_CANCELED and null if
     * it passed nothing).
     */
    public void startForResult(ISupportFragment toFragment, int requestCode) {
        if (toFragment instanceof SupportFragment) {
            SupportFragment started = (SupportFragment) toFragment;
            started.resultTarget = this;
            started.resultRequestCode = requestCode;
            started.resultCode = Activity.RESULT_CANCELED;
            started.resultData = null;
        }
        startInternal(toFragment);
    }

    /** Sets what the fragment that started this one for a result receives when this one pops. */
    public void setFragmentResult(int resultCode, Bundle bundle) {
        this.resultCode = resultCode;
        this.resultData = bundle;
    }

    /** Pops the top back stack entry of this fragment's FragmentManager. */
    public void pop() {
        popTop(getFragmentManager());
    }

    /** The last added fragment of exactly this class in this fragment's FragmentManager, or null. */
    @SuppressWarnings("unchecked")
    public <T extends ISupportFragment> T findFragment(Class<T> fragmentClass) {
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return null;
        }
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f != null && f.getClass() == fragmentClass) {
                return (T) f;
            }
        }
        return null;
    }

    private void startInternal(ISupportFragment toFragment) {
        FragmentManager fm = getFragmentManager();
        Fragment to = (Fragment) toFragment;
        String tag = to.getClass().getName();
        FragmentTransaction ft = fm.beginTransaction();
        applyAnimator(ft, fragmentAnimator != null ? fragmentAnimator : activityAnimator(_mActivity));
        ft.add(getId(), to, tag);
        ft.hide(this);
        ft.addToBackStack(tag);
        commitNow(fm, ft);
    }

    private boolean isSupportVisible() {
        for (Fragment f = this; f != null; f = f.getParentFragment()) {
            if (f.isHidden() || !f.getUserVisibleHint()) {
                return false;
            }
        }
        return true;
    }

    private void deliverResult() {
        ISupportFragment target = resultTarget;
        resultTarget = null;
        if (target == null || (target instanceof Fragment && !((Fragment) target).isAdded())) {
            return;
        }
        target.onFragmentResult(resultRequestCode, resultCode, resultData);
    }

    // ---- shared with SupportActivity ----

    static FragmentAnimator activityAnimator(Activity activity) {
        return activity instanceof SupportActivity
                ? ((SupportActivity) activity).getFragmentAnimatorInternal() : null;
    }

    static void applyAnimator(FragmentTransaction ft, FragmentAnimator animator) {
        if (animator != null && (animator.getEnter() != 0 || animator.getExit() != 0
                || animator.getPopEnter() != 0 || animator.getPopExit() != 0)) {
            ft.setCustomAnimations(animator.getEnter(), animator.getExit(),
                    animator.getPopEnter(), animator.getPopExit());
        }
    }

    /** Commits and runs the transaction now; inside a running transaction it runs right after. */
    static void commitNow(FragmentManager fm, FragmentTransaction ft) {
        ft.commitAllowingStateLoss();
        try {
            fm.executePendingTransactions();
        } catch (IllegalStateException alreadyExecuting) {
            // The manager is mid-transaction (e.g. called from a lifecycle callback); the commit
            // stays queued and runs when it finishes.
        }
    }

    /** The last added, visible ISupportFragment of {@code fm}, or null. */
    static Fragment topFragment(FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f instanceof ISupportFragment && f.isAdded() && !f.isHidden()
                    && f.getUserVisibleHint()) {
                return f;
            }
        }
        return null;
    }

    /** Pops the top entry of {@code fm}, then hands the popped fragment's result to its caller. */
    static void popTop(FragmentManager fm) {
        Fragment top = topFragment(fm);
        fm.popBackStackImmediate();
        if (top instanceof SupportFragment && !top.isAdded()) {
            ((SupportFragment) top).deliverResult();
        }
    }

    /** Offers a back press to the visible child fragments of {@code f} first, then to {@code f}. */
    static boolean dispatchBackPressed(Fragment f) {
        if (f.isAdded()) {
            Fragment child = topFragment(f.getChildFragmentManager());
            if (child != null && dispatchBackPressed(child)) {
                return true;
            }
        }
        return ((ISupportFragment) f).onBackPressedSupport();
    }
}
