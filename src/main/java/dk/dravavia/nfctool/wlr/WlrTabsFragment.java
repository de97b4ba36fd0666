/*
 * Shows three child fragments (device details, setting groups, pending settings) in a ViewPager
 * kept in step with a TabLayout, and hides the no-device layout once a device is set. The children
 * are built once in the constructor and reused across view creation. Tab clicks move the pager and
 * page swipes select the matching tab. The parent's data calls (device, pending settings, badge
 * count) are forwarded to the child fragment they concern.
 */
package dk.dravavia.nfctool.wlr;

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

import com.google.android.material.tabs.TabLayout;

import app.device.info.DeviceInfo;
import app.setting.Setting;
import dk.dravavia.nfctool.R;
import dk.dravavia.nfctool.device.DeviceFragment;
import dk.dravavia.nfctool.group.GroupsFragment;
import dk.dravavia.nfctool.pendingsetting.PendingSettingsFragment;
import dk.dravavia.nfctool.util.adapter.TabViewPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

public class WlrTabsFragment extends Fragment implements TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener {

    private TabLayout slidingTabLayout;
    private TextView pendingSettingsBadge;
    private FrameLayout pendingSettingsBadgeLayout;
    private ViewPager viewPager;
    private LinearLayout noDeviceLayout;
    private DeviceInfo device = null;
    /**
     * Bound to the main looper, so posted work runs on the UI thread whatever thread calls
     * setDevice().
     */
    private final Handler uiHandler;
    private final DeviceFragment deviceFragment;
    private final GroupsFragment groupsFragment;
    private final PendingSettingsFragment pendingSettingsFragment;
    /**
     * Array order must match the tab order in setupTabs(): 0 device, 1 groups, 2 pending. The tab
     * listeners rely on position 2 being the pending tab.
     */
    private final Fragment[] tabFragments;
    /**
     * Holds the parent without keeping it alive; it is null until setParentFragment() is called.
     */
    private WeakReference<WlrFragment> parentFragmentWeakReference;

    public WlrTabsFragment() {
        uiHandler = new Handler(Looper.getMainLooper());
        deviceFragment = new DeviceFragment();
        groupsFragment = new GroupsFragment();
        groupsFragment.setParentFragment(this);
        pendingSettingsFragment = new PendingSettingsFragment();
        pendingSettingsFragment.setParentFragment(this);
        tabFragments = new Fragment[] {deviceFragment, groupsFragment, pendingSettingsFragment};
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setParentFragment(WlrFragment parentFragment) {
        parentFragmentWeakReference = new WeakReference<>(parentFragment);
    }

    public WeakReference<WlrFragment> fetchParentFragment() {
        return parentFragmentWeakReference;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tabs, container, false);

        noDeviceLayout = view.findViewById(R.id.noDeviceLayout);

        viewPager = view.findViewById(R.id.tabsViewPager);
        viewPager.setAdapter(new TabViewPagerAdapter(getChildFragmentManager(), tabFragments));
        // A limit of 3 covers the two pages beside the current one, so all three child fragments
        // stay created while swiping.
        viewPager.setOffscreenPageLimit(3);

        slidingTabLayout = view.findViewById(R.id.slidingTabLayout);
        setupTabs(inflater, container);

        slidingTabLayout.addOnTabSelectedListener(this);
        viewPager.addOnPageChangeListener(this);
        return view;
    }

    /**
     * Only the third tab uses a custom view, which carries the badge for the pending-settings
     * count.
     */
    private void setupTabs(LayoutInflater inflater, ViewGroup container) {
        slidingTabLayout.addTab(slidingTabLayout.newTab().setText(R.string.menu_device));
        slidingTabLayout.addTab(slidingTabLayout.newTab().setText(R.string.menu_settings));
        TabLayout.Tab pendingSettingsTab = slidingTabLayout.newTab();
        View customTabLayout = inflater.inflate(R.layout.custom_tab_badge, container, false);
        ((TextView) customTabLayout.findViewById(R.id.tabLayoutTitle)).setText(R.string.menu_pending);
        pendingSettingsBadge = customTabLayout.findViewById(R.id.tabLayoutBadge);
        pendingSettingsBadgeLayout = customTabLayout.findViewById(R.id.tabLayoutBadgeLayout);
        pendingSettingsTab.setCustomView(customTabLayout);
        slidingTabLayout.addTab(pendingSettingsTab);
    }

    public void setPendingSettingsCount(int count) {
        // The badge exists only after onCreateView() has run; before that the whole call,
        // including the groups refresh, does nothing.
        if (pendingSettingsBadge != null) {
            // INVISIBLE keeps the badge's space in the tab. A count of 0 hides it, and 5 shows
            // "5".
            pendingSettingsBadgeLayout.setVisibility((count > 0) ? View.VISIBLE : View.INVISIBLE);
            pendingSettingsBadge.setText(String.valueOf(count));
            groupsFragment.updateView();
        }
    }

    public void setDevice(DeviceInfo device) {
        this.device = device;
        deviceFragment.setDevice(device);
        // device must be non-null, since its groups and extraInfo are read directly.
        groupsFragment.setGroups(device.groups, device.extraInfo);
        updateChildViews();
    }

    public DeviceInfo getDevice() {
        return device;
    }

    public void appendPendingSetting(Setting setting) {
        pendingSettingsFragment.appendSetting(setting);
    }

    public void update(Setting setting) {
        groupsFragment.update(setting);
    }

    public void removePendingSetting(Setting setting) {
        pendingSettingsFragment.removePendingSetting(setting);
    }

    private void updateChildViews() {
        // Posting makes the layout switch run on the main thread; it uses views found in
        // onCreateView().
        uiHandler.post(() -> {
            noDeviceLayout.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
        });
    }

    public boolean hasPendingSettings() {
        // Counts the list returned by the pending-settings fragment.
        return getPendingSettings().size() > 0;
    }

    public List<Setting> getPendingSettings() {
        return pendingSettingsFragment.getPendingSetting();
    }

    public void clearCurrentValues() {
        deviceFragment.clearCurrentValues();
        groupsFragment.clearCurrentValues();
        pendingSettingsFragment.clearCurrentValues();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
        // Only the pending tab has a custom view, and its title turns white when it is selected.
        if (tab.getCustomView() != null && tab.getPosition() == 2) {
            ((TextView) tab.getCustomView().findViewById(R.id.tabLayoutTitle)).setTextColor(Color.WHITE);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        if (tab.getCustomView() != null) {
            int color = ContextCompat.getColor(getActivity(), R.color.light_gray);
            // When it is deselected, the pending tab's title returns to light_gray.
            if (tab.getPosition() == 2) {
                ((TextView) tab.getCustomView().findViewById(R.id.tabLayoutTitle)).setTextColor(color);
            }
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // This only moves the tab indicator along with the swipe; the selection itself changes in
        // onPageSelected().
        slidingTabLayout.setScrollPosition(position, positionOffset, false);
    }

    @Override
    public void onPageSelected(int position) {
        // select() re-enters onTabSelected(), which sets the pager to the page it already shows.
        TabLayout.Tab tab = slidingTabLayout.getTabAt(position);
        if (tab != null) {
            tab.select();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
