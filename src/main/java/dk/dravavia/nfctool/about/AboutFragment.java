/*
 * Shows the about screen. onCreateView inflates fragment_about and writes the build's version name
 * into its versionValue text. The static getApplicationVersion supplies that name, so other code
 * can read it without a fragment instance.
 */
package dk.dravavia.nfctool.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dk.dravavia.nfctool.BuildConfig;
import dk.dravavia.nfctool.R;

/**
 * A simple {@link Fragment} subclass showing the application version.
 */
public class AboutFragment extends Fragment {
    private View view;
    private TextView versionValue;

    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_about, container, false);

        versionValue = view.findViewById(R.id.versionValue);
        versionValue.setText(getApplicationVersion());

        return view;
    }

    /**
     * Reads the version name compiled into BuildConfig, so it needs no Context and returns the
     * same string on every call.
     */
    public static String getApplicationVersion() {
        return BuildConfig.VERSION_NAME;
    }

}
