package dk.dravavia.nfctool.logging;

import app.log.LogEntry;

/**
 * A log line of the Logger: the LogEntry of the live log, with the tag of its sender before the
 * text.
 */
public class Message extends LogEntry {

    public Message(String level, String message) {
        super(level, message);
    }

    public Message(String level, String tag, String message) {
        super(level, tag + "," + message);
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }
}
