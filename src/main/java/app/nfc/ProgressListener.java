package app.nfc;

/**
 * BlockReader reports tag error codes through this from its third attempt.
 */
public abstract interface ProgressListener {
    /**
     * reports a value of a read / write operation
     * @param number the reported value
     */
    void onProgress(int number);
}
