/*
 * Runs NFC read and write sessions for a WlrView and turns their results into dialogs, messages
 * and analytics events. One NfcHandler is owned for the presenter's lifetime, and its callbacks
 * are wired to the process* methods and display(), so results arrive later and separately from the
 * call that started them. process() is the entry point for a discovered tag: if settingsToWrite is
 * non-empty it writes each setting, otherwise it clears the view and starts a device read. A
 * successful read stores the device through display(). After a successful write response, if the
 * pending list is empty, that stored device is used to notify the tag. Counters and per-session
 * flags are shared between process() and the failure callbacks; each flag is reset when a write
 * session starts.
 */
package dk.dravavia.nfctool.wlr;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.SystemClock;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import app.device.info.DeviceInfo;
import app.setting.Setting;
import app.setting.ValueType;
import dk.dravavia.nfctool.R;
import dk.dravavia.nfctool.core.Presenter;
import dk.dravavia.nfctool.nfc.NfcHandler;

import java.util.List;

public class WlrPresenter implements Presenter<WlrView> {

    private static final String TAG = WlrPresenter.class.getSimpleName();

    // CSI Probe
    private int iReadStartCount = 0;
    /**
     * These counters only feed the Info text of analytics events. Each is incremented inside the
     * string concatenation at the moment it is reported, so the third write start logs "Started:
     * 3".
     */
    private int iReadFailCount = 0;
    private int iWriteStartCount = 0;
    private int iWriteDoneCount = 0;
    private int iWriteFailCount = 0;
    /**
     * Stays true from the start of a write session until the first tag-lost write exception
     * replaces the progress dialog with the wait message. Other exceptions dismiss the dialog
     * while it is still true.
     */
    private boolean writeInit = true;
    /**
     * Together with updateFlagFail, this guards prominentUserFeedback() so each of its dialogs
     * appears at most once per write session; process() resets both.
     */
    private boolean nfcLost = false;
    private boolean updateFlagFail = false;

    /**
     * This is the last device delivered by display(). process() clears it when a read starts, and
     * a write session reads it to decide whether to notify the tag.
     */
    private DeviceInfo device;
    /**
     * The caller's list reference is kept as-is, so changes to that list are seen both by
     * process() and by the isEmpty() check in processWriteResponse().
     */
    private List<Setting> settingsToWrite;
    private WlrView view;
    private final NfcHandler nfcHandler;

    /**
     * Callbacks are registered once and act on whatever view is attached when they fire; with no
     * view attached, a result is dropped (display() still keeps the device).
     */
    public WlrPresenter() {
        nfcHandler = new NfcHandler();
        nfcHandler.setReadResponseCallback(this::processReadResponse);
        nfcHandler.setOnDataWritten(this::processWriteResponse);
        nfcHandler.setOnReadingException(this::processReadException);
        nfcHandler.setOnWritingException(this::processWriteException);
        nfcHandler.setOnParseError(this::processParseError);
        nfcHandler.setOnDeviceParseCompleted(this::display);
    }

    @Override
    public void onViewAttached(WlrView view) {
        this.view = view;
    }

    @Override
    public void onViewDetached() {
        view = null;
    }

    public void enableForegroundDispatch() {
        nfcHandler.enableForegroundDispatch();
    }

    public void disableForegroudDispatch() {
        nfcHandler.disableForegroundDispatch();
    }

    public void setContext(Activity context) {
        nfcHandler.setContext(context);
    }

    public void cleanup() {
        nfcHandler.cleanup();
    }

    public void setSettingsToWrite(List<Setting> settingsToWrite) {
        this.settingsToWrite = settingsToWrite;
    }

    /**
     * The device is stored even when no view is attached, so a later write session can still
     * notify the tag with it.
     */
    private void display(DeviceInfo device) {
        this.device = device;
        if (view != null) {
            view.setDevice(device);
            view.dismissProgressDialog();
            view.displaySuccessfulReadMessage();
        }
    }

