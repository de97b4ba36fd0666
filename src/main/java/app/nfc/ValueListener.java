package app.nfc;

/**
 * Generic callback that receives a single value of type T.
 */
public interface ValueListener<T> {
    /**
     * receives a value
     * @param value the value
     */
    void onValue(T value);
}
