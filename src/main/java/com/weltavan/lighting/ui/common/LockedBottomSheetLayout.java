/*
 * Flipboard BottomSheetLayout whose q() calls go to super.s() instead of super.q() until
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
    public void q() {
        if(canDismiss) {
            super.q();
        }else{
            super.s();
        }
    }

    public void setCanDismiss(boolean canDismiss){
        this.canDismiss=canDismiss;
    }
}
