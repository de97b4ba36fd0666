/*
 * Drives a PositionScanner from one screen and serves as its ScanView, the callbacks through which
 * scan results reach the views. onCreateView fills in the presenter's context, prefs, logger and
 * view link, and wires up two clicks. The scan button either starts the chain of enabling
 * Bluetooth, asking for fine location and calling startScan, or stops the scan and resets the idle
 * state. The lock image switches filtering by trigger id on and off. Views and the media player
 * exist only between onCreateView and onDestroyView, while the presenter and its scheduler last as
 * long as the fragment.
 */
package dk.dravavia.nfctool.idttest;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.log.LogManager;
import app.logging.ui.LogFragment;
import app.logging.ui.LogSettings;
import app.scan.PositionScanner;
import app.scan.ScanColor;
import app.scan.ScanView;

import com.google.android.material.snackbar.Snackbar;

import dk.dravavia.fttool.R;
import dk.dravavia.nfctool.about.AboutActivity;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;

/**
 * Screen for the IDT scan, acting as the ScanView of its PositionScanner. onCreateView links
 * presenter.scanView to this fragment, and onDestroyView() unlinks it.
 */
public class IdttestFragment extends Fragment implements ScanView {

    /**
     * Timings are in milliseconds and alternate off and on: wait 200, vibrate 50, wait 0.
     * vibrate() passes -1, so the pattern plays once.
     */
    public static final long[] vibrationPattern = {200, 50, 0};

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The presenter is created once with the fragment, so its fields outlive each view.
     * onDestroyView resets them, and onDestroy stops its scheduler.
     */
    public final PositionScanner presenter;

    public MediaPlayer mediaPlayer;
    public LogFragment loggingFragment;
    public ImageView lockImage;
    public ImageView idImage;
    public View rootView;
    public Button scanButton;
    public TextView idHeaderText, idValueText, w9IdHeaderText, w9IdValueText;

    public Vibrator vibrator;

