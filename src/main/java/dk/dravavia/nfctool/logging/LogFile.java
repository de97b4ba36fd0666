/*
 * Appends log messages as lines to a file in a "logs" folder inside the app's external files
 * directory. The file name is built from a format string with the creation date inserted. The
 * constructor fixes the name once. iniFileOutputStream must then run to create the folder and file
 * and open an appending stream. appendToFile writes nothing until that has happened. Failing to
 * create the folder or file is only logged; opening the stream afterwards can then throw.
 */
package dk.dravavia.nfctool.logging;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log file that stores log messages.
 * The file name contains the current date (dd_MM_yyyy).
 */
public class LogFile {

    public static final String LOG_FOLDER = "logs";
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd_MM_yyyy", Locale.ENGLISH);
    public static final String NEW_LINE = "\r\n";
    private static final String TAG = LogFile.class.getSimpleName();
    private final String fileName;
    private FileOutputStream fileOutputStream;
    private File logFile;
    private File logsFolder;

    /**
     * The date is taken once here, so a LogFile kept past midnight keeps writing to the earlier
     * day's file.
     */
    public LogFile(String fileNameFormat) {
        // Inserts the current date into the given name format.
        this.fileName = String.format(fileNameFormat, DATE_FORMAT.format(new Date()));
    }

    public void iniFileOutputStream(Context context) throws IOException {
        createLogFolder(context);
        createLogFile();
        // Append mode makes a second open on the same day continue the existing file rather than
        // truncate it.
        fileOutputStream = new FileOutputStream(logFile, true);
    }

    private void createLogFile() throws IOException {
        logFile = new File(logsFolder, fileName);
        if (!logFile.exists()) {
            if (!logFile.createNewFile()) {
                Log.e(TAG, "iniFileOutputStream: log file was not created");
            }
        }
    }

    private void createLogFolder(Context context) {
        logsFolder = new File(context.getExternalFilesDir(null), LOG_FOLDER);
        if (!logsFolder.exists()) {
            if (!logsFolder.mkdir()) {
                Log.e(TAG, "iniFileOutputStream: logs folder was not created");
            }
        }
    }

    /**
     * Appends message to log file provided that the output stream is open.
     *
     * @param msg Message.
     */
    public void appendToFile(Message msg) {
        try {
            if (fileOutputStream != null) {
                // Uses the Message's toString plus CRLF in the platform default charset. The flush
                // after each line puts it on disk even though the stream is never closed here.
                fileOutputStream.write((msg + NEW_LINE).getBytes());
                fileOutputStream.flush();
            }
        } catch (IOException e) {
            Log.e(TAG, "Not support encoding", e);
        }
    }

    public File getLogFile(){
        return logFile;
    }


}
