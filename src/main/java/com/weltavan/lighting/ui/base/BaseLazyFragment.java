/*
 * Abstract fragment base that only declares clickBack, bound optionally as a click target.
 */
package com.weltavan.lighting.ui.base;

import butterknife.OnClick;
import butterknife.Optional;

import g.a.a.j_2;

/**
 * Base fragment.
 */

public abstract class BaseLazyFragment extends j_2 {
    @OnClick
    @Optional
    public abstract void clickBack();
}
