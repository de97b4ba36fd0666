/*
 * Hosts the NFC read/write screen. It adds a tabbed child fragment, connects a controller to the
 * activity and to itself, and implements the view callbacks the controller uses to show read data,
 * hints, alerts and write progress. Lifecycle events go to the controller: init when the activity
 * is created, refresh on resume, then pause and destroy. An NFC intent that arrives before the
 * view exists passes from the activity through onCreateView into pendingNfcIntent, and the
 * controller gets it on the next resume. The sync action hands the pending settings to the
 * controller, and each completed write removes one setting from the pending tab until none remain.
 */
package dk.dravavia.nfctool.wlr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.device.info.DeviceInfo;
import app.setting.Setting;
import app.setting.ValueType;
import app.wlr.WlrController;
import app.wlr.WlrTabsFragment;
import app.wlr.WlrView;

import com.google.android.material.snackbar.Snackbar;

import dk.dravavia.fttool.R;
import dk.dravavia.nfctool.about.AboutActivity;
import dk.dravavia.nfctool.application.MainActivity;

import java.util.List;

public class WlrFragment extends Fragment implements WlrView {

    @SuppressWarnings("unused")
    public static final String TAG = WlrFragment.class.getSimpleName();

    /**
     * Created with the fragment but only connected to the activity and this view by init in
     * onActivityCreated.
     */
    public final WlrController controller = new WlrController();

    /**
     * The activity's content view, used as the Snackbar anchor; it is null until onActivityCreated
     * runs, so the message methods need that to have happened.
     */
    public View rootView;

    /**
     * Set only by onCreateView and consumed once by onResume, which clears it after passing it on.
     */
    public Intent pendingNfcIntent;

    /**
     * Child fragment that owns the device, settings and pending tabs; most callbacks below do
     * nothing while it is null.
     */
    public WlrTabsFragment tabsFragment;

    /**
     * Spinner from the latest showHint call; showHint dismisses the previous one through
     * clearStatus before replacing it.
     */
    public ProgressDialog progressDialog;

    /**
     * Latest alert from any of the dialog methods; each replaces the reference, and
     * dismissMessageDialog closes only the dialog it currently points to.
     */
    public AlertDialog dialog;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Save rootView for use with SnackBar
        rootView = getActivity().findViewById(android.R.id.content);

