/*
 * Drives NFC work for a WLR tag screen. It turns on foreground dispatch for NfcV tags, and on each
 * tap it either queues the pending settings for writing or queues a read, all onto the
 * NfcTagReader's handler. The reader reports back through the listeners wired in the constructor,
 * and the failure handlers turn status codes into messages on the WlrView while counting starts,
 * completions and failures for Crashlytics and Answers. Calls go in order: construct, init with
 * the activity and view, refreshAdapter while in front, pause when leaving, destroy at the end.
 * After the last pending setting is written, a config write is queued using the device from the
 * last read.
 */
package app.wlr;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.SystemClock;

import app.device.info.DeviceInfo;
import app.nfc.BlockReader;
import app.nfc.BlockWriter;
import app.nfc.NfcTagReader;
import app.setting.Setting;
import app.setting.ValueType;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import dk.dravavia.fttool.R;

import java.util.ArrayList;
import java.util.List;

import util.LogBuilder;

public class WlrController {

    /**
     * Set in init. Every handler except setBlock uses it without a null check, so init must come
     * before any tag work.
     */
    public WlrView view;

    public final NfcTagReader tagReader;

    /**
     * The device read from the current tag. It is null from the start of each read until setBlock
     * delivers a result, and only a non-null value lets a finished batch queue writeConfig.
     */
    public DeviceInfo block;

    /**
     * These counters only feed the analytics text, and nothing in this class resets them.
     */
    public int readStarted = 0;
    public int readFailed = 0;

    public int writeStarted = 0, writeDone = 0, writeFailed = 0;

    /**
     * One-shot flags. While nfcWaitPending is true, onWriteFail may clear the status and show the
     * wait hint. flagRetryShown and updateFailShown limit their 0x28 hint or alert to the first
     * time. This class never sets any of them back.
     */
    public boolean nfcWaitPending = true;
    public boolean flagRetryShown = false, updateFailShown = false;

    /**
     * This is the list object the caller passed, not a copy. When it is null or empty, a tap reads
     * the tag instead of writing.
     */
    public List<Setting> pendingSettings;

    public WlrController() {
        super();

        // Mapping of reader listeners to handlers: status to onReadResponseFail, result to
        // onReadFail, error to onWriteFail, parse error to onParseError, tag to setBlock, entry to
        // processWriteResponse.
        tagReader = new NfcTagReader();
        tagReader.statusListener = this::onReadResponseFail;
        tagReader.listener = this::processWriteResponse;
        tagReader.resultListener = this::onReadFail;
        tagReader.errorListener = this::onWriteFail;
        tagReader.parseErrorListener = this::onParseError;
        tagReader.tagListener = this::setBlock;
    }

    public void init(Activity activity, WlrView view) {
        this.view = view;
        tagReader.activity = activity;
        // getDefaultAdapter returns null on devices without NFC, which refreshAdapter and pause
        // check for.
        tagReader.nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
    }

    /**
     * Sends NfcV tag intents to the activity while it is in front. Without an adapter (no NFC)
     * there is nothing to turn on.
     */
    public void refreshAdapter() {
        if (tagReader.nfcAdapter == null) {
            return;
        }
        // SINGLE_TOP with CLEAR_TOP delivers the tag intent to the running activity.
        Intent intent = new Intent(tagReader.activity, tagReader.activity.getClass())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(tagReader.activity, 0, intent, 0);
        // The filter and tech list together let only tags offering NfcV arrive, as
        // ACTION_TECH_DISCOVERED intents, the one action onDiscovered accepts.
        IntentFilter[] filters = new IntentFilter[]{
                new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
        };
        String[][] techList = new String[][]{
                new String[]{NfcV.class.getName()}
        };
        // While the activity is resumed, foreground dispatch gives it priority over other apps'
        // filters for such tags.
        tagReader.nfcAdapter.enableForegroundDispatch(tagReader.activity, pendingIntent, filters, techList);
    }

    /**
     * Android requires foreground dispatch to be disabled before the activity's onPause returns,
     * so this is the counterpart to refreshAdapter.
     */
    public void pause() {
        if (tagReader.nfcAdapter != null) {
            tagReader.nfcAdapter.disableForegroundDispatch(tagReader.activity);
        }
    }

