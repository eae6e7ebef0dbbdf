package com.weltavan.lighting.callback;

import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

// Tints the tab indicator by position and keeps the pager on the chosen tab
public class TabSyncFactory {

    /**
     * Only selection, handled in c, does any work, and the other two tab events are ignored.
     */
    public TabLayout.c_2 createTabListener(final TabLayout tabLayout, final ViewPager viewPager) {
        return new TabLayout.c_2() {

            @Override
            public void a(TabLayout.f_2 tab) {
            }

            @Override
            public void b(TabLayout.f_2 tab) {
            }

            @Override
            public void c(TabLayout.f_2 tab) {
                // Position 0 gets "#29c0bc" and every other tab gets "#ff0000".
                tabLayout.setSelectedTabIndicatorColor(Color.parseColor(tab.d() == 0 ?
                        "#29c0bc" : "#ff0000"));
                // The pager follows the selected tab index, so tab positions must line up with
                // pager pages.
                viewPager.setCurrentItem(tab.d());
            }
        };
    }
}