    public IdttestFragment() {
        presenter = new PositionScanner();
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        // The view link is cleared before stopping. timeoutTask may be null when nothing was
        // scheduled, so it is checked first.
        presenter.scanView = null;
        presenter.stopScan();
        // As after Stop: the new view starts idle, with the lock open.
        presenter.scanning = false;
        presenter.filterByTrigger = false;
        ScheduledFuture<?> future = presenter.timeoutTask;
        if (future != null) {
            future.cancel(true);
        }
        // A new player is created in each onCreateView, so the one belonging to this view is
        // released here.
        mediaPlayer.release();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The scheduler serves every view of this fragment, so it ends with the fragment.
        presenter.scheduler.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1856 must match the code used in enableBluetooth(). Any result other than RESULT_OK,
        // including cancelling, is passed as false. Other request codes are ignored.
        if (requestCode == 1856) {
            presenter.onBluetoothState(resultCode == Activity.RESULT_OK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_idt, container, false);
        // Kept for vibrate() and looked up again for each new view.
        vibrator = (Vibrator)requireContext().getSystemService(Context.VIBRATOR_SERVICE);

        // One player per view, which playRawResource reuses for every sound.
        mediaPlayer = new MediaPlayer();

        scanButton = rootView.findViewById(R.id.btnIdtScan);

        idHeaderText = rootView.findViewById(R.id.idtIDHeaderTxt);
        idValueText = rootView.findViewById(R.id.idtIDTxt);

        w9IdHeaderText = rootView.findViewById(R.id.idtW9IDHeaderTxt);
        w9IdValueText = rootView.findViewById(R.id.idtW9IDTxt);

        idImage = rootView.findViewById(R.id.idtImage);

        // When idle, the click only calls enableBluetooth(), which asks for Bluetooth; the answer
        // arrives in onActivityResult. When scanning, the click stops the scan, restores the idle
        // texts, icon and colour, and cancels any scheduled task.
        scanButton.setOnClickListener(view -> {
            if (!presenter.scanning) {
                if (presenter.scanView != null) {
                    presenter.scanView.enableBluetooth();
                }
            }
            else {
                presenter.stopScan();
                if (presenter.scanView != null) {
                    // Restores the idle labels by putting the idt_id and w9_id resources into the
                    // two value texts.
                    presenter.scanView.setButtonText(R.string.btn_start_idt_scan);
                    presenter.scanView.showPositionText(presenter.context.getResources().getString(R.string.idt_id));
                    presenter.scanView.setStatusText(presenter.context.getResources().getString(R.string.w9_id));
                    presenter.scanView.setIcon(presenter.context.getDrawable(R.drawable.ic_lock_open));
                    presenter.scanView.setColor(ScanColor.COLOR_PASSIVE);
                    // The scheduled task is cancelled with interruption allowed. It is null when
                    // nothing was scheduled.
                    ScheduledFuture<?> future = presenter.timeoutTask;
                    if (future != null) {
                        future.cancel(true);
                    }
                }
                // These resets run even with no view attached, leaving the presenter idle with an
                // open lock and empty trigger ids. A later lock tap then copies an empty
                // lastTriggerId.
                presenter.scanning = false;
                presenter.filterByTrigger = false;
                presenter.triggerFilter = "";
                presenter.lastTriggerId = "";
            }
        });

        // The presenter reads its context and prefs from these fields, and the click handlers
        // above use the context once they run.
        presenter.context = getContext();
        presenter.prefs = PreferenceManager.getDefaultSharedPreferences(presenter.context);

        lockImage = rootView.findViewById(R.id.lockImage);
        lockImage.setOnClickListener(view -> {
            if (presenter.filterByTrigger) {
                presenter.filterByTrigger = false;
                if (presenter.scanView != null) {
                    presenter.scanView.setIcon(presenter.context.getDrawable(R.drawable.ic_lock_open));
                }
            }
            else {
                // Locking copies the latest trigger id into triggerFilter; unlocking only clears
                // the flag. Example: a tap while lastTriggerId is A leaves triggerFilter A and
                // filterByTrigger true.
                presenter.filterByTrigger = true;
                presenter.triggerFilter = presenter.lastTriggerId;
                if (presenter.scanView != null) {
                    presenter.scanView.setIcon(presenter.context.getDrawable(R.drawable.ic_lock));
                }
            }
        });

        presenter.logger = new LogManager(requireContext().getApplicationContext());
        presenter.scanView = this;
        // setButtonText acts on the scanButton found above.
        setButtonText(R.string.btn_start_idt_scan);
        // setColor also tints lockImage, so it has to run after lockImage is looked up.
        setColor(ScanColor.COLOR_PASSIVE);

        return rootView;
    }

    /**
     * Starts the scan at once when fine location is granted. Otherwise it asks with code 8751, and
     * the answer arrives in onRequestPermissionsResult(int, String[], int[]).
     */
    @Override
    public void onBluetoothReady() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 8751);
        } else {
            presenter.startScan(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 8751) {
            // An empty grantResults, as when the request is cancelled, counts as denied and passes
            // false.
            presenter.startScan(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_action_logging:
                // Kept in a field so showLogSettings can fill the dialog's views. It stays null
                // until this menu item is chosen.
                loggingFragment = new LogFragment();
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

                Fragment prev = getChildFragmentManager().findFragmentByTag("fragment_idt_logging");
                // Removing a dialog left under the same tag keeps two from showing at once.
                if (prev != null) {
                    transaction.remove(prev);
                }

                transaction.addToBackStack(null);
                // show adds the dialog and commits the transaction, so the removal above and the
                // back stack entry take effect together.
                loggingFragment.show(transaction, "fragment_idt_logging");
                return true;
            case R.id.menu_action_about:
                startActivity(new Intent(getContext(), AboutActivity.class));
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Nothing is inflated here; the item must already be in the menu, and this only makes it
        // visible.
        menu.findItem(R.id.menu_action_logging).setVisible(true);
    }

    public final void playRawResource(int resId)  throws IOException {
        // reset puts the player back in its idle state, which setDataSource requires when the
        // player has been used before.
        mediaPlayer.reset();
        mediaPlayer.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setLegacyStreamType(AudioManager.STREAM_ALARM)
                        .build());
        AssetFileDescriptor afd = getResources().openRawResourceFd(resId);
        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The descriptor is closed once the data source is set. prepare() then loads synchronously
        // and may throw IOException to the caller.
        afd.close();
        mediaPlayer.prepare();
    }

    public void setEmailLog(String email) {
        SharedPreferences.Editor editor = presenter.prefs.edit();
        // The key is the string resource pref_email_log; apply saves in the background without
        // waiting.
        editor.putString(presenter.context.getResources().getString(R.string.pref_email_log), email);
        editor.apply();
    }

    @Override
    public void showLogSettings(LogSettings logSettings) {
        // loggingFragment is null until the logging menu item has been used, and until then the
        // settings are dropped.
        if (loggingFragment != null) {
            loggingFragment.fileNameTv.setText(logSettings.fileName);
            loggingFragment.emailTv.setText(logSettings.email);
            loggingFragment.systemLogCheckBox.setChecked(logSettings.systemLog);
        }
    }

    @Override
    public void showErrorMessage(final int messageId) {
        // Posting to the main looper lets callers on other threads show the Snackbar.
        mainHandler.post(() ->
                Snackbar.make(rootView, messageId, Snackbar.LENGTH_SHORT).show());
    }

    @Override
    public void setColor(ScanColor scanColor) {
        int colorId;
        // A new position is green, a timeout red and the idle state gray; any other ScanColor
        // leaves the colours unchanged.
        switch(scanColor) {
            case COLOR_NEW_POSITION_RECEIVED:
                colorId = R.color.greenPosition;
                break;
            case COLOR_POSITION_TIMEOUT:
                colorId = R.color.redPosition;
                break;
            case COLOR_PASSIVE:
                colorId = R.color.grayPosition;
                break;
            default:
                return;
        }
        // Example: COLOR_POSITION_TIMEOUT gives redPosition to both headers, both values and both
        // images.
        idHeaderText.setTextColor(getResources().getColor(colorId));
        idValueText.setTextColor(getResources().getColor(colorId));
        w9IdHeaderText.setTextColor(getResources().getColor(colorId));
        w9IdValueText.setTextColor(getResources().getColor(colorId));
        idImage.setColorFilter(getResources().getColor(colorId));
        lockImage.setColorFilter(getResources().getColor(colorId));
    }

    @Override
    public void showPositionText(String positionText) {
        idValueText.setText(positionText);
    }

    @Override
    public void setStatusText(String statusText) {
        w9IdValueText.setText(statusText);
    }

    @Override
    public void enableBluetooth() {
        // 1856 must match the check in onActivityResult(int, int, Intent).
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1856);
    }

    @Override
    public void setIcon(Drawable drawable) {
        // The lock image also serves as the status icon, so setIcon changes what the lock shows.
        lockImage.setImageDrawable(drawable);
    }

    @Override
    public void setButtonText(int textId) {
        scanButton.setText(textId);
    }

    @Override
    public void onNewPosition() {
        try {
            // Each position reloads the sound into the same player before starting it.
            playRawResource(R.raw.position_received);
            mediaPlayer.start();
        } catch (IOException e) {
            // Sound is skipped if the resource cannot be loaded
        }

    }

    @Override
    public void vibrate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A repeat index of -1 plays the waveform once; the older call below API 26 gets the
            // same arguments.
            vibrator.vibrate(VibrationEffect.createWaveform(vibrationPattern, -1));
        } else {
            //deprecated in API 26
            vibrator.vibrate(vibrationPattern, -1);
        }
    }
}
