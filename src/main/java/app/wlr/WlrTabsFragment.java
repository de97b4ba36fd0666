package app.wlr;

import a.g.e.a_2;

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

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.device.info.DeviceFragment;
import app.device.info.DeviceInfo;
import app.groups.GroupsFragment;
import app.pending.PendingFragment;
import app.setting.Setting;
import app.ui.adapter.TabsPagerAdapter;

import com.google.android.material.tabs.TabLayout;

import dk.dravavia.fttool.R;
import dk.dravavia.nfctool.wlr.WlrFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the device, settings and pending tabs. The order of the tabs array must match the order in
 * which tabs are added below, and index 2 is the pending tab with the badge view.
 */
public class WlrTabsFragment extends Fragment
        implements ViewPager.OnPageChangeListener, TabLayout.d {

    public WeakReference<WlrFragment> wlrFragment;

    public final DeviceFragment blockTab = new DeviceFragment();

    public final GroupsFragment settingsTab = new GroupsFragment();

    public final PendingFragment pendingTab = new PendingFragment();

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

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Child tabs hold only weak references back, so they never keep this fragment alive.
     */
    public WlrTabsFragment() {
        super();
        settingsTab.tabsFragment = new WeakReference<>(this);
        pendingTab.tabsFragment = new WeakReference<>(this);
    }

    public DeviceInfo pendingBlock = null;

    @Override
    public void G() {
        F = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        final View contentView = inflater.inflate(R.layout.fragment_tabs, container, false);
        noDeviceLayout = contentView.findViewById(R.id.noDeviceLayout);

        viewPager = contentView.findViewById(R.id.tabsViewPager);
        TabsPagerAdapter tabsAdapter = new TabsPagerAdapter(s_2, tabs);

        viewPager.setAdapter(tabsAdapter);
        // A limit of 3 covers every page, so switching tabs never destroys a page fragment.
        viewPager.setOffscreenPageLimit(3);

        tabLayout = contentView.findViewById(R.id.slidingTabLayout);

        TabLayout.Tab device = tabLayout.c();
        device.a(R.string.menu_device);
        tabLayout.a(device, tabLayout.b_4.isEmpty());

        TabLayout.Tab settings = tabLayout.c();
        settings.a(R.string.menu_settings);
        tabLayout.a(settings, tabLayout.b_4.isEmpty());

        TabLayout.Tab pending = tabLayout.c();

        // The pending tab uses a custom view so it can show a count badge next to its title.
        View badge = inflater.inflate(R.layout.custom_tab_badge, container, false);

        TextView title = badge.findViewById(R.id.tabLayoutTitle);
        title.setText(R.string.menu_pending);

        badgeText = badge.findViewById(R.id.tabLayoutBadge);
        badgeLayout = badge.findViewById(R.id.tabLayoutBadgeLayout);

        pending.e = badge;
        pending.b();

        tabLayout.a(pending, tabLayout.b_4.isEmpty());

        // Register this fragment as tab and page listener
        if (!tabLayout.F.contains(this)) {
            tabLayout.F.add(this);
        }
        // The page listener list can still be null at this point. Unlike the tab listener, the
        // page listener is added without a duplicate check.
        if (viewPager.S == null) {
            viewPager.S = new ArrayList<>();
        }
        viewPager.S.add(this);

        return contentView;
    }

    @Override
    public void b(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.d);
        // Only the pending tab (index 2) has a custom title view whose color must follow
        // selection.
        if (tab.e != null && tab.d == 2) {
            TextView title = tab.e.findViewById(R.id.tabLayoutTitle);
            title.setTextColor(Color.WHITE);
        }
    }

    @Override
    public void c(TabLayout.Tab tab) {
        // Unused
    }

    @Override
    public void a(TabLayout.Tab tab) {
        if (tab.e != null) {
            int unselected = a_2.a(q(), R.color.light_gray);
            if (tab.d == 2) {
                TextView title = tab.e.findViewById(R.id.tabLayoutTitle);
                title.setTextColor(unselected);
            }
        }
    }

    @Override
    public void f(int state) {
        // Unused
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Keeps the tab indicator following the pager while the user drags between pages.
        tabLayout.setScrollPosition(position, positionOffset, false, true);
    }

    @Override
    public void h(int position) {
        TabLayout.Tab item = tabLayout.b(position);
        if (item != null) item.a();
    }

    /**
     * This does nothing before onCreateView has found the badge. INVISIBLE keeps the badge's space
     * at zero so the title does not shift, and the settings tab refreshes on every call.
     */
    public void setPendingCount(int count) {
        if (badgeText != null) {
            badgeLayout.setVisibility(count > 0
                    ? View.VISIBLE
                    : View.INVISIBLE);
            badgeText.setText(String.valueOf(count));
            settingsTab.presenter.refresh();
        }
    }

    public boolean hasPendingSettings() {
        return this.getPendingSettings().size() > 0;
    }

    public List<Setting> getPendingSettings() {
        return pendingTab.store.settings;
    }

    /**
     * Must run after onCreateView, because both views are null until then.
     */
    public void showPager() {
        noDeviceLayout.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
    }

}
