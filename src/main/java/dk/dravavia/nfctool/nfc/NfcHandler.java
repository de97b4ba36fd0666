/*
 * Drives reads and writes of an NfcV tag for an Activity. setContext supplies the adapter, and
 * enableForegroundDispatch routes NfcV tag intents back to that activity. process(tag) must run
 * for each tag before any read or write, because it builds the NfcReader and NfcWriter that every
 * other method uses. Most methods post their tag work to one background HandlerThread, so posted
 * work runs one item at a time in posting order and reports only through the listener fields;
 * readDeviceInfo and readSettings run on the caller's thread instead. The parsed header kept in
 * device sizes the later group and settings reads, so it must be read first.
 */
package dk.dravavia.nfctool.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcV;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.device.info.DeviceInfo;
import app.device.info.UpdateStatus;
import app.groups.DeviceGroup;
import app.nfc.CountListener;
import app.nfc.EntryListener;
import app.nfc.ProgressListener;
import app.nfc.TagParser;
import app.nfc.ValueListener;
import app.setting.Setting;
import app.setting.ValueType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NfcHandler {
    private static final String TAG = NfcHandler.class.getSimpleName();

    private TagParser nfcParser;
    private NfcReader nfcReader;
    private NfcWriter nfcWriter;
    private NfcAdapter nfcAdapter;
    private Activity activity;
    private Handler handler;
    /**
     * Last parsed header. The read methods write it, readDeviceData doing so from the tag thread,
     * and readGroups, readSettings and setConfigUpdatedFlag read it.
     */
    private DeviceInfo device;

    public DeviceInfo getDeviceInfo() {
        return device;
    }

    private EntryListener onDataWritten;
    private OnDataWrittenEF onDataWrittenEF;
    private ValueListener<DeviceInfo> deviceParseCompleted;
    private CountListener onParseError;
    private OnReadingException onReadingException;
    private OnWritingException onWritingException;
    private OnSimpleDataWriteResponse onSimpleDataWriteResponse;
    private ProgressListener responseCallback;
    private int iReadDoneCount = 0;

    /**
     * The thread lives until cleanup quits its looper, and every handler.post below runs on it.
     */
    public NfcHandler() {
        // Background thread used for all tag communication
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        nfcParser = new TagParser();
    }

    /**
     * Must be called before enableForegroundDispatch, which uses both activity and nfcAdapter.
     * getDefaultAdapter returns null on a device without NFC, which disableForegroundDispatch
     * checks for.
     */
    public void setContext(Activity activity) {
        this.activity = activity;
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
    }

    public void process(Tag tag) {
        // Always make sure to get a NEW nfc object. NFCV specific
        nfcWriter = new NfcWriter(NfcV.get(tag));
        nfcReader = new NfcReader(NfcV.get(tag));
        // The lambda reads responseCallback each time it fires, so a listener set later by
        // setReadResponseCallback still receives the reader's error codes.
        nfcReader.setResponseCallback(error -> {
            if (responseCallback != null) {
                responseCallback.onProgress(error);
            }
        });
    }

    /**
     * Writes the password at address on the tag thread and passes the writer's result byte to
     * onDataWrittenEF as type PWD. A lost tag reports 43 and other I/O failures 41; an encoding
     * failure goes to onParseError as 44.
     */
    public void presentPassword(short address, byte[] password) {
        handler.post(() -> {
            try {
                byte result = nfcWriter.writePresentPassword(address, password);
                if (onDataWrittenEF != null)
                    onDataWrittenEF.result("Password presented", OnDataWrittenEF.WRITE_TYPE.PWD, result);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "writeSettingEF: ", e);

                //Parsing
                if (onParseError != null)
                    onParseError.onCount(44);
            } catch (TagLostException e) {
                Log.e(TAG, "writeSettingEF: ", e);

                //Writing
                if (onWritingException != null)
                    onWritingException.result(43);
            } catch (IOException e) {
                Log.e(TAG, "writeSettingEF: ", e);

                //Writing
                if (onWritingException != null)
                    onWritingException.result(41);
            }
        });
    }

    /**
     * Reads the header synchronously, so it blocks the caller on tag I/O. After a failure has been
     * reported through the listeners, device is returned unchanged, which may be null or a header
     * from an earlier tag.
     */
    public DeviceInfo readDeviceInfo(APP_READER reader) {
        try {
            device = nfcParser.parseHeader(readDevice(reader));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "readDeviceData: ", e);

            //Parsing
            if (onParseError != null)
                onParseError.onCount(44);
        } catch (TagLostException e) {
            Log.e(TAG, "readDeviceData: ", e);

            //Reading
            if (onReadingException != null)
                onReadingException.result(43);
        } catch (Exception e) {
            Log.e(TAG, "readDeviceData: ", e);

            //Reading
            if (onReadingException != null)
                onReadingException.result(-1);
        }
        return device;
    }

    /**
     * Reads the header first so that device.numberOfParameters is current, then reads that many
     * 21-block records. If the header read fails, readDeviceInfo has already reported it and this
     * goes on with whatever device held; any later exception ends in an empty list.
     */
    public List<Setting> readSettings(APP_READER reader) {
        try {
            readDeviceInfo(reader);
            byte[] addressedinfo = readSettings();
            return nfcParser.parseEntries(addressedinfo, device.numberOfParameters);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "readDeviceData: ", e);

            //Parsing
            if (onParseError != null)
                onParseError.onCount(44);
        } catch (TagLostException e) {
            Log.e(TAG, "readDeviceData: ", e);

            //Reading
            if (onReadingException != null)
                onReadingException.result(43);
        } catch (Exception e) {
            Log.e(TAG, "readDeviceData: ", e);

            //Reading
            if (onReadingException != null)
                onReadingException.result(-1);
        }
        // Collections.emptyList is immutable, so callers must not add to the list returned on
        // failure.
        return Collections.emptyList();
    }

    /**
     * Posts the full read and returns at once with the device held before this call, not the one
     * being read. The new DeviceInfo, with its groups filled, arrives through
     * deviceParseCompleted. The header must be parsed first because readGroups and readSettings
     * size their reads from it.
     */
    public DeviceInfo readDeviceData(APP_READER reader) {
        handler.post(() -> {
            try {
                byte[] deviceInfo = readDevice(reader);
                device = nfcParser.parseHeader(deviceInfo);

                byte[] groupinfo = readGroups();
                List<DeviceGroup> groups = nfcParser.parseRecords(groupinfo, device.numberOfGroups);

                byte[] addressedinfo = readSettings();

                List<Setting> settings = nfcParser.parseEntries(addressedinfo, device.numberOfParameters);
                // Assign each setting to its group (group numbers start at 1)

                for (int index = 0; index < groups.size(); index++) {

                    List<Setting> intermediateList = new ArrayList<>();

                    for (Setting setting : settings) {

                        // Group index 0 takes settings whose group is 1, index 1 takes group 2,
                        // and so on. A setting with group 0 or above groups.size() lands in no
                        // list, and every setting is checked once per group.
                        if (setting.group == (index + 1)) {
                            intermediateList.add(setting);
                            byte valueLength = setting.getExtra();

                            String indValue = setting.value1.toString();

                            Log.d(TAG, "CSI R2 readDeviceData() - Add Setting            Addr: "
                                    + setting.key + " / Group: " + setting.group +
                                    " / Header: " + setting.label + " / Value:" + indValue +
                                    " / Length:" + valueLength + " / Type:" + setting.getType());
                        }
                    }

                    // Replaces whatever list the parsed group held with the matched settings,
                    // which is empty if none matched.
                    groups.get(index).devices = intermediateList;
                }

                device.groups = groups;

                Log.d(TAG, "CSI R3 ********************************************************************************************");

                // device is published only here, after all three reads succeed. Any exception
                // above skips this and goes to a listener instead: 45 for
                // IllegalArgumentException, 44 for encoding, 43 for a lost tag and -1 for anything
                // else.
                if (deviceParseCompleted != null) {
                    deviceParseCompleted.onValue(device);
                    Log.d(TAG, "State: ReadDone");
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "readDeviceData: ", e);

                //Parsing
                if (onParseError != null)
                    onParseError.onCount(45);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "readDeviceData: ", e);

                //Parsing
                if (onParseError != null)
                    onParseError.onCount(44);
            } catch (TagLostException e) {
                Log.e(TAG, "readDeviceData: ", e);

                //Reading
                if (onReadingException != null)
                    onReadingException.result(43);
            } catch (Exception e) {
                Log.e(TAG, "readDeviceData: ", e);

                //Reading
                if (onReadingException != null)
                    onReadingException.result(-1);
            }
        });
        return device;
    }

    /**
     * Writes the single block {1, 0, 0, 0} at block 1949, three blocks before the area at 1952
     * that writeIotHubConStr fills. Success calls no listener; only a failure is reported, as 40.
     */
    public void writeIotHubConStrValid() {

        handler.post(() -> {
            try {
                byte[] defValidCoonStr = {0x01, 0x0, 0x0, 0x0};
                nfcWriter.writeSingleBlock((short) 1949, defValidCoonStr);
            } catch (IOException e) {
                Log.e(TAG, "writeSetting: ", e);
                //Writing
                if (onWritingException != null)
                    onWritingException.result(40);
            }
        });
    }

    /**
     * Fits the string into a 256-byte buffer, which is 64 four-byte blocks from block 1952, the
     * same range NfcReader.readDevice reads back for EF. The copy length is the string's char
     * count capped at 256. Example: "abc" gives a, b, c, then 0 at index 3 and zeros to the end; a
     * 300-char string copies 256 bytes with no terminator.
     */
    public void writeIotHubConStr(String iotHubConStr) {
        handler.post(() -> {
            try {
                Log.d(TAG, "iotHubConStr length:: " + iotHubConStr.length());
                int iotHubStrLen = 256;
                if (iotHubConStr.length() < 256)
                    iotHubStrLen = iotHubConStr.length();
                byte[] iotHubStr = iotHubConStr.getBytes("UTF-8");
                byte[] IotHubConStrBytes = new byte[256];
                System.arraycopy(iotHubStr, 0, IotHubConStrBytes, 0, iotHubStrLen);
                if (iotHubStrLen < IotHubConStrBytes.length)
                    IotHubConStrBytes[iotHubStrLen] = 0; //NULL character

                byte result = nfcWriter.writeIotHubConStrBlocks((short) 1952, IotHubConStrBytes);

                if (onDataWrittenEF != null)
                    onDataWrittenEF.result(iotHubConStr, OnDataWrittenEF.WRITE_TYPE.IOT_CON, result);

            } catch (UnsupportedEncodingException e) {

                Log.e(TAG, "writeSettingEF: ", e);

                //Parsing
                if (onParseError != null)
                    onParseError.onCount(44);
            } catch (TagLostException e) {
                Log.e(TAG, "writeSettingEF: ", e);
                //Writing
                if (onWritingException != null)
                    onWritingException.result(43);
            } catch (IOException e) {
                Log.e(TAG, "writeSettingEF: ", e);

                //Writing
                if (onWritingException != null)
                    onWritingException.result(41);
            }
        });
    }

    /**
     * Writes 16 blocks (64 bytes) of the serialized setting, record blocks key + 5 through key +
     * 20, then passes the writer's result byte and the setting to onDataWritten.
     */
    public void writeSetting(Setting setting) {
        handler.post(() -> {
            try {
                byte[] settingBegArray = new byte[64];

                byte[] header_val_dec_str = nfcParser.serializeEntry(setting);

                ValueType settingType = setting.getType();

                // Bytes 20 to 83 of the serialized setting are written. The skipped 20 bytes are 5
                // blocks of 4, matching the start block address + 5. serializeEntry must return
                // at least 84 bytes, which is 21 blocks, the same per-setting record size
                // readSettings uses.
                System.arraycopy(header_val_dec_str, 20, settingBegArray, 0, 64);

                short setAdrrPos = (short) (setting.key + 5);

                // setAdrrPosLen is only logged. It is the text length for STRING and IPv4 settings
                // and 0 for every other type.
                byte setAdrrPosLen = 0;
                if (setting.getType() == ValueType.STRING || setting.getType() == ValueType.IPv4)
                    setAdrrPosLen = (byte) ((String) setting.value1).length();

                String indValue = setting.value1.toString();

                Log.d(TAG, "CSI W3 writeSetting() -                       AddrPos: " + setting.key +
                        " / Group: " + setting.group + " / Header: " + setting.label +
                        " / Value:" + indValue + " / Length:" + setAdrrPosLen + " / Type:" + setting.getType());

                byte result = nfcWriter.writeSettingBlocks(setAdrrPos, settingBegArray, settingType);

                if (onDataWritten != null)
                    onDataWritten.onEntryWritten(setting, result);

            } catch (UnsupportedEncodingException e) {

                Log.e(TAG, "writeSetting: ", e);
                Log.d(TAG, "CSI W3 writeSetting(): unsupportedEncodingException");

                //Parsing
                if (onParseError != null)
                    onParseError.onCount(44);
            } catch (TagLostException e) {
                Log.e(TAG, "writeSetting: ", e);
                Log.d(TAG, "CSI W3 writeSetting(): tagLostException");

                //Writing
                if (onWritingException != null)
                    onWritingException.result(43);
            } catch (IOException e) {
                Log.e(TAG, "writeSetting: ", e);
                Log.d(TAG, "CSI W3 writeSetting(): ioException");

                //Writing
                if (onWritingException != null)
                    onWritingException.result(41);
            }
        });
    }

    /**
     * Writes the same 16 blocks as writeSetting but reports to onDataWrittenEF with
     * setting.toString() and a write type chosen from the label.
     */
    public void writeSettingEF(Setting setting) {
        handler.post(() -> {
            try {
                byte[] settingBegArray = new byte[64];

                byte[] header_val_dec_str = nfcParser.serializeEntry(setting);

                ValueType settingType = setting.getType();

                System.arraycopy(header_val_dec_str, 20, settingBegArray, 0, 64);

                short setAdrrPos = (short) (setting.key + 5);

                byte result = nfcWriter.writeSettingBlocks(setAdrrPos, settingBegArray, settingType);

                // DNS server settings are reported with a message, all others silently
                OnDataWrittenEF.WRITE_TYPE setting_type;

                if (setting.label.toString().startsWith("DNS Server")) {
                    setting_type = OnDataWrittenEF.WRITE_TYPE.IP_MSG;
                } else {
                    setting_type = OnDataWrittenEF.WRITE_TYPE.IP_SILENT;
                }

                if (onDataWrittenEF != null)
                    onDataWrittenEF.result(setting.toString(), setting_type, result);

            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "writeSettingEF: ", e);

                //Parsing
                if (onParseError != null)
                    onParseError.onCount(44);
            } catch (TagLostException e) {
                Log.e(TAG, "writeSettingEF: ", e);

                //Writing
                if (onWritingException != null)
                    onWritingException.result(43);
            } catch (IOException e) {
                Log.e(TAG, "writeSettingEF: ", e);

                //Writing
                if (onWritingException != null)
                    onWritingException.result(41);
            }
        });
    }

    /**
     * Writes block 0, the first header block readDevice reads, as {revision, configUpdateNo low
     * byte, high byte, UPDATES_NOT_READ_BY_APP code}. Example: configUpdateNo 0x1234 gives 0x34
     * then 0x12. Success reports 1 with the result byte to onSimpleDataWriteResponse; failure
     * reports 40.
     */
    public void notifyTag(byte revision, short configUpdateNo) {
        handler.post(() -> {
            try {
                byte[] notifyTagBytes = {revision, (byte) (configUpdateNo & 0xff), (byte) (configUpdateNo >>> 8 & 0xff), UpdateStatus.UPDATES_NOT_READ_BY_APP.code};
                byte result = nfcWriter.writeSingleBlock((short) 0, notifyTagBytes);
                if (onSimpleDataWriteResponse != null)
                    onSimpleDataWriteResponse.response(1, result);
            } catch (IOException e) {
                Log.e(TAG, "writeSetting: ", e);
                //Writing
                if (onWritingException != null)
                    onWritingException.result(40);
            }
        });
    }

    /**
     * Rewrites block key + 4 of the record. Byte 0 is the low byte of flags; byte 1 moves bits
     * 14–15 of flags to bits 6–7 and ORs txtlen into the low bits; then come group and unit code.
     * Example: flags 0xC123 and txtlen 5 give 0x23 and 0xC5. txtlen above 63 spills into the kept
     * bits. Success reports nothing.
     */
    public void updateTextLength(Setting setting, byte txtlen) {
        handler.post(() -> {
            try {
                byte[] settinglen_txt = {(byte) setting.flags, (byte) ((setting.flags & ~0x3f00) >>> 8 | txtlen), (byte) setting.group, (byte) setting.unit.code};

                Log.d(TAG, "CSI W2 updateTextLength()-                       Addr: " + setting.key +
                        " / Group: " + setting.group + " / Header: " + setting.label +
                        " / Value:" + setting.value1 + " / Length:" + txtlen + " / Type:" + setting.getType());

                nfcWriter.writeSingleBlock((short) (setting.key + 4), settinglen_txt);

            } catch (IOException e) {

                Log.e(TAG, "writeSetting: ", e);

                if (onWritingException != null) {
                    Log.d(TAG, "CSI W2 updateTextLength(): onWritingException TEXT_LENGTH_UPDATE_FAIL");
                    onWritingException.result(39);
                }
            }

        });
    }

    private byte[] readDevice(APP_READER app_reader) throws IOException {
        return nfcReader.readDevice(app_reader);
    }

    /**
     * Both helpers need device set by an earlier header parse. With device null they throw
     * NullPointerException, which their callers report as a generic reading failure, -1.
     */
    private byte[] readGroups() throws IOException {
        return nfcReader.readGroups(device.numberOfGroups);
    }

    private byte[] readSettings() throws IOException {
        return nfcReader.readSettings(device.numberOfParameters);
    }

    /**
     * Passes device.updateStatus as the revision byte and productId, cut to its low 16 bits, as
     * the update number. Without a parsed header it reports 1 to onWritingException instead.
     */
    public void setConfigUpdatedFlag() {
        if (device != null) {
            notifyTag(device.updateStatus, (short) device.productId);
        } else {
            Log.w(TAG, "No device info when calling setConfigUpdatedFlag");
            if (onWritingException != null)
                onWritingException.result(1);
        }
    }

    public void setOnDataWritten(EntryListener onDataWritten) {
        this.onDataWritten = onDataWritten;
    }

    public void setOnDataWrittenEF(OnDataWrittenEF onDataWrittenEF) {
        this.onDataWrittenEF = onDataWrittenEF;
    }

    public void setOnDeviceParseCompleted(ValueListener<DeviceInfo> deviceParseCompleted) {
        this.deviceParseCompleted = deviceParseCompleted;
    }

    public void setOnParseError(CountListener onParseError) {
        this.onParseError = onParseError;
    }

    public void setReadResponseCallback(ProgressListener responseCallback) {
        this.responseCallback = responseCallback;
    }

    public void setOnReadingException(OnReadingException onReadingException) {
        this.onReadingException = onReadingException;
    }

    public void setOnWritingException(OnWritingException onWritingException) {
        this.onWritingException = onWritingException;
    }

    public void setOnSimpleDataWriteResponse(OnSimpleDataWriteResponse onSimpleDataWriteResponse) {
        this.onSimpleDataWriteResponse = onSimpleDataWriteResponse;
    }

    /**
     * Needs setContext first, and Android requires this call on the main thread while the activity
     * is resumed. SINGLE_TOP with CLEAR_TOP returns the tag intent to the running activity
     * instance, and the tech list limits dispatch to NfcV tags.
     */
    public void enableForegroundDispatch() {
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);

        IntentFilter techIntentFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        IntentFilter[] intentFilterArray = new IntentFilter[]{
                techIntentFilter
        };


        String[][] techList = new String[][]{
                new String[]{NfcV.class.getName()}
        };
        nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFilterArray, techList);
    }

    public void disableForegroundDispatch() {
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(activity);
        }
    }

    public void isDeviceConnected() {
    }

    public interface OnReadingException {
        void result(int errorCode);
    }

    public interface OnWritingException {
        void result(int errorCode);
    }

    /**
     * EF adds the extra block ranges in NfcReader.readDevice; NT reads only the 11 header blocks.
     */
    public enum APP_READER {EF, NT}

    /**
     * The tag thread is quit and handler becomes null, so any method that posts work throws after
     * this call.
     */
    public void cleanup() {
        // quitSafely still delivers messages that are already due, so tag work queued before
        // cleanup can run after it.
        handler.getLooper().quitSafely();
        activity = null;
        nfcAdapter = null;
        nfcParser = null;
        device = null;
        onDataWritten = null;
        deviceParseCompleted = null;
        responseCallback = null;
        handler = null;
        onParseError = null;
        onReadingException = null;
        onWritingException = null;
    }
}