        // Initialize fragment
        setHasOptionsMenu(true);
        // The tabs fragment gets a reference to this fragment before it is added to
        // R.id.contentFrame through the activity's fragment manager.
        tabsFragment = new WlrTabsFragment();
        tabsFragment.setWlrFragment(this);
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.contentFrame, tabsFragment).commit();

        // Connect controller to the activity and this view
        controller.init(getActivity(), this);

        // Prompt user to enable NFC on phone if necessary
        final NfcAdapter nfcAdapter = ((NfcManager) getActivity().getSystemService(Context.NFC_SERVICE)).getDefaultAdapter();
        // A device without NFC has no adapter, and that case is treated the same as NFC being
        // switched off.
        boolean nfcIsEnabled = nfcAdapter != null && nfcAdapter.isEnabled();

        if (!nfcIsEnabled) {
            // Lifecycle callbacks run on the UI thread, so runOnUiThread runs this inline and any
            // earlier dialog closes before the prompt replaces the reference.
            dismissMessageDialog();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Not cancelable, so back or an outside tap cannot close it; only the settings
                    // button does.
                    builder.setTitle(R.string.nfc_disabled)
                            .setMessage(R.string.nfc_message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.nfc_settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Request code 0 is ignored by onActivityResult. On return
                                    // from settings, onResume runs again and calls
                                    // controller.refreshAdapter().
                                    startActivityForResult(new Intent(Settings.ACTION_NFC_SETTINGS), 0);
                                }
                            });
                    dialog = builder.create();
                    dialog.show();
                }
            });
        }

    }

    /**
     * Handles an NFC intent that onCreateView took over from the activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The adapter is refreshed before any pending intent reaches the controller.
        controller.refreshAdapter();

        if (pendingNfcIntent != null) {
            controller.onDiscovered(pendingNfcIntent);
        }
        // Cleared even when already null, so the controller gets a given intent at most once.
        pendingNfcIntent = null;
    }

    @Override
    public void onPause() {
        // The controller pauses before the framework's own pause.
        controller.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The controller is destroyed before the fragment itself.
        controller.destroy();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This only makes the existing sync item visible; it does not inflate a menu.
        MenuItem syncItem = menu.findItem(R.id.menu_action_sync);
        syncItem.setVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity mainActivity = ((MainActivity) getActivity());
        if (mainActivity != null) {
            // The intent goes to the fragment the activity reports as current. The activity's copy
            // is then cleared whether or not it was handed on.
            WlrFragment currentFragment = ((WlrFragment) mainActivity.getCurrentFragment());
            if (currentFragment != null && mainActivity.pendingNfcIntent != null) {
                currentFragment.pendingNfcIntent = mainActivity.pendingNfcIntent;
            }
            mainActivity.pendingNfcIntent = null;
        }
        return inflater.inflate(R.layout.fragment_wlr, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 10 carries an edited setting in the editSetting extra, which is added to the
        // pending tab. A result other than OK, or a missing setting, changes nothing.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                Setting setting = intent.getParcelableExtra("editSetting");
                if (setting != null) {
                    tabsFragment.getPendingFragment().addSetting(setting);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_action_about) {
            startActivity(new Intent(getContext(), AboutActivity.class));
            return true;
        }

        if (id == R.id.menu_action_sync) {
            WlrTabsFragment fragment = tabsFragment;
            // Sync starts only when the tabs exist and hold pending settings; otherwise a Snackbar
            // reports that there is nothing to write.
            if (fragment != null && fragment.hasPendingSettings()) {
                List<Setting> pending = tabsFragment.getPendingSettings();
                // The controller gets the pending list first, then the user is prompted to hold the
                // phone near the tag.
                controller.setPendingSettings(pending);
                displayApproachDialog();
            } else {
                // Notify user of absent pending changes
                Snackbar.make(rootView, R.string.no_pending_settings, Snackbar.LENGTH_LONG).show();
            }
            return true;
        }

        // Returning false lets other handlers process items this fragment does not handle.
        return false;
    }

    @Override
    public void showBlock(DeviceInfo block) {
        WlrTabsFragment fragment = tabsFragment;
        if (fragment != null) {
            // The block is stored as pending first; then the device tab, the settings tab (from
            // its groups and extra info) and the pager are updated in that order.
            fragment.setPendingBlock(block);
            fragment.updateDeviceInfo(block);
            fragment.updateSettings(block.groups, block.extraInfo);
            fragment.showPager();
        }
    }

    /**
     * Empties the device, settings and pending tabs before a new read.
     */
    @Override
    public void resetViews() {
        WlrTabsFragment fragment = tabsFragment;
        if (fragment != null) {
            fragment.getDeviceFragment().clear();
            fragment.getSettingsFragment().clear();
            fragment.getPendingFragment().clear();
        }
    }

    @Override
    public void displaySuccessfulReadMessage() {
        Snackbar.make(rootView, R.string.device_read, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void dismissMessageDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null before any dialog has been created.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    public void showHint(final int message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This already runs on the UI thread, so the previous spinner is dismissed right
                // away before the new one replaces the reference.
                clearStatus();
                progressDialog = new ProgressDialog(getActivity());
                String hint = getResources().getString(message);
                progressDialog.setMessage(hint);
                // A spinner with no progress value; it stays open until clearStatus dismisses it.
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            }
        });
    }

    @Override
    public void clearStatus() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void showMessage(int message) {
        // message is a string resource id.
        Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    @Override
    public void settingWriteCompleted(final Setting setting) {
        WlrTabsFragment fragment = tabsFragment;
        if (fragment != null) {
            ValueType type = setting.getType();
            byte length = 0;
            // For string and IPv4 types, value1 is cast to String, so it must hold one; the
            // character count is narrowed to a byte.
            if (type == ValueType.STRING || type == ValueType.IPv4) {
                length = (byte) ((String) setting.value1).length();
            }
            String value = setting.value1.toString();
            StringBuilder builder = new StringBuilder("CSI W6 settingWriteCompleted() - removePending - ");
            builder.append("Addr: ").append(setting.key);
            builder.append(" / Group: ").append(setting.group);
            builder.append(" / Header: ").append(setting.label);
            builder.append(" / Value:").append(value);
            builder.append(" / Length:").append(length);
            builder.append(" / Type:").append(setting.getType());
            builder.toString();

            // The written value goes into the settings tab before the setting leaves the pending
            // tab; whether that tab is then empty decides if writing is finished.
            fragment.getSettingsFragment().updateSetting(setting);
            fragment.getPendingFragment().removeSetting(setting);

            if (!fragment.hasPendingSettings()) {
                // After the last pending setting is written, the spinner is closed and a
                // non-cancelable completion dialog is shown, closed by its OK button.
                clearStatus();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.writing_complete)
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        dialog = builder.create();
                        dialog.show();
                    }
                });
            }
        }
    }

    @Override
    public void showAlert(final int failureStringId) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This runs inline on the UI thread, so the previous dialog closes before this one
                // is created.
                dismissMessageDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                String dialogMessage = getResources().getString(failureStringId);
                builder.setMessage(dialogMessage)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                dialog = builder.create();
                dialog.show();
            }
        });
    }

    @Override
    public void displayApproachDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissMessageDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Cancel has no listener, so it only closes the dialog and does not call the
                // controller.
                builder.setMessage(R.string.set_phone_close_to_tag)
                        .setCancelable(false)
                        .setNegativeButton(R.string.cancel, null);
                dialog = builder.create();
                dialog.show();
            }
        });
    }

    @Override
    public void setSettingsToWrite() {
        WlrTabsFragment fragment = tabsFragment;
        if (fragment != null && fragment.hasPendingSettings()) {
            // Hands any settings still pending back to the controller; does nothing when none
            // remain.
            controller.setPendingSettings(tabsFragment.getPendingSettings());
        }
    }

}
