// Stand-in for Flipboard BottomSheet's OnSheetDismissedListener (not served by Maven Central): only what this app calls.
package com.flipboard.bottomsheet;

/** Told when a BottomSheetLayout's sheet has been dismissed. */
public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
