/*
 * Lets the user change a W9 device's ID and domain over Bluetooth, then records the change through
 * the config API. onCreate takes the device from the arguments and the
 * BluetoothConnectionViewModel from the activity. onCreateView fills the fields, adds input checks
 * that enable or disable the update button, and starts observing the connection state. A click on
 * update hands the new values to the view model and starts the update; when the state becomes
 * UPDATED, the field values are sent to W9ConfigAPIClient, and DISCONNECTED locks all inputs.
 */
package dk.dravavia.nfctool.w9configuration;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import dk.dravavia.nfctool.R;
import dk.dravavia.nfctool.w9configuration.api.W9ConfigAPIClient;
import dk.dravavia.nfctool.w9configuration.model.W9Device;

import java.util.ArrayList;
import java.util.List;

public class W9DeviceUpdateFragment extends Fragment {

    public static final String ARG_DEVICE = "device";
    public static final String ARG_DEVICE_INDEX = "index";
    /**
     * The upper limit is inclusive: an ID of 1023 is accepted and 1024 is rejected.
     */
    public static final int MAX_ID_VALUE = 1023;
    private W9Device device;
    private W9ConfigAPIClient w9ConfigAPIClient = new W9ConfigAPIClient();
    private TextView configurationTemplateView;
    private TextView hardwareRevisionView;

    private BluetoothConnectionViewModel bluetoothConnection;
    private MaterialButton updateButton;
    private TextInputEditText inputIdNumber;

    private AutoCompleteTextView inputDomain;
    private ArrayAdapter<String> arrayAdapter;
    private List<String> domains = new ArrayList<>();

    private View view;

    // Debug logging is disabled.
    private void logDebug(String s) {
    }

    @Override
    public void onPause() {
        // Disconnecting before super.onPause ends the Bluetooth session every time the fragment
        // leaves the foreground.
        bluetoothConnection.disconnect();
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            device = (W9Device) getArguments().getSerializable(ARG_DEVICE);
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(device.getPhysicalId());

        // The view model is scoped to the activity, so this fragment sees the same connection and
        // state as other fragments that use the activity's view model.
        this.bluetoothConnection = new ViewModelProvider(requireActivity()).get(BluetoothConnectionViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_w9_device_update, container, false);

        configurationTemplateView = view.findViewById(R.id.configurationTemplateValue);
        hardwareRevisionView = view.findViewById(R.id.hardwareRevisionValue);


        configurationTemplateView.setText(device.getConfigTemplate());
        hardwareRevisionView.setText(device.getHardwareRevision());

        inputIdNumber = view.findViewById(R.id.inputIdNumber);
        updateButton = view.findViewById(R.id.updateBtn);
        inputDomain = view.findViewById(R.id.inputDomain);

        // The fields start with the device's current values, so idAndDomainNotChanged is true
        // until one is edited. Passing false to the domain's setText sets the text without
        // filtering, so the drop-down does not open.
        inputIdNumber.setText(device.getId());
        inputDomain.setText(device.getDomain(), false);

        // The watchers are added after the fields are prefilled, so the prefill does not trigger
        // them, and the button keeps its layout state until the first edit.
        setupIDandDomainDropDown();
        observeW9UpdateState();

        return view;
    }