    /**
     * Only ACTION_TECH_DISCOVERED intents are handled; any other action is ignored.
     */
    public void process(Intent intent) {
        String action = intent.getAction();
        if (action.equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // The tag goes to the handler first; the read or write requests below are made on the
            // same handler afterwards.
            nfcHandler.process(tag);

            view.dismissMessageDialog();
            // This is asked before the write/read decision below, which reads this presenter's
            // settingsToWrite field.
            view.setSettingsToWrite();

            if (settingsToWrite != null && !settingsToWrite.isEmpty()) {
                // CSI Probe
                Crashlytics.setString("State", "WriteStart");
                Answers.getInstance().logCustom(new CustomEvent("WriteStart")
                        .putCustomAttribute("Info", "WLR2 Writings Started: " + (++iWriteStartCount) + ". Done: " + iWriteDoneCount + ". Failed: " + iWriteFailCount));
                Log.d(TAG, "State: Write");

                // Resetting these lets the wait, NFC-lost and flag-fail dialogs show again in this
                // new session.
                writeInit = true;
                nfcLost = false;
                updateFlagFail = false;
                view.displayProgressDialog(R.string.settings_are_being_written);

                presentPassword();

                // Log and write each pending setting
                for(Setting setting : settingsToWrite) {

                    byte length = 0; // Discrete Settings Value Length

                    if ((setting.getType() == ValueType.STRING) || (setting.getType() == ValueType.IPv4)) {
                        length = (byte) ((String) setting.value1).length();
                        // For text types, the length is set on the handler before that setting's
                        // writeSetting call.
                        nfcHandler.updateTextLength(setting, length);
                    }

                    String strSettingValue = setting.value1.toString();
                    Log.d(TAG, "CSI W1 process() - Write Pending Setting -       Addr: " + setting.key + " / Group: " + setting.group + " / Header: " + setting.label + " / Value:" + strSettingValue + " / Length:" + length + " / Type:" + setting.getType());

                    // Writes are issued one after another in list order, and each result returns
                    // separately through processWriteResponse or processWriteException.
                    nfcHandler.writeSetting(setting);
                }
            } else {
                // CSI Probe
                Crashlytics.setString("State", "ReadStart");
                Answers.getInstance().logCustom(new CustomEvent("ReadStart")
                        .putCustomAttribute("Info", "WLR2 Readings Started: " + (++iReadStartCount) + ". Done: ?. Failed: " + iReadFailCount));
                Log.d(TAG, "State: Read");

                // Cleared before reading, so a failed read leaves no earlier device for a later
                // write session to notify.
                device = null;
                view.clearCurrentValues();
                view.displayProgressDialog(R.string.data_is_being_read);

                presentPassword();

                // On success the result comes back through display(); on failure it comes through
                // processReadResponse, processReadException or processParseError.
                nfcHandler.readDeviceData(NfcHandler.APP_READER.NT);
            }
        }
    }

    /**
     * Shows the approach dialog; a view must be attached.
     */
    public void initSync() {
        view.displayApproachDialog();
    }

    /**
     * Status 0x00 is success and every other value is a failure. The length is recomputed here
     * only for the log line.
     */
    private void processWriteResponse(Setting setting, int status) {
        if (view == null) return;

        byte length = 0; // Discrete Settings Value Length

        if ((setting.getType() == ValueType.STRING) || (setting.getType() == ValueType.IPv4)) {
            length = (byte) ((String) setting.value1).length();
        }

        String strSettingValue = setting.value1.toString();
        Log.d(TAG, "CSI W4 processWriteResponse() -                  Addr: " + setting.key + " / Group: " + setting.group + " / Header: " + setting.label + " / Value:" + strSettingValue + " / Length:" + length + " / Type:" + setting.getType());

        switch (status) {
            case 0x00:
                Log.d(TAG, "CSI W5 WRITE SUCCESSFUL");

                view.settingWriteCompleted(setting);

                // The done event and the tag notification happen only if the pending list is empty
                // when this response arrives; otherwise only settingWriteCompleted runs.
                if (settingsToWrite.isEmpty()) {
                    // CSI Probe
                    Crashlytics.setString("State", "WriteDone");
                    Answers.getInstance().logCustom(new CustomEvent("WriteDone")
                            .putCustomAttribute("Info", "WLR2 Writings Started: " + iWriteStartCount + ". Done: " + (++iWriteDoneCount) + ". Failed: " + iWriteFailCount));
                    Log.d(TAG, "State: WriteDone");

                    if (device != null) {
                        Log.d(TAG, "CSI W5 WRITE SUCCESSFUL - Update Flag - ONCE!");
                        // The product id is narrowed to short. This step is skipped when no device
                        // has been read into this presenter.
                        nfcHandler.notifyTag(device.updateStatus, (short) device.productId);
                    }
                }
                break;
            // Each failure code logs its own cause label, but all of them, including the default
            // branch, show the same writing_setting_failed message.
            case 0x10:
                Answers.getInstance().logCustom(new CustomEvent("WriteResponseFail")
                        .putCustomAttribute("WriteFailCause", "BLOCK_NOT_AVAILABLE")); // CSI Statistics
                Log.d(TAG, "\t\tWriteResponseFail: CSI BLOCK_NOT_AVAILABLE");
                view.displayErrorMessage(R.string.writing_setting_failed);
                break;
            case 0x12:
                Answers.getInstance().logCustom(new CustomEvent("WriteResponseFail")
                        .putCustomAttribute("WriteFailCause", "BLOCK_IS_LOCKED")); // CSI Statistics
                Log.d(TAG, "\t\tWriteResponseFail: CSI BLOCK_IS_LOCKED");
                view.displayErrorMessage(R.string.writing_setting_failed);
                break;
            case 0x13:
                Answers.getInstance().logCustom(new CustomEvent("WriteResponseFail")
                        .putCustomAttribute("WriteFailCause", "BLOCK_NOT_SUCCESSFULLY_PROGRAMMED")); // CSI Statistics
                Log.d(TAG, "\t\tWriteResponseFail: CSI BLOCK_NOT_SUCCESSFULLY_PROGRAMMED");
                view.displayErrorMessage(R.string.writing_setting_failed);
                break;
            case 0x0F:
                Answers.getInstance().logCustom(new CustomEvent("WriteResponseFail")
                        .putCustomAttribute("WriteFailCause", "UNKNOWN")); // CSI Statistics
                Log.d(TAG, "\t\tWriteResponseFail: CSI UNKNOWN");
                view.displayErrorMessage(R.string.writing_setting_failed);
                break;
            default:
                Answers.getInstance().logCustom(new CustomEvent("WriteResponseFail")
                        .putCustomAttribute("WriteFailCause", "DEFAULT/UNKNOWN")); // CSI Statistics
                Log.d(TAG, "\t\tWriteResponseFail: CSI DEFAULT/UNKNOWN");
                view.displayErrorMessage(R.string.writing_setting_failed);
        }
    }

