// Stand-in for the NfcV (ISO 15693) tag of a WLR device, which no test machine has. It holds the
// tag's 4-byte blocks, answers READ SINGLE BLOCK {0x0A, 0x20, lo, hi} with {0x00, b0..b3} and
// WRITE SINGLE BLOCK {0x0A, 0x21, lo, hi, d0..d3} with {0x00}, and gives the android.nfc.Tag (and
// the TECH_DISCOVERED intent) that the NFC service would hand to the app. The Tag talks to this
// object through a proxy of the hidden INfcTag service interface.
package dk.dravavia.nfctool.standin;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;

import java.lang.reflect.Proxy;

public class WlrTag {

    /** Technology code of NfcV in android.nfc.tech.TagTechnology. */
    public static final int NFC_V = 5;

    public final byte[] memory;

    /** A frame for this block is answered with {0x01, errorCode}, or -1 for none. */
    public int errorBlock = -1;
    public byte errorCode = 0x12;

    /** After this many more frames every frame fails as a lost tag; -1 never. */
    public int framesUntilLost = -1;

    public WlrTag(int blocks) {
        memory = new byte[blocks * 4];
    }

    public void put(int block, byte[] data) {
        System.arraycopy(data, 0, memory, block * 4, data.length);
    }

    public byte[] get(int block, int length) {
        byte[] data = new byte[length];
        System.arraycopy(memory, block * 4, data, 0, length);
        return data;
    }

    /** Answers one frame as the tag would; null means the tag left the field. */
    public synchronized byte[] transceive(byte[] frame) {
        if (framesUntilLost == 0) {
            return null;
        }
        if (framesUntilLost > 0) {
            framesUntilLost--;
        }
        int block = (frame[2] & 0xff) | ((frame[3] & 0xff) << 8);
        if (block == errorBlock || (block + 1) * 4 > memory.length) {
            return new byte[]{0x01, block == errorBlock ? errorCode : 0x10};
        }
        switch (frame[1]) {
            case 0x20: {
                byte[] answer = new byte[5];
                System.arraycopy(memory, block * 4, answer, 1, 4);
                return answer;
            }
            case 0x21:
                System.arraycopy(frame, 4, memory, block * 4, 4);
                return new byte[]{0x00};
            default:
                return new byte[]{0x01, 0x01};
        }
    }

    public Tag tag() {
        Bundle extras = new Bundle();
        extras.putByte("respflags", (byte) 0);
        extras.putByte("dsfid", (byte) 0);
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[]{INfcTag.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "transceive": {
                            byte[] answer = transceive((byte[]) args[1]);
                            // Result 2 is TransceiveResult.RESULT_TAGLOST
                            return answer == null ? new TransceiveResult(2, null)
                                    : new TransceiveResult(0, answer);
                        }
                        case "isTagUpToDate":
                        case "isPresent":
                            return true;
                        case "toString":
                            return "WlrTag";
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default: {
                            Class<?> type = method.getReturnType();
                            if (type == int.class) return 0;
                            if (type == boolean.class) return false;
                            return null;
                        }
                    }
                });
        Tag tag = new Tag(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, new int[]{NFC_V},
                new Bundle[]{extras}, 1, 1L, service);
        // The platform marks the technology connected in connect(), which the test shadow skips
        tag.setConnectedTechnology(NFC_V);
        return tag;
    }

    /** The intent the NFC service sends when this tag is held to the phone. */
    public Intent intent() {
        Tag tag = tag();
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, tag.getId());
    }
}
