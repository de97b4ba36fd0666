/*
 * Drives MainActivity under Robolectric with the tag image from WlrTestTag.standard() and checks
 * what the WLR screen shows after the tag is held to the phone. tap() turns NFC on, launches the
 * activity from the tag's intent and settles the reader thread and the main looper. After every UI
 * action the tests settle again, so that posted reader work and UI updates have run before they
 * assert. screen() gathers every TextView text in the window, so assertions test whether a text is
 * present, not where it is. The error cases change the tag's memory or its failure fields before
 * the tap.
 */
package dk.dravavia.nfctool.wlr;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import dk.dravavia.fttool.R;
import dk.dravavia.nfctool.application.MainActivity;
import dk.dravavia.nfctool.standin.WlrTag;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** A WLR tag held to the phone opens the WLR screen and is read into its tabs. */
@RunWith(RobolectricTestRunner.class)
public class WlrReadTest {

    /**
     * Each call builds a new activity from the tag's discovery intent. NFC must be on first, or
     * the screen offers NFC settings instead of reading, as the drawer test shows.
     */
    private static ActivityController<MainActivity> tap(WlrTag tag) {
        WlrTestTag.enableNfc();
        ActivityController<MainActivity> controller =
                WlrTestTag.launch(tag);
        // launch has already settled once. Reader work posted while that pass ran the main thread
        // waits on the paused reader until this second pass.
        WlrTestTag.settle(controller);
        return controller;
    }

    private static List<String> screen(ActivityController<MainActivity> controller) {
        // Texts of hidden views are included too, so a text that is absent means no view in the
        // tree carries it.
        return WlrTestTag.texts(controller.get().getWindow().getDecorView());
    }

    @Test
    public void tagThatOpensTheAppIsReadIntoDeviceAndSettingsTabs() {
        ActivityController<MainActivity> controller = tap(WlrTestTag.standard());
        MainActivity activity = controller.get();

        // The tabs pager replaces the no-device layout once a tag has been read.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabsViewPager).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.noDeviceLayout).getVisibility());
        List<String> texts = screen(controller);
        // Device tab (shown first)
        assertTrue(texts.contains("WLR-7"));
        assertTrue(texts.contains("SN123456"));
        // Header bytes 0x34 and 0x12 are read little-endian as 0x1234, which is shown in decimal
        // as 4660.
        assertTrue(texts.contains(String.valueOf(0x1234)));
        // The 2 groups and 4 parameters come from the header's count fields at bytes 36 and 40.
        assertTrue(texts.contains("2"));
        assertTrue(texts.contains("4"));
        assertTrue(texts.contains("Device read"));

        // Settings tab: visible settings only, unsigned byte shown unsigned
        ((TabLayout) activity.findViewById(R.id.slidingTabLayout)).getTabAt(1).select();
        // Selecting a tab posts work, so the test settles before it collects the texts again.
        WlrTestTag.settle(controller);
        texts = screen(controller);
        assertTrue(texts.contains("General"));
        assertTrue(texts.contains("Service"));
        // Interval's first value is stored as the byte -56. Seeing 200 here shows that the UBYTE
        // setting is read unsigned.
        assertTrue(texts.contains("Interval:\n200"));
        assertTrue(texts.contains("Name:\nHall"));
        // Level's SHORT value -5 keeps its sign.
        assertTrue(texts.contains("Level:\n-5"));
        // Hidden lacks the visible flag 0x4000, so no view may carry its label at all.
        assertFalse(texts.toString().contains("Hidden"));
    }

    /** Taps the group's row. */
    private static void tapGroup(ActivityController<MainActivity> controller, String name) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the name, ignoring case. The
        // parent of the first match is taken as the clickable row.
        controller.get().getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        WlrTestTag.settle(controller);
    }

    private static int selectedGroup(ActivityController<MainActivity> controller) {
        // The settings adapter's selectedIndex is 0 for General and 1 for Service, in the order
        // the groups are stored on the tag.
        return WlrTestTag.wlr(controller).tabsFragment.getSettingsFragment().adapter.selectedIndex;
    }

    /** Taps the Service group's row and answers the password dialog. */
    private static void openService(ActivityController<MainActivity> controller, String password) {
        tapGroup(controller, "Service");
        // Service's group record has access 1, so tapping it shows a password dialog instead of
        // selecting the group.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.devicePasswordEt)).setText(password);
        // Clears the shared Snackbar manager so that the message resulting from the click can show
        // at once.
        WlrTestTag.forgetSnackbars();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WlrTestTag.settle(controller);
    }

    @Test
    public void restrictedGroupAsksForTheTagsPassword() {
        ActivityController<MainActivity> controller = tap(WlrTestTag.standard());
        ((TabLayout) controller.get().findViewById(R.id.slidingTabLayout)).getTabAt(1).select();
        WlrTestTag.settle(controller);

        // An open group is selected without a password
        tapGroup(controller, "General");
        assertEquals(0, selectedGroup(controller));
        openService(controller, "nope");
        // The wrong password leaves General selected and shows an error Snackbar.
        assertTrue(screen(controller).contains("Invalid password"));
        // pw12 matches the password stored at header byte 32.
        openService(controller, "pw12");
        assertEquals(1, selectedGroup(controller));
        // Once the password was right, the restricted group is selected without asking again
        tapGroup(controller, "General");
        tapGroup(controller, "Service");
        assertEquals(1, selectedGroup(controller));
    }

    @Test
    public void drawerOpensWlrScreenThatOffersNfcSettingsWhenNfcIsOff() {
        // NFC is not enabled in this test, so the WLR screen cannot read a tag.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onNavigationItemSelected(
                activity.navigationView.getMenu().findItem(R.id.navigation_drawer_wlr2));
        // Runs the posted fragment switch and the dialog it shows.
        shadowOf(getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.noDeviceLayout).getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.nfc_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The positive button starts the system NFC settings screen.
        assertEquals(Settings.ACTION_NFC_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void readErrorsShowTheirMessages() {
        WlrTag lost = WlrTestTag.standard();
        // Five frames are answered, after which every frame fails as a lost tag, so the read stops
        // partway.
        lost.framesUntilLost = 5;
        assertTrue(screen(tap(lost)).contains("Tag lost"));

        WlrTag malformed = WlrTestTag.standard();
        // UpdateStatus 5 does not exist
        malformed.memory[3] = 5;
        // Byte 3 of block 0 is the update status, and an unknown value makes the parser reject the
        // data.
        assertTrue(screen(tap(malformed)).contains("Malformed data"));

        // A tag error is not retried and is told at once (here in Level's value block), though
        // "Device read" follows it on the screen.
        WlrTag protectedBlock = WlrTestTag.standard();
        // Level is setting 3, so its key block is 155 + 3 * 21 = 218, and its values start 5
        // blocks later, at 223.
        protectedBlock.errorBlock = 155 + 3 * 21 + 5;
        // The failure event checked below expects code 0x15 to be reported as
        // BLOCK_IS_READ_PROTECTED.
        protectedBlock.errorCode = 0x15;
        tap(protectedBlock);
        // Analytics events are written to the log under the tag Answers, so ShadowLog exposes the
        // read failure event.
        assertTrue(ShadowLog.getLogsForTag("Answers").stream().anyMatch(log ->
                log.msg.equals("ReadResponseFail{ReadFailCause=BLOCK_IS_READ_PROTECTED}")));
    }
}