    /**
     * Every call counts one write failure, even repeated ones in the same session. With writeInit
     * true, status 43 swaps the progress dialog for nfc_wait and clears writeInit, so a second 43
     * leaves the dialog alone. Other statuses only dismiss the dialog while writeInit is still
     * true.
     */
    public void processWriteException(int status) {
        if (view == null) return;
        if (status == 43) { // Tag lost
            if (writeInit) {
                view.dismissProgressDialog();
                Log.d(TAG, "\t\tCSI processWriteException(): Wait...");
                view.displayProgressDialog(R.string.nfc_wait);
                writeInit = false;
            }
        } else {
            if (writeInit)
            {
                view.dismissProgressDialog();
            }
        }

        // CSI Probe
        Crashlytics.setString("State", "WriteFail");
        Answers.getInstance().logCustom(new CustomEvent("WriteFail")
                .putCustomAttribute("Info", "WLR2 Writings Started: " + iWriteStartCount + ". Done: " + iWriteDoneCount + ". Failed: " + (++iWriteFailCount)));

        switch (status) {
            case 40:
                Answers.getInstance().logCustom(new CustomEvent("WriteException")
                        .putCustomAttribute("WriteException", "FLAG_UPDATE_FAIL")); // CSI Statistics
                Log.d(TAG, "\t\tCSI processWriteException(): FLAG_UPDATE_FAIL");
                // Status 40 first gives the prominent feedback dialog, then shows the flag-update
                // error message.
                prominentUserFeedback();
                view.displayErrorMessage(R.string.updating_tag_flag_failed);
                break;
            case 41:
                Answers.getInstance().logCustom(new CustomEvent("WriteException")
                        .putCustomAttribute("WriteException", "WRITE_FAIL")); // CSI Statistics
                Log.d(TAG, "\t\tCSI processWriteException(): WRITE_FAIL");
                view.displayErrorMessage(R.string.writing_failed);
                break;
            case 43:
                Answers.getInstance().logCustom(new CustomEvent("WriteException")
                        .putCustomAttribute("WriteException", "TAG_LOST")); // CSI Statistics
                Log.d(TAG, "\t\tCSI processWriteException(): TAG_LOST");
                view.displayErrorMessage(R.string.tag_lost);
                break;
            default:
                Answers.getInstance().logCustom(new CustomEvent("WriteException")
                        .putCustomAttribute("WriteException", "DEFAULT/UNKNOWN")); // CSI Statistics
                Log.d(TAG, "\t\tCSI processWriteException(): DEFAULT/UNKNOWN");
                view.displayErrorMessage(R.string.unknown_error);
        }
    }

    /**
     * With settings still pending, this dismisses the progress dialog, blocks the calling thread
     * for 400 ms and shows nfc_lost. Otherwise it shows the nfc_update_fail dialog. Either branch
     * runs once per write session.
     */
    private void prominentUserFeedback() {
        if ((settingsToWrite != null) && !settingsToWrite.isEmpty()) {
            if (!nfcLost) {
                nfcLost = true;
                view.dismissProgressDialog();
                SystemClock.sleep(400);
                view.displayProgressDialog(R.string.nfc_lost);
            }
        } else {
            if (!updateFlagFail) {
                updateFlagFail = true;
                view.dismissProgressDialog();
                view.displayDialog(R.string.nfc_update_fail);
            }
        }
    }

