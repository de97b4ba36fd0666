/*
 * Two access levels for a device group: ALL opens without a password, RESTRICTED needs the correct
 * one.
 */
package app.groups;

public enum AccessLevel {
    ALL((byte) 0),
    RESTRICTED((byte) 1);

    AccessLevel(byte code) {
    }
}
