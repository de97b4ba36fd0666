package util;

/**
 * Builds the text of a log line; WlrController appends the parts of a setting to it.
 */
public class LogBuilder {

    public static StringBuilder create(String start) {
        return new StringBuilder(start);
    }
}
