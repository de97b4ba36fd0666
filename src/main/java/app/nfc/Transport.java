/*
 * Empty type; NfcTagReader holds its TagParser through it and casts back to parse.
 */
package app.nfc;

public interface Transport {
}
