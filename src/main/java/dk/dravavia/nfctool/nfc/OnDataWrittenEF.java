package dk.dravavia.nfctool.nfc;

/**
 * Receives the outcome of an EF write: what was written, its kind and the tag's response.
 */
public interface OnDataWrittenEF {

    void result(String data, WRITE_TYPE writeType, byte result);

    enum WRITE_TYPE {PWD, IOT_CON, IP_MSG, IP_SILENT}
}
