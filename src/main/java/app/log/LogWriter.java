package app.log;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log file in the app's external "logs" directory. A single class instance is associated with a single file.
 * If file does not exist, then it's created.
 */
public class LogWriter {

    public static final String TAG = LogWriter.class.getSimpleName();
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd_MM_yyyy", Locale.ENGLISH);

    public final String fileName;
    public File logDir;
    public File logFile;
    public FileOutputStream fileStream;


    /**
     * Create class instance.
     *
     * @param fileName file name format, filled in with the current date
     */
    public LogWriter(String fileName) {
        // The date is fixed here, once, so an instance keeps using the same file however long it
        // lives. A name without a format specifier is used as given.
        this.fileName = String.format(fileName, DATE_FORMAT.format(new Date()));
    }


    /**
     * Creates the log directory and file if needed and opens an appending stream to the file.
     *
     * @throws IOException if error creating/opening file.
     */
    public void open(Context context) throws IOException {
        logDir = new File(context.getExternalFilesDir(null), "logs");

        if (!logDir.exists()) {
            logDir.mkdir();
        }

        logFile = new File(logDir, fileName);

        if (!logFile.exists()) {
            // throws IOException
            logFile.createNewFile();
        }
        // Opened in append mode, so reopening the same day's file keeps its earlier entries.
        fileStream = new FileOutputStream(logFile, true);
    }
}
