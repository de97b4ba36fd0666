/*
 * Collects a username and password for a W9 device chosen on an earlier screen, and logs in
 * through the login API. On success the access token goes into W9DataHolder, and W9Service checks
 * update permissions for the device and navigates on. On failure the server's message is shown as
 * a toast. The device arrives as the serializable "device" argument, read in onCreate so that the
 * login callback can hand it on.
 */
package dk.dravavia.nfctool.w9configuration;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import dk.dravavia.nfctool.R;
import dk.dravavia.nfctool.w9configuration.api.W9ConfigAPIClient;
import dk.dravavia.nfctool.w9configuration.api.W9LoginAPIClient;
import dk.dravavia.nfctool.w9configuration.model.W9DataHolder;
import dk.dravavia.nfctool.w9configuration.model.W9Device;
import dk.dravavia.nfctool.w9configuration.model.W9LoginResponse;

public class W9LoginFragment extends Fragment {

    private Button loginButton;
    private TextInputEditText inputUsername;
    private TextInputEditText inputPassword;
    private TextInputLayout inputUsernameLayout;
    private TextInputLayout inputPasswordLayout;
    /**
     * Device from the "device" argument; it stays null when the fragment has no arguments, and is
     * passed unchanged to W9Service after a successful login.
     */
    private W9Device w9Device;

    private W9LoginAPIClient w9LoginApi = new W9LoginAPIClient();
    private W9ConfigAPIClient w9ConfigAPIClient = new W9ConfigAPIClient();

    public W9LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            w9Device = (W9Device) getArguments().get("device");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_w9_login, container, false);

        loginButton = view.findViewById(R.id.loginBtn);
        inputUsername = view.findViewById(R.id.inputUsername);
        inputPassword = view.findViewById(R.id.inputPassword);
        inputUsernameLayout = view.findViewById(R.id.inputUsernameLayout);
        inputPasswordLayout = view.findViewById(R.id.inputPasswordLayout);

        // Hides the soft keyboard first so the field errors or the toast are not covered. It then
        // logs in only when both fields hold text; otherwise each empty field gets its own error
        // on its layout, so with both empty both layouts show an error.
        loginButton.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(loginButton.getWindowToken(), 0);

            Editable username = inputUsername.getText();
            Editable password = inputPassword.getText();

            if (username != null && password != null && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                login(username, password);
            } else {
                if (TextUtils.isEmpty(username.toString()) && TextUtils.isEmpty(password.toString())) {
                    inputUsernameLayout.setError(getString(R.string.fragment_w9_login_username_missing));
                    inputPasswordLayout.setError(getString(R.string.fragment_w9_login_password_missing));
                } else if (TextUtils.isEmpty(username.toString())) {
                    inputUsernameLayout.setError(getString(R.string.fragment_w9_login_username_missing));
                } else if (TextUtils.isEmpty(password.toString())) {
                    inputPasswordLayout.setError(getString(R.string.fragment_w9_login_password_missing));
                }
            }
        });


        return view;
    }

    private void login(Editable username, Editable password) {
        // The request is asynchronous; success or fail runs when the API client answers, using
        // this fragment's device and activity at that time.
        w9LoginApi.login(username.toString(), password.toString(), new W9LoginAPIClient.W9LoginCallback() {
            @Override
            public void success(W9LoginResponse w9LoginResponse) {
                // Stores the token where the scanning screen checks for it, so later device
                // selections skip this login until the token is empty or expired.
                W9DataHolder.setToken(w9LoginResponse.getAccessToken());
                W9Service.verifyUpdatePermissionsAndDirect(w9Device, getActivity());
            }

            @Override
            public void fail(String errorMessage) {
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
