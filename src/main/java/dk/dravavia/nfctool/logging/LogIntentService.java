package dk.dravavia.nfctool.logging;

import android.app.IntentService;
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
        // Keeps files named with today's or one of the previous LOG_FILE_LIMIT - 1 days' dates
        // and deletes every other file in the folder LogFile writes to.
        generateLastLogNames();
        File logsFolder = new File(getExternalFilesDir(null), LogFile.LOG_FOLDER);
        clear(logsFolder);
    }

    private void clear(File folder) {
        File[] filteredFiles = filterOudatedLogs(folder);
        // Null while LogFile has not made the folder yet.
        if (filteredFiles == null) return;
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
            // Formatting before stepping back makes the first entry today, the file still being
            // written, and the last one LOG_FILE_LIMIT - 1 days back, for example six days ago.
            lastLogDates[i] = LogFile.DATE_FORMAT.format(date.getTime());
            date.add(Calendar.DAY_OF_YEAR, -1);
        }
    }
}