    /**
     * Lets tag work already queued finish, but no result reaches the view any more.
     */
    public void destroy() {
        tagReader.activity = null;
        tagReader.nfcAdapter = null;
        tagReader.tagListener = null;
        tagReader.statusListener = null;
        tagReader.listener = null;
        tagReader.resultListener = null;
        tagReader.errorListener = null;
        tagReader.parseErrorListener = null;
        // quitSafely ends the reader's looper once the messages already due have run. Later posts
        // to that handler are dropped, so the controller cannot be used again after this.
        tagReader.handler.getLooper().quitSafely();
    }

    public void setPendingSettings(List<Setting> pendingSettings) {
        this.pendingSettings = pendingSettings;
    }

    /**
     * A tag was tapped: with settings pending they are written to it, otherwise the tag is read.
     * The tag work runs on the reader's thread, in the order posted.
     */
    public void onDiscovered(Intent intent) {
        // Other intents delivered to the activity are ignored.
        if (!NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            return;
        }
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // A new technology object for every tag
        tagReader.reader = new BlockReader(NfcV.get(tag));
        tagReader.reader.listener = tagReader::notifyStatus;
        tagReader.writer = new BlockWriter(NfcV.get(tag));

        // Both branches first close any open message dialog and call setSettingsToWrite.
        view.dismissMessageDialog();
        view.setSettingsToWrite();

        // Write branch. ++writeStarted counts this attempt before it is logged, so the first tap
        // with settings reports 1 started.
        if (pendingSettings != null && !pendingSettings.isEmpty()) {
            Crashlytics.setString("State", "WriteStart");
            Answers.getInstance().logCustom(new CustomEvent("WriteStart")
                    .putCustomAttribute("Info", "WLR2 Writings Started: " + (++writeStarted)
                            + ". Done: " + writeDone + ". Failed: " + writeFailed));
            view.showHint(R.string.settings_are_being_written);

            // A copy, as each written setting leaves the pending list on the reader's thread.
            for (Setting setting : new ArrayList<>(pendingSettings)) {
                // STRING and IPv4 values are text. Their length is posted before their value, so
                // on the reader's single thread each length update runs first. The byte cast keeps
                // the low 8 bits, so a length of 200 becomes -56.
                if (setting.getType() == ValueType.STRING || setting.getType() == ValueType.IPv4) {
                    byte length = (byte) ((String) setting.value1).length();
                    tagReader.handler.post(() -> tagReader.updateTextLength(setting, length));
                }
                tagReader.handler.post(() -> tagReader.writeSetting(setting));
            }
        } else {
            Crashlytics.setString("State", "ReadStart");
            Answers.getInstance().logCustom(new CustomEvent("ReadStart")
                    .putCustomAttribute("Info", "WLR2 Readings Started: " + (++readStarted)
                            + ". Done: ?. Failed: " + readFailed));
            // Forgets the previous tag, so no flag update goes to a tag that was not read.
            block = null;
            view.resetViews();
            view.showHint(R.string.data_is_being_read);
            // The result arrives through tagListener, which is setBlock.
            tagReader.handler.post(() -> tagReader.readTag(NfcTagReader.MemoryRegion.NT));
        }
    }

    /**
     * The status picks the message: 0x2A means read failed, 0x2B means tag
     * lost, and anything else is unknown.
     */
    public void onReadFail(int status) {
        // Clearing the status first lets the message replace the hint shown since the tap. The
        // ++readFailed in the logged text counts this failure before it is reported.
        view.clearStatus();

        int messageId;
        Crashlytics.setString("State", "ReadFail");
        Answers.getInstance().logCustom(new CustomEvent("ReadFail")
                .putCustomAttribute("Info", "WLR2 "
                        + "Readings Started: " + readStarted + ". "
                        + "Done: " + "?. Failed: " + ++readFailed));

        // A status other than these two still yields a message, unknown_error.
        switch (status) {
            case 0x2A: {
                messageId = R.string.reading_failed;
                Answers.getInstance().logCustom(new CustomEvent("ReadException")
                .putCustomAttribute("ReadException", "READ_FAIL"));
                break;
            }

            case 0x2B: {
                messageId = R.string.tag_lost;
                Answers.getInstance().logCustom(new CustomEvent("ReadException")
                .putCustomAttribute("ReadException", "TAG_LOST"));
                break;
            }

            default: {
                messageId = R.string.unknown_error;
                Answers.getInstance().logCustom(new CustomEvent("ReadException")
                .putCustomAttribute("ReadException", "DEFAULT/UNKNOWN"));
                break;
            }
        }

        view.showMessage(messageId);
    }

