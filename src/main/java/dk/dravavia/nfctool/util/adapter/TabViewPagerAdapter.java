/*
 * Supplies a fixed array of tab fragments to a view pager, one page per array entry, and moves
 * only the visible page to the resumed state.
 */
package dk.dravavia.nfctool.util.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class TabViewPagerAdapter extends FragmentStatePagerAdapter {

  private final Fragment[] tabFragments;

  public TabViewPagerAdapter(final FragmentManager fragmentManager, final Fragment[] fragments) {
    super(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    this.tabFragments = fragments;
  }

  @Override
  public Fragment getItem(final int position) {
    // A position outside the array throws ArrayIndexOutOfBoundsException.
    return this.tabFragments[position];
  }

  @Override
  public int getCount() {
    return tabFragments.length;
  }

}
