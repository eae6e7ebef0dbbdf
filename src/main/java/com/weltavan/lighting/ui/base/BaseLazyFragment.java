/*
 * Abstract fragment base that only declares clickBack, bound optionally as a click target.
 */
package com.weltavan.lighting.ui.base;

import butterknife.OnClick;
import butterknife.Optional;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * Base fragment.
 */

public abstract class BaseLazyFragment extends SupportFragment {
    @OnClick
    @Optional
    public abstract void clickBack();
}
