/*
 * Hosts the device, settings and pending tab fragments in a ViewPager, with a TabLayout kept in
 * step both ways. A no-device layout shows until showPager swaps in the pager. The pending tab
 * uses a custom view whose badge setPendingCount fills with the pending count. Other code reaches
 * the tab fragments through getters and pushes device info and setting groups into their
 * presenters. The settings and pending tabs get a weak reference back to this fragment when it is
 * constructed.
 */
package app.wlr;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.device.info.DeviceFragment;
import app.device.info.DeviceInfo;
import app.groups.DeviceGroup;
import app.groups.GroupsFragment;
import app.pending.PendingFragment;
import app.setting.Setting;
import app.ui.adapter.PagerAdapter;

import com.google.android.material.tabs.TabLayout;

import dk.dravavia.fttool.R;
import dk.dravavia.nfctool.wlr.WlrFragment;

import java.lang.ref.WeakReference;
import java.util.List;

public class WlrTabsFragment extends Fragment
        implements ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener {

    /**
     * Weak, so holding it does not keep the WlrFragment reachable.
     */
    public WeakReference<WlrFragment> wlrFragment;

    public final DeviceFragment blockTab = new DeviceFragment();

    public final GroupsFragment settingsTab = new GroupsFragment();

    public final PendingFragment pendingTab = new PendingFragment();

    /**
     * The order sets the page index: 0 device, 1 settings, 2 pending. It matches the order of the
     * tabs added in onCreateView and the position 2 checks.
     */
    public final Fragment[] tabs = new Fragment[]{
            blockTab,
            settingsTab,
            pendingTab
    };

    public TabLayout tabLayout;

    public LinearLayout noDeviceLayout;
    public ViewPager viewPager;
    public TextView badgeText;
    public FrameLayout badgeLayout;

    /**
     * Bound to the main looper, so posts from any thread run on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WlrTabsFragment() {
        super();
        // The child tabs hold this host weakly, so they do not keep it reachable.
        settingsTab.hostRef = new WeakReference<>(this);
        pendingTab.hostRef = new WeakReference<>(this);
    }

    public DeviceInfo pendingBlock = null;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        final View contentView = inflater.inflate(R.layout.fragment_tabs, container, false);
        noDeviceLayout = contentView.findViewById(R.id.noDeviceLayout);

        viewPager = contentView.findViewById(R.id.tabsViewPager);
        PagerAdapter tabsAdapter = new PagerAdapter(getChildFragmentManager(), tabs);

        viewPager.setAdapter(tabsAdapter);
        // With three pages, a limit of 3 keeps every tab's page alive instead of tearing down
        // pages that are out of reach.
        viewPager.setOffscreenPageLimit(3);

        tabLayout = contentView.findViewById(R.id.slidingTabLayout);

        TabLayout.Tab device = tabLayout.newTab();
        device.setText(R.string.menu_device);
        tabLayout.addTab(device);

        TabLayout.Tab settings = tabLayout.newTab();
        settings.setText(R.string.menu_settings);
        tabLayout.addTab(settings);

        TabLayout.Tab pending = tabLayout.newTab();

        // Container is passed only for layout params. With attachToRoot false, the tab attaches
        // the view itself.
        View badge = inflater.inflate(R.layout.custom_tab_badge, container, false);

        TextView title = badge.findViewById(R.id.tabLayoutTitle);
        title.setText(R.string.menu_pending);

        badgeText = badge.findViewById(R.id.tabLayoutBadge);
        badgeLayout = badge.findViewById(R.id.tabLayoutBadgeLayout);

        pending.setCustomView(badge);

        tabLayout.addTab(pending);

        // Register this fragment as tab and page listener
        tabLayout.addOnTabSelectedListener(this);
        // Tab selection moves the pager and page selection selects the tab, so input from either
        // side keeps both in step.
        viewPager.addOnPageChangeListener(this);

        return contentView;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
        // Only the pending tab has a custom view, and its title is recoloured by hand: white when
        // selected.
        if (tab.getCustomView() != null && tab.getPosition() == 2) {
            TextView title = tab.getCustomView().findViewById(R.id.tabLayoutTitle);
            title.setTextColor(Color.WHITE);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Unused
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        if (tab.getCustomView() != null) {
            // light_gray is resolved through the activity, and requireActivity throws if the
            // fragment is not attached.
            int unselected = ContextCompat.getColor(requireActivity(), R.color.light_gray);
            if (tab.getPosition() == 2) {
                TextView title = tab.getCustomView().findViewById(R.id.tabLayoutTitle);
                title.setTextColor(unselected);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Unused
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Moves only the indicator during a drag and leaves the selected text alone; the tab
        // itself is selected in onPageSelected.
        tabLayout.setScrollPosition(position, positionOffset, false, true);
    }

    @Override
    public void onPageSelected(int position) {
        TabLayout.Tab item = tabLayout.getTabAt(position);
        // getTabAt returns null for a position that has no tab.
        if (item != null) item.select();
    }

    public void setPendingCount(int count) {
        // badgeText is null until onCreateView, so a count set earlier is dropped, along with its
        // publishGroups call.
        if (badgeText != null) {
            // A count of 0 hides the badge but keeps its space, because it is INVISIBLE rather
            // than GONE. A count of 3 shows "3".
            badgeLayout.setVisibility(count > 0
                    ? View.VISIBLE
                    : View.INVISIBLE);
            badgeText.setText(String.valueOf(count));
            settingsTab.presenter.publishGroups();
        }
    }

    public boolean hasPendingSettings() {
        // True for one or more settings in the pending tab's store.
        return this.getPendingSettings().size() > 0;
    }

    public List<Setting> getPendingSettings() {
        // Returns the store's list itself, so a caller's changes alter the pending tab's data.
        return pendingTab.store.settings;
    }

    /**
     * Must run after onCreateView, because both views are null until then. Posted, as the tag is
     * read on another thread.
     */
    public void showPager() {
        mainHandler.post(() -> {
            noDeviceLayout.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
        });
    }

    public void setWlrFragment(WlrFragment fragment) {
        wlrFragment = new WeakReference<>(fragment);
    }

    public DeviceFragment getDeviceFragment() {
        return blockTab;
    }

    public GroupsFragment getSettingsFragment() {
        return settingsTab;
    }

    public PendingFragment getPendingFragment() {
        return pendingTab;
    }

    public void setPendingBlock(DeviceInfo block) {
        pendingBlock = block;
    }

    public void updateDeviceInfo(DeviceInfo block) {
        blockTab.presenter.info = block;
        blockTab.presenter.refresh();
    }

    /**
     * The groups go to the settings tab with the password of its restricted groups.
     */
    public void updateSettings(List<DeviceGroup> groups, String password) {
        // Groups and password are both set before a single publishGroups, so one publish shows
        // both.
        settingsTab.presenter.groups = groups;
        settingsTab.presenter.correctPassword = password;
        settingsTab.presenter.publishGroups();
    }

}
