package app.nfc;

/**
 * Callback that receives a single count as an int.
 */
public abstract interface CountListener {
    /**
     * receives a count
     * @param count the count
     */
    void onCount(int count);
}
