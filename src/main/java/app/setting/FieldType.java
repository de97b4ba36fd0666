/*
 * Kinds of input field; each constant's byte argument is not stored.
 */
package app.setting;

public enum FieldType {

    SWITCH((byte)0),

    TEXT_FIELD((byte)1),

    IP_FIELD((byte)2),

    SLIDER((byte)3),

    FLOAT_INPUT((byte)4),

    NUMERIC_TEXT_INPUT((byte)5),

    IP_FQDN_FIELD((byte)6);

    FieldType(byte value) {

    }

}
