/*
 * Holds the two string constants used as receiver action names for connecting and disconnecting.
 */
package dk.dravavia.nfctool.w9configuration.receiveractions;

public class ReceiverActions {

    public static String RECEIVER_ACTION_CONNECT = "RECEIVER_ACTION_CONNECT";
    public static String RECEIVER_ACTION_DISCONNECT = "RECEIVER_ACTION_DISCONNECT";



}