    public final void setBlock(DeviceInfo block) {
        this.block = block;
        // Only this handler tolerates a missing view, so a result that arrives after the view is
        // gone still updates block.
        if (this.view != null) {
            this.view.showBlock(block);
            this.view.clearStatus();
            this.view.displaySuccessfulReadMessage();
        }
    }

    /**
     * Parse failures get their own event name, ParseError. 0x2C and 0x2D have their own messages
     * and all others get unknown_error.
     */
    public void onParseError(int status) {
        int messageId;

        view.clearStatus();

        switch (status) {
            case 0x2C:
                messageId = R.string.unsupported_encoding;
                Answers.getInstance().logCustom(new CustomEvent("ParseError")
                        .putCustomAttribute("ParseError", "UNSUPPORTED_ENCODING"));
                break;

            case 0x2D:
                messageId = R.string.malformed_data;
                Answers.getInstance().logCustom(new CustomEvent("ParseError")
                        .putCustomAttribute("ParseError", "MALFORMED_DATA"));
                break;

            default:
                messageId = R.string.unknown_error;
                Answers.getInstance().logCustom(new CustomEvent("ParseError")
                        .putCustomAttribute("ParseError", "DEFAULT/UNKNOWN"));
                break;
        }

        view.showMessage(messageId);
    }

    /**
     * Called once per failed write, so several queued writes to a lost tag can call it in a row.
     * The one-shot flags keep its hints from repeating.
     */
    public void onWriteFail(int status) {
        int messageId;

        // For 0x2B (tag lost) the wait hint shows only on the first such failure. Once
        // nfcWaitPending is false, the status is no longer cleared here for any status.
        if (status == 0x2B) {
            if (nfcWaitPending) {
                view.clearStatus();
                view.showHint(R.string.nfc_wait);
                nfcWaitPending = false;
            }
        }
        else if (nfcWaitPending) view.clearStatus();

        Crashlytics.setString("State", "WriteFail");
        Answers.getInstance().logCustom(new CustomEvent("WriteFail")
                .putCustomAttribute("Info", "WLR2 "
                        + "Writings Started: " + writeStarted + ". "
                        + "Done: " + writeDone + ". Failed: " + ++writeFailed));

        // 0x28 means the flag update failed. With settings still pending, the nfc_lost hint shows
        // once; otherwise the update-fail alert shows once. Either way the switch below still
        // shows updating_tag_flag_failed.
        if (status == 0x28) {

            Answers.getInstance().logCustom(new CustomEvent("WriteException")
            .putCustomAttribute("WriteException","FLAG_UPDATE_FAIL"));

            if (pendingSettings != null && !pendingSettings.isEmpty()) {
                if (!flagRetryShown) {
                    flagRetryShown = true;

                    // Short pause between clearing the status and showing the hint
                    view.clearStatus();
                    SystemClock.sleep(400);

                    view.showHint(R.string.nfc_lost);
                }
            }
            else if (!updateFailShown) {
                updateFailShown = true;
                view.clearStatus();
                view.showAlert(R.string.nfc_update_fail);
            }
        }

        // 41 and 43 are decimal: 43 equals 0x2B, the tag-lost status tested above, and 41 is 0x29.
        switch (status) {
            case 41: {
                messageId = R.string.writing_failed;
                Answers.getInstance().logCustom(new CustomEvent("WriteException")
                .putCustomAttribute("WriteException", "WRITE_FAIL"));
                break;
            }
            case 0x28: {
                messageId = R.string.updating_tag_flag_failed;
                break;
            }
            case 43: {
                messageId = R.string.tag_lost;
                Answers.getInstance().logCustom(new CustomEvent("WriteException")
                .putCustomAttribute("WriteException", "TAG_LOST"));
                break;
            }
            default: {
                messageId = R.string.unknown_error;
                Answers.getInstance().logCustom(new CustomEvent("WriteException")
                .putCustomAttribute("WriteException", "DEFAULT/UNKNOWN"));
                break;
            }
        }

        // A message is shown for every status, after any hint or alert above.
        view.showMessage(messageId);
    }

