/*
 * Shows the current location with its image and lists the visitors it has been shared with, as
 * locations fetched by FetchLocationsTask. Loading starts from loadData or a swipe-down, both
 * through onRefresh, and the fetched list is sorted by owner name before the count text and
 * empty-state view are updated. Tapping a visitor asks for confirmation and then revokes that
 * share: it is marked deleted, saved in the background, unpinned and removed from the list. A
 * header button opens ShareSettingFragment when the network is available.
 */
package com.weltavan.lighting.ui.fragment.home;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltavan.lighting.R;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.callback.LoadListener;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.task.FetchLocationsTask;
import com.weltavan.lighting.task.ImageLoadTask;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
import com.weltavan.lighting.ui.fragment.home.adapter.VisitorAdapter;
import com.weltavan.lighting.util.AppUtils;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShareManagementFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    @BindView(R.id.title_txt)
    TextView titleText;
    @BindView(R.id.txt_location_name)
    TextView roomNameText;
    @BindView(R.id.txt_share_count)
    TextView shareCountText;
    @BindView(R.id.txt_no_visitors)
    TextView noVisitorsText;
    @BindView(R.id.visitors)
    RecyclerView visitors;
    @BindView(R.id.img_location)
    ImageView locationImage;
    @BindView(R.id.layout_swipe)
    SwipeRefreshLayout swipeLayout;

    /**
     * The current location, taken in initViews, whose visitors are fetched.
     */
    private Location2 location;
    private ProgressDialogManager loadingDialog;
    /**
     * The same list is given to the adapter in initViews; onRefresh replaces its contents in place
     * rather than assigning a new list.
     */
    private List<Location2> visitorList;
    private VisitorAdapter visitorAdapter;

    /**
     * Guards against starting a second fetch while one is in flight. It is set before the task
     * starts and cleared only in the task's onLoaded callback.
     */
    private boolean loading;

    public static ShareManagementFragment newInstance() {
        ShareManagementFragment fragment = new ShareManagementFragment();
        return fragment;
    }

    @Override
    public void onRefresh() {
        if(!loading) {
            // Without a network, the refresh spinner is stopped and a toast is shown. loading
            // stays false, so a later swipe can retry.
            if (AppUtils.isNetworkConnected(getContext())) {
                loading = true;

                loadingDialog.show(getContext());

                new FetchLocationsTask(getContext(), location, new FetchLocationsTask.LocationsCallback() {
                    @Override
                    public void onLoaded(List<Location2> locations) {
                        loadingDialog.dismiss();
                        swipeLayout.setRefreshing(false);

                        loading = false;

                        visitorList.clear();
                        visitorList.addAll(locations);

                        // Sort visitors by owner name, falling back to the username
                        Collections.sort(visitorList, new Comparator<Location2>() {
                            @Override
                            public int compare(Location2 loc1, Location2 loc2) {
                                ParseObject owner1 = loc1.getOwner();
                                ParseObject owner2 = loc2.getOwner();

                                // A missing or null name falls back to the username. compareTo is
                                // case-sensitive, so an owner "Bob" sorts before "alice" because
                                // 'B' (66) is below 'a' (97).
                                String user1 = owner1.has("name") ? owner1.getString("name") : null;
                                if (user1 == null) {
                                    user1 = owner1.getString("username");
                                }
                                String user2 = owner2.has("name") ? owner2.getString("name") : null;
                                if (user2 == null) {
                                    user2 = owner2.getString("username");
                                }

                                return user1.compareTo(user2);
                            }
                        });

                        updateVisitorList();
                    }
                }).execute();
            } else {
                swipeLayout.setRefreshing(false);
                AppUtils.showToastResource(getContext(), R.string.err_no_network);
            }
        }
    }

    @Override
    protected void loadData() {
        // onRefresh uses location and loadingDialog, which initViews sets, so this relies on
        // initViews having run first.
        onRefresh();
    }

    @Override
    protected void initViews() {
        location= LightingQueries.getCurrentLocation();

        titleText.setText(R.string.share_management);
        roomNameText.setText(location.getName());

        // Locations without an image show the default background drawable instead.
        if (location.getImage() != null) {
            ImageLoadTask task = new ImageLoadTask(getContext(), locationImage, location);
            task.execute();
        }
        else {
            locationImage.setImageDrawable(getResources().getDrawable(R.drawable.background));
        }

        visitorList=new ArrayList<>();
        visitorAdapter=new VisitorAdapter(getContext(), new VisitorAdapter.OnVisitorClickListener() {
            @Override
            public void onVisitorClick(int position, Location2 visitor) {
                AppUtils.showOkDialog(getContext(), R.string.cfm_revoke_share, R.string.revoke_share_confirmation, new LoadListener() {
                    @Override
                    public void onLoadStarted() {
                        // Marks the share deleted, saves it whenever the network allows, then
                        // drops the locally pinned copy. An unpin failure is ignored so the list
                        // still updates.
                        visitor.setDeleted(true);
                        visitor.saveEventually();
                        try {
                            visitor.unpin(Location2.class.getSimpleName());
                        }
                        catch (Exception e) {}

                        // The position comes from the tapped row, so the fragment's list and the
                        // adapter are trimmed at the same index before the count is refreshed.
                        visitorList.remove(position);
                        visitorAdapter.removeItem(position);
                        updateVisitorList();
                    }

                    @Override
                    public void onLoadFinished() {

                    }
                });
            }
        });
        // visitorList is still empty here; onRefresh fills it later.
        visitorAdapter.setVisitors(visitorList);
        visitors.setAdapter(visitorAdapter);

        loadingDialog = ProgressDialogManager.getInstance();

        swipeLayout.setOnRefreshListener(this);
    }

    @Override
    protected void initArguments() { }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_share_management;
    }

    @OnClick
    void toggleShare() {
        // The settings screen opens only when the network is connected; otherwise a toast says it
        // is needed.
        if(AppUtils.isNetworkConnected(getContext())) {
            start(ShareSettingFragment.newInstance());
        }
        else {
            AppUtils.showToastResource(getContext(), R.string.internet_required);
        }
    }

    private void updateVisitorList() {
        // The count is passed as a string to the share_count format, for example "3" for three
        // visitors. An empty list hides the RecyclerView and shows the no-visitors text.
        shareCountText.setText(getString(R.string.share_count, ""+visitorList.size()));

        if (visitorList.size() > 0) {
            visitors.setVisibility(View.VISIBLE);
            noVisitorsText.setVisibility(View.GONE);
        } else {
            visitors.setVisibility(View.GONE);
            noVisitorsText.setVisibility(View.VISIBLE);
        }
    }
}
