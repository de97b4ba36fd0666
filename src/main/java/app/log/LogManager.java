package app.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;

import dk.dravavia.fttool.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * All state except the handler and context is static, so every LogManager shares one background
 * thread, one log file and one enabled flag.
 */
public class LogManager {

    public static final String TAG = LogManager.class.getSimpleName();
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd: HH:mm:ss", Locale.ENGLISH);
    public static final String NEW_LINE = "\r\n";

    public static String prefKey;
    public static boolean enabled;
    public static HandlerThread thread;
    public static LogWriter logWriter;
    /**
     * The open stream of logWriter's file, null while no file is open.
     */
    public static FileOutputStream output;
    /**
     * Kept here because the preferences hold their listeners only weakly.
     */
    public static SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    public final Handler handler;
    public Context context;

    public LogManager(Context context) {
        this.context = context;
        // Read once per process: the "system log" preference switches logging on and off.
        if (prefKey == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            prefKey = context.getString(R.string.pref_system_log);
            enabled = preferences.getBoolean(prefKey, false);
            prefListener = (sharedPreferences, key) -> {
                if (prefKey.equals(key)) {
                    enabled = sharedPreferences.getBoolean(prefKey, false);
                }
            };
            preferences.registerOnSharedPreferenceChangeListener(prefListener);
        }
        // One thread takes every write, so lines are appended one at a time in posting order.
        if (thread == null) {
            thread = new HandlerThread(TAG);
            thread.start();
        }
        handler = new Handler(thread.getLooper());
    }

    /**
     * Opens the log file of the given name. A null or empty name closes logging until a name is
     * set again.
     */
    public void setFileName(String fileName) {
        logWriter = null;
        output = null;
        if (fileName == null || fileName.equals("")) return;

        LogWriter writer = new LogWriter(fileName);
        try {
            writer.open(context);
            logWriter = writer;
            output = writer.fileStream;
        } catch (IOException e) {
            Log.e(TAG, "File creation failure", e);
        }
    }

    /**
     * Stamps the entry with the current time and appends it to the open log file. Runs on the
     * handler's thread.
     */
    public static void write(LogEntry entry) {
        FileOutputStream stream = output;
        if (stream == null) return;

        entry.dateTime = DATE_FORMAT.format(Calendar.getInstance().getTime());
        try {
            stream.write((entry + NEW_LINE).getBytes());
            stream.flush();
        } catch (IOException e) {
            Log.e(TAG, "Log write failure", e);
        }
    }
}
