package dk.dravavia.nfctool.logging;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * LogIntentService that runs in a background thread
 * and clears old log files.
 */
public class LogIntentService extends IntentService {

    public static final int LOG_FILE_LIMIT = 7;
    private static final String TAG = LogIntentService.class.getSimpleName();
    /**
     * Filled by generateLastLogNames, which must run before filterOudatedLogs reads it.
     */
    private String[] lastLogDates;

    public LogIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent: starting log intent service");
        // Keeps files named with one of the previous LOG_FILE_LIMIT days' dates
        // and deletes every other file in the folder.
        generateLastLogNames();
        File logsFolder = getDir(LogFile.LOG_FOLDER, Context.MODE_PRIVATE);
        clear(logsFolder);
    }

    private void clear(File folder) {
        File[] filteredFiles = filterOudatedLogs(folder);
        for (File file : filteredFiles) {
            // A failed delete is only logged. The file is picked up again on the next run.
            if (!file.delete()) {
                Log.i(TAG, "clear: file not deleted:" + file.getName());
            }
        }
    }

    private File[] filterOudatedLogs(File folder) {
        // Names are matched by substring, so any name holding a kept date survives whatever its
        // prefix or extension.
        return folder.listFiles((dir, name) -> {
            for (String lastDate : lastLogDates) {
                if (name.contains(lastDate)) {
                    return false;
                }
            }
            return true;
        });
    }

    private void generateLastLogNames() {
        Calendar date = new GregorianCalendar();
        lastLogDates = new String[LOG_FILE_LIMIT];
        for (int i = 0; i < LOG_FILE_LIMIT; i++) {
            // Stepping back before formatting makes the first entry yesterday and the last one
            // LOG_FILE_LIMIT days back, for example seven days ago.
            date.add(Calendar.DAY_OF_YEAR, -1);
            lastLogDates[i] = LogFile.DATE_FORMAT.format(date.getTime());
        }
    }
}
