package dk.dravavia.nfctool.nfc;

/**
 * Receives a single-block write's kind and the tag's response.
 */
public interface OnSimpleDataWriteResponse {

    void response(int type, byte result);
}
