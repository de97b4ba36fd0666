package dk.dravavia.nfctool.wlr;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.nfc.TagParser;

import dk.dravavia.nfctool.application.MainActivity;
import dk.dravavia.nfctool.standin.WlrTag;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** A WLR tag image in the layout TagParser reads, and the steps the WLR tests share. */
public final class WlrTestTag {

    static final int FLAGS_VISIBLE = 0x4000;

    private WlrTestTag() {
    }

    /**
     * Header: status 3, product id 0x1234, name "WLR-7", serial "SN123456", password "pw12", two
     * groups ("General" open, "Service" restricted). Settings: Interval (UBYTE 200, group 1), Name
     * (STRING "Hall", 8 chars max, group 1), Hidden (not visible, group 1), Level (SHORT -5, group 2).
     */
    public static WlrTag standard() {
        WlrTag tag = new WlrTag(2048);
        header(tag, 2, 4);
        group(tag, 0, 0, "General");
        group(tag, 1, 1, "Service");
        byte[] interval = new byte[64];
        interval[0] = (byte) 200;
        interval[16] = 10;
        interval[32] = (byte) 250;
        interval[48] = 5;
        setting(tag, 0, "Interval", FLAGS_VISIBLE | 0x02, 1, 2, interval);
        setting(tag, 1, "Name", FLAGS_VISIBLE | 0x0800, 1, 0, text("Hall"));
        setting(tag, 2, "Hidden", 0x02, 1, 0, new byte[64]);
        byte[] level = new byte[64];
        System.arraycopy(TagParser.shortToBytes((short) -5), 0, level, 0, 2);
        setting(tag, 3, "Level", FLAGS_VISIBLE | 0x07, 2, 0, level);
        return tag;
    }

    static void header(WlrTag tag, int groups, int parameters) {
        byte[] h = new byte[44];
        h[0] = 3;
        h[1] = 0x34;
        h[2] = 0x12;
        h[3] = 0;
        put(h, 4, text("WLR-7"));
        put(h, 20, text("SN123456"));
        put(h, 32, text("pw12"));
        put(h, 36, TagParser.intToBytes(groups));
        put(h, 40, TagParser.intToBytes(parameters));
        tag.put(0, h);
    }

    static void group(WlrTag tag, int index, int access, String name) {
        byte[] g = new byte[36];
        put(g, 2, TagParser.shortToBytes((short) access));
        put(g, 4, text(name));
        tag.put(11 + index * 9, g);
    }

    static void setting(WlrTag tag, int index, String label, int flags, int group, int unit,
                        byte[] values) {
        byte[] s = new byte[84];
        put(s, 0, text(label));
        put(s, 16, TagParser.shortToBytes((short) flags));
        s[18] = (byte) group;
        s[19] = (byte) unit;
        put(s, 20, values);
        tag.put(155 + index * 21, s);
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void put(byte[] to, int at, byte[] data) {
        System.arraycopy(data, 0, to, at, data.length);
    }

    /**
     * Material's SnackbarManager is one object for the whole test run: a Snackbar still current
     * from an earlier test would hold back the next one until it is gone, which depends on when
     * that test's objects are collected. Each test starts with a new manager.
     */
    public static void forgetSnackbars() {
        try {
            Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                    .getDeclaredField("snackbarManager");
            manager.setAccessible(true);
            manager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A phone with NFC turned on. */
    public static void enableNfc() {
        forgetSnackbars();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    static WlrFragment wlr(ActivityController<MainActivity> controller) {
        return (WlrFragment) controller.get().getCurrentFragment();
    }

    /**
     * Starts the app from the tag's NFC intent, as setup() does, with the reader's thread paused
     * before the tag is handed to it, so the read runs only while the main thread waits.
     */
    public static ActivityController<MainActivity> launch(WlrTag tag) {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, tag.intent()).create().start();
        shadowOf(wlr(controller).controller.tagReader.handler.getLooper()).pause();
        controller.postCreate(null).resume().visible();
        settle(controller);
        return controller;
    }

    /**
     * Lets the tag work on the reader's thread finish while the main thread waits, then runs the
     * UI work it posted, with layout passes and the Snackbar animation. The reader's thread is
     * then paused, so tag work posted later waits for the next settle instead of running beside
     * the main thread (the reader's callbacks build Snackbars on that thread).
     */
    public static void settle(ActivityController<MainActivity> controller) {
        forgetSnackbars();
        ShadowLooper reader = shadowOf(wlr(controller).controller.tagReader.handler.getLooper());
        reader.idle();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        reader.pause();
    }

    /** Every text shown in the view tree, shown or not, in order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
