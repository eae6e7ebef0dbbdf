/*
 * Base activity that fixes the startup order for subclasses: after the layout from getLayoutId is
 * set, views are bound with ButterKnife, then initLogic and onAfterInit run, and finally the
 * activity registers with the shared EventBus, which onDestroy undoes.
 */
package com.weltavan.lighting.ui.base;

import android.content.Context;
import android.os.Bundle;

import butterknife.ButterKnife;

import com.weltavan.lighting.R;
import com.weltavan.lighting.util.EventBus;
import com.weltavan.lighting.util.SettingsStore;

import me.yokeyword.fragmentation.SupportActivity;

public abstract class BaseActivity extends SupportActivity {
    protected abstract String getTag();

    protected abstract void onAfterInit();

    protected abstract void initLogic();

    protected abstract int getLayoutId();

    public BaseActivity() {
        getTag();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every base context is passed through SettingsStore.updateContext before it is attached.
        super.attachBaseContext(SettingsStore.updateContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragmentAnimator(new me.yokeyword.fragmentation.anim.DefaultVerticalAnimator());
        setContentView(getLayoutId());

        com.jaeger.library.StatusBarUtil.setColor(this, getResources().getColor(R.color.transparent80));

        // Binding must follow setContentView, because ButterKnife looks the views up in the
        // content already set.
        bindViews();
        initLogic();

        onAfterInit();

        EventBus.getInstance().register(this);
    }

    private void bindViews() {
        ButterKnife.bind(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
    }


    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
