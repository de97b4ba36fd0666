/*
 * Names three update states, each carrying a byte code from 0 to 2 in code.
 */
package app.device.info;

public enum UpdateStatus {
    NO_UPDATES((byte) 0),
    UPDATES_NOT_READ_BY_APP((byte) 1),
    UPDATES_READ_BY_APP((byte) 2);

    public final byte code;

    UpdateStatus(byte code) {
        this.code = code;
    }
}
