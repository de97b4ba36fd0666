/*
 * Writes timestamped log messages to a dated log file on one background HandlerThread, but only
 * while the system-log preference is on. Every Logger instance shares the static state: the
 * enabled flag kept current by a preference listener, the thread and the current LogFile. The
 * constructor sets up the preferences and the thread once per process. setFilename must then open
 * a file; until it does, log calls are dropped. Messages are built on the caller's thread and
 * written in posting order on the handler thread.
 */
package dk.dravavia.nfctool.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;

import dk.dravavia.nfctool.R;
import dk.dravavia.nfctool.ble.BleData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Logger {

    private static final String TAG = Logger.class.getSimpleName();
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd: HH:mm:ss", Locale.ENGLISH);
    /**
     * Non-null means the preferences are already set up, so later Logger instances skip reading
     * and registering again.
     */
    private static String sysLogPrefKey;
    private static boolean logEnabled;
    private static HandlerThread handlerThread;
    private static LogFile logFile;
    private static String filename;
    private final Handler handler;
    private Context mContext;

    public Logger(Context context) {
        mContext = context;
        setupPreferences(context);
        initHandlerThread();
        handler = new Handler(handlerThread.getLooper());
    }

    private static void setupPreferences(Context context) {
        if (sysLogPrefKey != null) return;

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sysLogPrefKey = context.getString(R.string.pref_system_log);
        logEnabled = defaultSharedPreferences.getBoolean(sysLogPrefKey, false);
        defaultSharedPreferences.registerOnSharedPreferenceChangeListener(Logger::logPreferenceChanged);
    }

    private static void initHandlerThread() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread(TAG);
            handlerThread.start();
        }
    }

    /**
     * Opens a file only when none is current; setFilename clears logFile first, so a new name
     * always gets a fresh LogFile. If opening throws, logFile stays set with no stream, and
     * appends are then skipped silently.
     */
    private static void init(Context context, String filename) {
        if (logFile == null){
            try {
                logFile = new LogFile(filename);
                logFile.iniFileOutputStream(context);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "File not found for logging.", e);
            } catch (IOException e) {
                Log.e(TAG, "File creation failure", e);
            }
        }
    }

    public static void logPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(sysLogPrefKey)) {
            logEnabled = sharedPreferences.getBoolean(sysLogPrefKey, false);
        }
    }

    public void logErrorAsync(String TAG, String message, Throwable t) {
        if (!logEnabled) return;

        // The throwable's message is joined with a space, so "Scan failed" with "timeout" logs
        // "Scan failed timeout".
        if (t != null)
            logAsync(new Message("ERROR", TAG, message + " " + t.getMessage()));
        else
            logAsync(new Message("ERROR", TAG, message));
    }

    public void logErrorAsync(String TAG, String message) {
        if (!logEnabled) return;

        logAsync(new Message("ERROR", TAG, message));
    }

    public void logInfoAsync(String TAG, String message) {
        if (!logEnabled) return;

        logAsync(new Message("INFO", TAG, message));
    }

    public void logInfoAsync(BleData data) {
        if (!logEnabled) return;

        // Builds a comma-separated row. For example, position 3 and location "55.6,12.5" give "IDT
        // Position:,3,GEO Location:,55.6 12.5,Trigger ID:," followed by the trigger ID.
        String localPosition = Short.toString(data.getLocalPosition()) + ",";
        // Comma is the delimiter, so commas in the location are replaced with spaces.
        String gpsLocation = data.getGeoLocation().replace(',', ' ') + ",";
        String tagId = data.getTriggerID();

        logAsync(new Message("INFO", "IDT Position:," + localPosition + "GEO Location:," + gpsLocation + "Trigger ID:," + tagId));

    }

    private void logAsync(Message message) {
        // Without a log file the message is dropped before posting. The timestamp is taken on the
        // handler thread at write time.
        // Taken now, so a later setFilename cannot leave the queued write without its file.
        LogFile file = logFile;
        if (file != null) {
            handler.post(() -> {
                Date now = Calendar.getInstance().getTime();
                message.setDateTime(DATE_FORMAT.format(now));
                file.appendToFile(message);
            });
        }
    }

    public void setFilename(String filename) {
        // Cleared before the check, so a null or empty name turns file logging off until a valid
        // name is set.
        logFile = null;
        // Ignore a null or empty filename.
        if (filename == null || filename.equals("")) return;

        Logger.filename = filename;
        init(mContext, filename);
    }

    /**
     * Returns null when no file is current. It still returns the File when the stream failed to
     * open.
     */
    public File getLogfile(){
        if (logFile != null) {
            return logFile.getLogFile();
        } else {
            return null;
        }
    }
}
