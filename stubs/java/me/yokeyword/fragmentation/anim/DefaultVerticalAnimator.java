// Stand-in for the Fragmentation library's anim.DefaultVerticalAnimator (not served by Maven Central): only what this app calls.
package me.yokeyword.fragmentation.anim;

/** Vertical start/pop animator. This stand-in ships no anim resources, so it animates nothing. */
public class DefaultVerticalAnimator extends FragmentAnimator {
    public DefaultVerticalAnimator() {
        super(0, 0, 0, 0);
    }
}
