/*
 * Reads WlrTestTag.standard() into MainActivity, then edits settings by feeding results back as
 * SettingActivity would. It then presses Sync and delivers the same tag again, so that the pending
 * writes run against it. The tag's memory is changed in place, so the assertions read its blocks
 * afterwards to see what actually reached the tag. The failure tests set errorBlock or
 * framesUntilLost between Sync and the second tap. They then check which settings stay pending and
 * whether header byte 3, the update flag, became 1.
 */
package dk.dravavia.nfctool.wlr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import app.setting.Setting;

import com.google.android.material.tabs.TabLayout;

import dk.dravavia.fttool.R;
import dk.dravavia.nfctool.application.MainActivity;
import dk.dravavia.nfctool.setting.SettingActivity;
import dk.dravavia.nfctool.standin.WlrTag;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Sync: an edited setting waits in Pending and is written at the next tap of the tag. */
@RunWith(RobolectricTestRunner.class)
public class WlrWriteTest {

    /** Value blocks of the Interval setting (key 155, values from key + 5). */
    private static final int INTERVAL_VALUE_BLOCK = 160;

    /**
     * JUnit creates a new instance for each test, so every test starts from a fresh image. The
     * same object answers both the first read and the later tap.
     */
    private final WlrTag tag = WlrTestTag.standard();
    private ActivityController<MainActivity> controller;

    /** Reads the tag, edits Interval to 100 as SettingActivity returns it, and presses Sync. */
    private void editIntervalAndSync() {
        WlrTestTag.enableNfc();
        controller = WlrTestTag.launch(tag);
        WlrTestTag.settle(controller);
        ((TabLayout) controller.get().findViewById(R.id.slidingTabLayout)).getTabAt(1).select();
        WlrTestTag.settle(controller);
        // Interval shows 200 as read from the tag. The new value is passed as a byte because the
        // setting is a UBYTE.
        edit("Interval:\n200", (byte) 100);
        sync();
    }

    /** Taps the setting's row and returns the new value as the editor does. */
    private void edit(String row, Object value) {
        MainActivity activity = controller.get();
        // Each accepted edit must add exactly one entry to the pending list.
        int before = pending().size();
        row(activity.getWindow().getDecorView(), row).performClick();
        // Tapping a row starts SettingActivity for a result, with the setting in the editSetting
        // extra.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), started.intent.getComponent().getClassName());
        // The Parcel round trip gives a separate Setting object to change and return as the
        // editor's result.
        Setting edited = copy(started.intent.getParcelableExtra("editSetting"));
        edited.value1 = value;
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("editSetting", edited));
        WlrTestTag.settle(controller);
        assertEquals(before + 1, pending().size());
    }

    private void sync() {
        MainActivity activity = controller.get();
        WlrTestTag.forgetSnackbars();
        // clickMenuItem returns false if the menu item was not handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_action_sync));
        WlrTestTag.settle(controller);
        // Sync does not write yet. It queues the writes and asks for the phone to be held near the
        // tag.
        assertEquals(activity.getString(R.string.set_phone_close_to_tag), dialogMessage());
    }

    private void tapAgain() {
        // As the system delivers a tag to the resumed singleTop activity
        controller.pause().newIntent(tag.intent()).resume();
        WlrTestTag.settle(controller);
    }

    private static Setting copy(Setting setting) {
        Parcel parcel = Parcel.obtain();
        setting.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Setting.CREATOR.createFromParcel(parcel);
    }

    private static View row(View view, String text) {
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // A missing or duplicated row fails with the row text as the message.
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private List<String> screen() {
        return WlrTestTag.texts(controller.get().getWindow().getDecorView());
    }

    private List<Setting> pending() {
        return WlrTestTag.wlr(controller).tabsFragment.getPendingSettings();
    }

    @Test
    public void syncWritesPendingSettingsAndUpdateFlagOnNextTap() {
        editIntervalAndSync();
        edit("Name:\nHall", "Lobby");
        sync();
        tapAgain();

        // Interval's first value block, 160, now holds 100.
        assertEquals(100, tag.get(INTERVAL_VALUE_BLOCK, 1)[0]);
        // Name (key 176): its text length goes into the flags, beside group and unit
        assertArrayEquals(new byte[]{0x00, 0x45, 1, 0}, tag.get(180, 4));
        // Block 181 is Name's value block (176 + 5). The text is followed by a zero byte, giving 6
        // bytes for 5 letters, and the flags above read 0x00, 0x45: the visible bit 0x40 with
        // length 5.
        assertArrayEquals("Lobby\0".getBytes(), tag.get(181, 6));
        // Header byte 3 becomes 1 once every pending write has succeeded.
        assertArrayEquals(new byte[]{3, 0x34, 0x12, 1}, tag.get(0, 4));
        assertTrue(pending().isEmpty());
        assertEquals("Writing complete", dialogMessage());
        List<String> texts = screen();
        assertTrue(texts.contains("Interval:\n100"));
        assertTrue(texts.contains("Name:\nLobby"));
    }

    @Test
    public void syncWithNothingPendingSaysSo() {
        WlrTestTag.enableNfc();
        controller = WlrTestTag.launch(tag);
        WlrTestTag.settle(controller);
        WlrTestTag.forgetSnackbars();
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.menu_action_sync));
        WlrTestTag.settle(controller);
        // With nothing pending, Sync shows a Snackbar instead of the hold-near dialog.
        assertTrue(screen().contains("No pending settings"));
    }

    @Test
    public void failedWriteKeepsSettingPending() {
        editIntervalAndSync();
        // Any frame for Interval's first value block is now answered with error 0x12.
        tag.errorBlock = INTERVAL_VALUE_BLOCK;
        tag.errorCode = 0x12;
        tapAgain();

        assertTrue(screen().contains("Writing the setting failed"));
        // The failed Interval write stays pending and the update flag stays 0.
        assertEquals(1, pending().size());
        assertEquals(0, tag.get(0, 4)[3]);
    }

    @Test
    public void lostTagKeepsSettingPending() {
        editIntervalAndSync();
        // A value of 0 makes the very first frame of the tap fail as lost, so nothing is written.
        tag.framesUntilLost = 0;
        tapAgain();

        assertTrue(screen().contains("Tag lost"));
        assertEquals(1, pending().size());
        // Block 160 still holds 200, stored as the byte -56.
        assertEquals((byte) 200, tag.get(INTERVAL_VALUE_BLOCK, 1)[0]);
    }

    @Test
    public void failedFlagUpdateAsksToSyncAgain() {
        editIntervalAndSync();
        // The four value blocks are written, the flag block is not
        tag.framesUntilLost = 4;
        tapAgain();

        // framesUntilLost 4 lets four frames through. Interval's value bytes 0, 16, 32 and 48 fall
        // in blocks 160, 164, 168 and 172.
        assertEquals(100, tag.get(INTERVAL_VALUE_BLOCK, 1)[0]);
        // The setting writes count as done, so the pending list is empty even though the flag
        // write failed.
        assertTrue(pending().isEmpty());
        assertEquals(0, tag.get(0, 4)[3]);
        assertTrue(screen().contains("Updating the tag flag failed"));
        // The dialog asks for another sync with the nfc_update_fail message.
        assertEquals(controller.get().getString(R.string.nfc_update_fail), dialogMessage());
    }
}
