/*
 * Carries the log file name, email and system-log flag; the constructor copies the three public
 * fields the caller sets on a Builder.
 */
package app.logging.ui;

public class LogSettings {
    public String fileName;
    public String email;
    public Boolean systemLog;

    public LogSettings(Builder builder){
        this.fileName = builder.fileName;
        this.email = builder.email;
        this.systemLog = builder.systemLog;
    }

    public static class Builder {
        public String fileName;
        public String email;
        public Boolean systemLog;
    }
}
