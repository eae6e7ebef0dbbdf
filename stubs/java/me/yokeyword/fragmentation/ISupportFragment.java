// Stand-in for the Fragmentation library's ISupportFragment (not served by Maven Central): only what this app calls.
package me.yokeyword.fragmentation;

import android.os.Bundle;

/** What a fragment offers to Fragmentation's navigation: results, back handling, visibility. */
public interface ISupportFragment {

    /** Result of a fragment started with startForResult, delivered when that fragment is popped. */
    void onFragmentResult(int requestCode, int resultCode, Bundle data);

    /** Back press, offered to the visible fragment first; true means it was handled. */
    boolean onBackPressedSupport();

    /** The fragment has become the visible one (first shown, resumed, or revealed by a pop). */
    void onSupportVisible();
}
