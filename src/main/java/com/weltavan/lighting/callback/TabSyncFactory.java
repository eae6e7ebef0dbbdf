package com.weltavan.lighting.callback;

import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

// Tints the tab indicator by position and keeps the pager on the chosen tab
public class TabSyncFactory {

    /**
     * Only selection, handled in onTabSelected, does any work, and the other two tab events are ignored.
     */
    public TabLayout.OnTabSelectedListener createTabListener(final TabLayout tabLayout, final ViewPager viewPager) {
        return new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 gets "#29c0bc" and every other tab gets "#ff0000".
                tabLayout.setSelectedTabIndicatorColor(Color.parseColor(tab.getPosition() == 0 ?
                        "#29c0bc" : "#ff0000"));
                // The pager follows the selected tab index, so tab positions must line up with
                // pager pages.
                viewPager.setCurrentItem(tab.getPosition());
            }
        };
    }
}
