// Stand-in for the Fragmentation library's anim.DefaultHorizontalAnimator (not served by Maven Central): only what this app calls.
package me.yokeyword.fragmentation.anim;

/** Horizontal start/pop animator. This stand-in ships no anim resources, so it animates nothing. */
public class DefaultHorizontalAnimator extends FragmentAnimator {
    public DefaultHorizontalAnimator() {
        super(0, 0, 0, 0);
    }
}
