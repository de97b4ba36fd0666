/*
 * Static helpers that turn byte arrays into hex text and back, widen signed boxed values to their
 * unsigned range, and build or read dotted IP address strings.
 */
package dk.dravavia.nfctool.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

public class Converter {

  /**
   * Each byte becomes "0x" plus two lowercase hex digits, joined by " - ": {0x01, (byte)0xAB}
   * gives "0x01 - 0xab", and an empty array gives "".
   */
  public static String byteToHex(final byte[] bytes) {
    StringBuilder hexString = new StringBuilder();
    String separator = "";
    for (final byte b : bytes) {
      hexString.append(separator).append(String.format("0x%02x", b));
      separator = " - ";
    }
    return hexString.toString();
  }

  public static String bytesToHexNoDelim(final byte[] bytes) {
    return Converter.bytesToHexWithDelim(bytes, null);
  }

  /**
   * The delimiter goes only between bytes, and null means none: {0x0a, 0x0b} with ":" gives
   * "0a:0b", and with null it gives "0a0b".
   */
  public static String bytesToHexWithDelim(final byte[] bytes, final String delimiter) {
    StringBuilder hexString = new StringBuilder();
    String delim = "";
    for (final byte b : bytes) {
      final String hex = String.format("%02x", b);
      hexString.append(delim).append(hex);
      delim = delimiter!=null ? delimiter : "";
    }

    return hexString.toString();
  }

  /**
   * The argument must box a Byte or the cast throws; (byte)-1 gives 255.
   */
  public static short byteAsShort(final Object byteValue) {
    return (short)(((byte)byteValue) & 0x00ff);
  }

  /**
   * The argument must box a Short; (short)-1 gives 65535.
   */
  public static int shortAsInt(final Object shortValue) {
    return ((short)shortValue) & 0xffff;
  }

  /**
   * The argument must box an Integer; -1 gives 4294967295.
   */
  public static long intAsLong(final Object intValue) {
    return ((int)intValue & 0xffffffffL);
  }

  public static String serializeIp(final String[] addr) {
    String address1 = addr.length > 0 ? addr[0] : "";
    String address2 = addr.length > 1 ? addr[1] : "";
    String address3 = addr.length > 2 ? addr[2] : "";
    String address4 = addr.length > 3 ? addr[3] : "";

    address1 = address1.equals("") ? "0" : address1;
    address2 = address2.equals("") ? "0" : address2;
    address3 = address3.equals("") ? "0" : address3;
    address4 = address4.equals("") ? "0" : address4;

    return String.format(Locale.getDefault(), "%s.%s.%s.%s", address1, address2, address3, address4);
  }

  /**
   * InetAddress accepts 4 or 16 bytes; any other length surfaces as an unchecked RuntimeException.
   */
  public static String getPhysicalIdAsString(final byte[] physicalId) {
    try {
      final InetAddress ia = InetAddress.getByAddress(physicalId);
      return ia.getHostAddress();
    } catch (final UnknownHostException uhe) {
      throw new RuntimeException(uhe);
    }
  }

  /**
   * Reads two hex digits per byte, high nibble first: "0aff" gives {0x0a, (byte)0xff}.
   */
  public static byte[] hexToBytes(final String hexString) {
    int len = hexString.length();
    byte[] data = new byte[len / 2];

    for (int i = 0; i < len; i += 2) {
      data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i+1), 16));
    }
    return data;
  }

}  /*public class Converter*/
