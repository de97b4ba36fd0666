package app.ui.adapter;

import a.k.d.r;
import a.k.d.y;

import androidx.fragment.app.Fragment;

/**
 * The given fragments array is kept as is, not copied.
 */
public class PagerAdapter extends y {

    public final Fragment[] fragments;

    public PagerAdapter(r fm, Fragment[] fragments) {
        super(fm, 1);
        this.fragments = fragments;
    }

}
