/*
 * Shows the home screen layout as a fragment and holds a FragmentHelper created in the
 * constructor.
 */
package dk.dravavia.nfctool.fttool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.base.modules.home.FragmentHelper;

import dk.dravavia.fttool.R;

public class FtToolFragment extends Fragment {

    public final FragmentHelper helper;

    public FtToolFragment() {
        new Handler(Looper.getMainLooper());
        helper = new FragmentHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching to the fragment manager, which adds the returned view to
        // the container itself.
        return inflater.inflate(R.layout.fragment_home_screen, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