    /**
     * Read status failures dismiss the progress dialog first, then map 0x10 and 0x15 to specific
     * messages; any other status shows unknown_error. No counters change here.
     */
    public void processReadResponse(int status) {
        if (view == null) return;
        view.dismissProgressDialog();
        switch (status) {
            case 0x10:
                Answers.getInstance().logCustom(new CustomEvent("ReadResponseFail")
                        .putCustomAttribute("ReadFailCause", "BLOCK_NOT_AVAILABLE")); // CSI Statistics
                Log.d(TAG, "\t\tReadResponseFail: CSI BLOCK_NOT_AVAILABLE");
                view.displayErrorMessage(R.string.reading_failed);
                break;
            case 0x15:
                Answers.getInstance().logCustom(new CustomEvent("ReadResponseFail")
                        .putCustomAttribute("ReadFailCause", "BLOCK_IS_READ_PROTECTED")); // CSI Statistics
                Log.d(TAG, "\t\tReadResponseFail: CSI BLOCK_IS_READ_PROTECTED");
                view.displayErrorMessage(R.string.setting_is_read_protected);
                break;
            default:
                Answers.getInstance().logCustom(new CustomEvent("ReadResponseFail")
                        .putCustomAttribute("ReadFailCause", "DEFAULT/UNKNOWN")); // CSI Statistics
                Log.d(TAG, "\t\tReadResponseFail: CSI DEFAULT/UNKNOWN");
                view.displayErrorMessage(R.string.unknown_error);
        }
    }

    /**
     * Each call increments the read-fail counter before the status is mapped to a message.
     */
    public void processReadException(int status) {
        if (view == null) return;
        view.dismissProgressDialog();

        // CSI Probe
        Crashlytics.setString("State", "ReadFail");
        Answers.getInstance().logCustom(new CustomEvent("ReadFail")
                .putCustomAttribute("Info", "WLR2 Readings Started: " + iReadStartCount + ". Done: ?. Failed: " + (++iReadFailCount)));

        switch (status) {
            case 42:
                Answers.getInstance().logCustom(new CustomEvent("ReadException")
                        .putCustomAttribute("ReadException", "READ_FAIL")); // CSI Statistics
                Log.d(TAG, "\t\tCSI processReadException(): READ_FAIL");
                view.displayErrorMessage(R.string.reading_failed);
                break;
            case 43:
                Answers.getInstance().logCustom(new CustomEvent("ReadException")
                        .putCustomAttribute("ReadException", "TAG_LOST")); // CSI Statistics
                Log.d(TAG, "\t\tCSI processReadException(): TAG_LOST");
                view.displayErrorMessage(R.string.tag_lost);
                break;
            default:
                Answers.getInstance().logCustom(new CustomEvent("ReadException")
                        .putCustomAttribute("ReadException", "DEFAULT/UNKNOWN")); // CSI Statistics
                Log.d(TAG, "\t\tCSI processReadException(): DEFAULT/UNKNOWN");
                view.displayErrorMessage(R.string.unknown_error);
        }
    }

    /**
     * Parse errors dismiss the progress dialog and show a message per status, but unlike the
     * exception handlers they touch no counters.
     */
    public void processParseError(int status) {
        if (view == null) return;
        view.dismissProgressDialog();
        switch (status) {
            case 44:
                view.displayErrorMessage(R.string.unsupported_encoding);
                Answers.getInstance().logCustom(new CustomEvent("ParseError")
                        .putCustomAttribute("ParseError", "UNSUPPORTED_ENCODING")); // CSI Statistics
                Log.d(TAG, "\t\tCSI processParseError(): UNSUPPORTED_ENCODING");
                break;
            case 45:
                Answers.getInstance().logCustom(new CustomEvent("ParseError")
                        .putCustomAttribute("ParseError", "MALFORMED_DATA"));
                Log.d(TAG, "\t\tCSI processParseError(): MALFORMED_DATA");
                view.displayErrorMessage(R.string.malformed_data);
                    break;
            default:
                Answers.getInstance().logCustom(new CustomEvent("ParseError")
                        .putCustomAttribute("ParseError", "DEFAULT/UNKNOWN")); // CSI Statistics
                Log.d(TAG, "\t\tCSI processParseError(): DEFAULT/UNKNOWN");
                view.displayErrorMessage(R.string.unknown_error);
        }
    }

    /**
     * Called in both branches of process() before any read or write request; at present it only
     * logs.
     */
    private void presentPassword() {
        // Presenting the password is currently disabled
        Log.d(TAG, "presentPassword - DISABLED.");
    }

}
