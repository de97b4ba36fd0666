package app.log;

/**
 * One line of the position log: the time it is written, its level and its text.
 */
public class LogEntry {
    public final String level;
    public final String message;
    public String dateTime;

    public LogEntry(String level, String message) {
        this.level = level;
        this.message = message;
    }

    @Override
    public String toString() {
        return dateTime + "," + level + "," + message;
    }
}