    /**
     * Wired as statusListener, and logged under ReadResponseFail with its own cause names.
     */
    public void onReadResponseFail(int status) {
        view.clearStatus();
        int messageId;

        switch (status) {
            // 0x10 (block not available) shows the same message as a plain read failure.
            case 0x10: {
                messageId = R.string.reading_failed;
                Answers.getInstance().logCustom(new CustomEvent("ReadResponseFail")
                .putCustomAttribute("ReadFailCause", "BLOCK_NOT_AVAILABLE"));
                break;
            }
            case 0x15: {
                messageId = R.string.setting_is_read_protected;
                Answers.getInstance().logCustom(new CustomEvent("ReadResponseFail")
                .putCustomAttribute("ReadFailCause","BLOCK_IS_READ_PROTECTED"));
                break;
            }
            default: {
                Answers.getInstance().logCustom(new CustomEvent("ReadResponseFail")
                .putCustomAttribute("ReadFailCause","DEFAULT/UNKNOWN"));
                messageId = R.string.unknown_error;
                break;
            }
        }
        view.showMessage(messageId);
    }

    /**
     * result is the write status, where 0 means success. Any non-zero value logs its cause, shows
     * a generic failure and returns before settingWriteCompleted.
     */
    public final void processWriteResponse(Setting setting, int result) {
        // The length is computed only for text types and stays 0 otherwise. It appears only in the
        // log line.
        byte length = 0;

        if (setting.getType() == ValueType.STRING
                || setting.getType() == ValueType.IPv4) {
            length = (byte) ((String) setting.value1).length();
        }

        String value = setting.value1.toString();
        ValueType type = setting.getType();

        LogBuilder.create("CSI W4 processWriteResponse() -                  Addr: ").append(setting.key)
                .append(" / Group: ").append(setting.group).append(" / Header: ").append(setting.label)
                .append(" / Value:").append(value).append(" / Length:").append(length)
                .append(" / Type:").append(type).toString();

        if (result != 0) {
            switch (result) {
                case 0x13: {
                    Answers.getInstance().logCustom(new CustomEvent("WriteResponseFail")
                    .putCustomAttribute("WriteFailCause","BLOCK_NOT_SUCCESSFULLY_PROGRAMMED"));
                    break;
                }
                case 0x12: {
                    Answers.getInstance().logCustom(new CustomEvent("WriteResponseFail")
                    .putCustomAttribute("WriteFailCause","BLOCK_IS_LOCKED"));
                    break;
                }
                case 0x10: {
                    Answers.getInstance().logCustom(new CustomEvent("WriteResponseFail")
                    .putCustomAttribute("WriteFailCause","BLOCK_NOT_AVAILABLE"));
                    break;
                }
                case 0x0F: {
                    Answers.getInstance().logCustom(new CustomEvent("WriteResponseFail")
                    .putCustomAttribute("WriteFailCause", "UNKNOWN"));
                    break;
                }
                default: {
                    Answers.getInstance().logCustom(new CustomEvent("WriteResponseFail")
                    .putCustomAttribute("WriteFailCause","DEFAULT/UNKNOWN"));
                    break;
                }
            }
            view.showMessage(R.string.writing_setting_failed);
            return;
        }

        // Reached only for result 0.
        view.settingWriteCompleted(setting);

        // The batch counts as finished once pendingSettings is empty at this point, so writeDone
        // grows by one per finished batch, not per setting.
        if (pendingSettings.isEmpty()) {
            writeDone++;
            Crashlytics.setString("State", "WriteDone");
            Answers.getInstance()
                    .logCustom(new CustomEvent("WriteDone").putCustomAttribute(
                            "Info", "WLR2 Writings Started: "
                                    + writeStarted + ". Done: " + writeDone + ". Failed: " + writeFailed));
            if (this.block != null) {
                // Both values are read now, so the posted writeConfig uses this device even if
                // block changes before it runs. The short cast keeps the low 16 bits of a wider
                // id, so 0x12345 becomes 0x2345.
                DeviceInfo block = this.block;
                byte status = block.updateStatus;
                short productId = (short) block.productId;
                tagReader.handler.post(() -> tagReader.writeConfig(status, productId));
            }
        }
    }
}