    /**
     * Runs after each watcher has possibly enabled the button, and turns it off again when a field
     * is empty, when both fields match the device's stored values, or when the ID is over
     * MAX_ID_VALUE. Only the over-limit case shows a toast. Example: ID "1024" with a changed
     * domain is neither empty nor unchanged, so the second branch disables the button and warns.
     */
    private void disableUpdateIfNeeded() {
        // Emptiness is checked first, so idHigherThanMaxValue is reached only with a non-empty ID
        // to parse.
        if (idOrDomainEmpty() || idAndDomainNotChanged()) {
            updateButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.w9_button_color_disabled)));
            updateButton.setEnabled(false);
        } else if (idHigherThanMaxValue()) {
            updateButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.w9_button_color_disabled)));
            updateButton.setEnabled(false);
            Toast.makeText(getContext(), "ID value shouldn't be higher than 1023", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs when the Bluetooth update reports UPDATED and sends the physical id in hex with the
     * entered values. On success the button is disabled, so sending again needs a new edit; on
     * failure only the error message is shown.
     */
    private void submitIdAndDomainAndStorageMode(String idValue, String domainValue) {
        W9ConfigAPIClient.W9DeviceUpdateConfigCallback w9DeviceUpdateConfigCallback = new W9ConfigAPIClient.W9DeviceUpdateConfigCallback() {
            @Override
            public void success() {
                updateButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.w9_button_color_disabled)));
                updateButton.setEnabled(false);

                Toast.makeText(getContext(), "W9 was successfully updated", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void fail(String errorMessage) {
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        };

        // The API takes the activated flag, the opposite of the device's current storage mode, while
        // setNewValuesForUpdate receives the storage mode unchanged.
        boolean activated = !device.isStorageModeOn();
        w9ConfigAPIClient.putW9Config(device.getPhysicalIdAsHex(), w9DeviceUpdateConfigCallback, idValue, domainValue, activated);
    }

    private boolean idHigherThanMaxValue() {
        return inputIdNumber.getText() != null && Integer.parseInt(inputIdNumber.getText().toString()) > MAX_ID_VALUE;
    }

    private boolean idOrDomainEmpty() {
        return TextUtils.isEmpty(inputIdNumber.getText().toString())
                || TextUtils.isEmpty(inputDomain.getText().toString());
    }

    private boolean idAndDomainNotChanged() {
        // Both fields are compared as text with the device's stored id and domain.
        return inputIdNumber.getText() != null && inputIdNumber.getText().toString().equals(device.getId())
                && inputDomain.getText().toString().equals(device.getDomain());
    }

    private void setupIDandDomainDropDown() {
        // The domain choices are the strings "0" to "3". The list outlives the view, so it is
        // emptied before a recreated view fills it again.
        domains.clear();
        // Fills four domain choices, "0" through "3".
        for (int i = 0; i < 4; i++) {
            domains.add(String.valueOf(i));
        }

        // The adapter reads the domains list, so the drop-down offers exactly those entries.
        arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, domains);
        inputDomain.setAdapter(arrayAdapter);

        inputIdNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Enables the button for any non-empty ID of at most 1023, and
                // disableUpdateIfNeeded may then turn it off. Example: typing "12" over a stored
                // "5" with the domain unchanged passes here and is not undone, because the ID has
                // changed.
                if (!editable.toString().isEmpty() && Integer.parseInt(editable.toString()) <= MAX_ID_VALUE) {
                    updateButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.w9_button_color)));
                    updateButton.setEnabled(true);
                }
                disableUpdateIfNeeded();
            }
        });

        inputDomain.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-empty domain enables the button here without looking at the ID; the
                // limit and change checks come from disableUpdateIfNeeded right after.
                if (!editable.toString().isEmpty()) {
                    updateButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.w9_button_color)));
                    updateButton.setEnabled(true);
                }
                disableUpdateIfNeeded();
            }
        });

    }

    /**
     * Once disabled, the inputs cannot be edited, so the watchers no longer turn the button back
     * on.
     */
    private void disableAllFields() {
        updateButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.w9_button_color_disabled)));
        updateButton.setEnabled(false);

        inputDomain.setEnabled(false);
        inputIdNumber.setEnabled(false);
    }

    private void observeW9UpdateState() {


        // Observing with the view's lifecycle owner removes the observer when the view is
        // destroyed, and a recreated view registers a new one.
        bluetoothConnection.getConnectionStateLiveData().observe(getViewLifecycleOwner(), connectionState -> {
            if (connectionState.equals(BluetoothConnectionViewModel.ConnectionState.UPDATING)) {
                logDebug("UPDATING ...");
                TextView textView = view.findViewById(R.id.connectionStatus);
                textView.setText(R.string.fragment_w9_device_updating);
            } else if (connectionState.equals(BluetoothConnectionViewModel.ConnectionState.UPDATED)) {
                // Sends the values currently in the fields to the config API once the Bluetooth
                // update has finished.
                submitIdAndDomainAndStorageMode(inputIdNumber.getText().toString(), inputDomain.getText().toString());
                logDebug("UPDATED");
            } else if (connectionState.equals(BluetoothConnectionViewModel.ConnectionState.DISCONNECTED)) {
                disableAllFields();
                TextView textView = view.findViewById(R.id.connectionStatus);
                textView.setText(R.string.fragment_w9_device_disconnect);
                logDebug("DISCONNECTED");
            }
        });

        updateButton.setOnClickListener(v -> {
            // The new values reach the view model before startW9Update, so the update that starts
            // next can use them.
            bluetoothConnection.setNewValuesForUpdate(inputIdNumber.getText().toString(), inputDomain.getText().toString(), device.isStorageModeOn());
            bluetoothConnection.startW9Update();

            // Sending the done action to the ID field ends input there, which usually closes the
            // soft keyboard.
            inputIdNumber.onEditorAction(EditorInfo.IME_ACTION_DONE);
        });
    }
}
