/*
 * Flipboard BottomSheetLayout whose dismissSheet() calls go to super.expandSheet() instead of super.dismissSheet() until
 * setCanDismiss(true) is called; canDismiss starts out false.
 */
package com.weltavan.lighting.ui.common;

import android.content.Context;
import android.util.AttributeSet;

import com.flipboard.bottomsheet.BottomSheetLayout;

public class LockedBottomSheetLayout extends BottomSheetLayout {
    private boolean canDismiss;

    public LockedBottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }
    @Override
    public void dismissSheet() {
        if(canDismiss) {
            super.dismissSheet();
        }else{
            super.expandSheet();
        }
    }

    public void setCanDismiss(boolean canDismiss){
        this.canDismiss=canDismiss;
    }
}
