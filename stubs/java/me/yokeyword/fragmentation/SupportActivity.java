// Stand-in for the Fragmentation library's SupportActivity (not served by Maven Central): only what this app calls.
package me.yokeyword.fragmentation;

import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

/**
 * An AppCompatActivity hosting SupportFragments in one root container of its support
 * FragmentManager. Back presses go to the visible fragment first, then pop the back stack, then
 * finish the activity.
 */
public class SupportActivity extends AppCompatActivity {

    private int rootContainerId;
    private FragmentAnimator fragmentAnimator;

    /**
     * Puts {@code toFragment} into {@code containerId} as the root (not on the back stack). Does
     * nothing if the container already holds a fragment, as after a state restore.
     */
    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        rootContainerId = containerId;
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(containerId) != null) {
            return;
        }
        Fragment root = (Fragment) toFragment;
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(containerId, root, root.getClass().getName());
        SupportFragment.commitNow(fm, ft);
    }

    /**
     * Replaces whatever the root container holds with {@code toFragment}, optionally recording a
     * back stack entry that brings the old content back.
     */
    public void replaceFragment(ISupportFragment toFragment, boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment to = (Fragment) toFragment;
        String tag = to.getClass().getName();
        FragmentTransaction ft = fm.beginTransaction();
        SupportFragment.applyAnimator(ft, fragmentAnimator);
        ft.replace(rootContainerId, to, tag);
        if (addToBackStack) {
            ft.addToBackStack(tag);
        }
        SupportFragment.commitNow(fm, ft);
    }

    /** Default animator for the fragments' start/pop transactions. */
    public void setFragmentAnimator(FragmentAnimator fragmentAnimator) {
        this.fragmentAnimator = fragmentAnimator;
    }

    FragmentAnimator getFragmentAnimatorInternal() {
        return fragmentAnimator;
    }

    @Override
    public void onBackPressed() {
        Fragment top = SupportFragment.topFragment(getSupportFragmentManager());
        if (top != null && SupportFragment.dispatchBackPressed(top)) {
            return;
        }
        onBackPressedSupport();
    }

    /** Called when no fragment handled the back press: pops the back stack, or finishes. */
    public void onBackPressedSupport() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            SupportFragment.popTop(fm);
        } else {
            ActivityCompat.finishAfterTransition(this);
        }
    }
}
