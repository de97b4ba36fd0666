/*
 * Robolectric tests of the WLR screen's Pending tab. Each test launches MainActivity with a
 * WlrTestTag tag, selects the third tab, and then drives PendingFragment's handle, save and load
 * buttons and the per-row dismiss buttons, answering their AlertDialogs. Results are read from
 * pending.store.settings, from the tab badge and from the text of the last Snackbar. The handle
 * button reads "Reuse current settings" while the queue is empty and "Dismiss all" once settings
 * are queued, and save and load switch between enabled and disabled in opposite ways. Every action
 * is followed by WlrTestTag.settle so posted work has run before anything is checked.
 */
package dk.dravavia.nfctool.wlr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.pending.PendingFragment;
import app.setting.Setting;

import com.google.android.material.tabs.TabLayout;

import dk.dravavia.fttool.R;
import dk.dravavia.nfctool.application.MainActivity;
import dk.dravavia.nfctool.standin.WlrTag;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The Pending tab of the WLR screen after the standard tag was read. */
@RunWith(RobolectricTestRunner.class)
public class PendingTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own tag, and memory changes
     * made in one test do not reach another.
     */
    private final WlrTag tag = WlrTestTag.standard();
    private ActivityController<MainActivity> controller;
    /**
     * Set by read(); it stays null until read() runs.
     */
    private PendingFragment pending;

    /** Reads the tag, opens the Pending tab and presses "Reuse current settings". */
    private void readAndReuse() {
        read();
        click(pending.handleButton);
        // The standard tag yields three visible settings, queued in the order they were read.
        assertEquals("Added pending settings: 3", snackbar());
        assertEquals(Arrays.asList("Interval", "Name", "Level"), labels());
    }

    /** Reads the tag and opens the Pending tab. */
    private void read() {
        WlrTestTag.enableNfc();
        // The tag's read must settle before the tab is selected.
        controller = WlrTestTag.launch(tag);
        WlrTestTag.settle(controller);
        ((TabLayout) controller.get().findViewById(R.id.slidingTabLayout)).getTabAt(2).select();
        // The fragment is fetched after the Pending tab is selected, then the screen settles
        // again.
        pending = WlrTestTag.wlr(controller).tabsFragment.getPendingFragment();
        WlrTestTag.settle(controller);

        // This is the empty-queue state: the button offers reuse, save is off and load is on, and
        // the badge is hidden.
        assertEquals("Reuse current settings", pending.handleButton.getText().toString());
        assertFalse(pending.saveButton.isEnabled());
        assertTrue(pending.loadButton.isEnabled());
        assertEquals(View.INVISIBLE, view(R.id.tabLayoutBadgeLayout).getVisibility());
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    private void click(View button) {
        // Snackbar bookkeeping in WlrTestTag is cleared before the press, and settle runs the
        // click's posted effects afterwards.
        WlrTestTag.forgetSnackbars();
        button.performClick();
        WlrTestTag.settle(controller);
    }

    private void answer(int button) {
        // Presses the given button of the most recently shown AlertDialog.
        WlrTestTag.forgetSnackbars();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        WlrTestTag.settle(controller);
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        // Keeps the store's order, so the lists compared also check the queue order.
        for (Setting setting : pending.store.settings) {
            labels.add(setting.label);
        }
        return labels;
    }

    /** The text of the Snackbar shown last. */
    private String snackbar() {
        // A Snackbar still shown is animated out before the next one comes in
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The whole window is searched from the decor view, and the matches are collected in
        // depth-first preorder.
        List<View> found = new ArrayList<>();
        find(controller.get().getWindow().getDecorView(), found);
        // The last match is taken as the newest Snackbar; if there is none, get(-1) throws
        // IndexOutOfBoundsException.
        return ((TextView) found.get(found.size() - 1)).getText().toString();
    }

    private static void find(View view, List<View> found) {
        // Matches material's snackbar_text id, not an app id.
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            found.add(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                find(((android.view.ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** The badge: its count while visible, else "". */
    private String badge() {
        // Returns the badge text while the badge is visible and an empty string when it is not.
        return view(R.id.tabLayoutBadgeLayout).getVisibility() == View.VISIBLE
                ? ((TextView) view(R.id.tabLayoutBadge)).getText().toString() : "";
    }

    @Test
    public void reuseQueuesEveryReadSettingAndDismissAllAsksFirst() {
        readAndReuse();
        List<String> texts = WlrTestTag.texts(pending.list);
        // Each row shows a setting's label and its value as read: Interval 200, Name Hall and
        // Level -5.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Interval", "200", "Name", "Hall", "Level", "-5")));
        assertEquals("3", badge());
        assertEquals("Dismiss all", pending.handleButton.getText().toString());
        assertTrue(pending.saveButton.isEnabled());
        // With settings queued, save is enabled and load is disabled.
        assertFalse(pending.loadButton.isEnabled());

        click(pending.handleButton);
        // Cancelling the dialog keeps all three settings.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, pending.store.settings.size());

        click(pending.handleButton);
        // Confirming clears the queue, hides the badge and returns the buttons to their
        // empty-queue state.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(pending.store.settings.isEmpty());
        assertEquals("Dismissed pending settings: 3", snackbar());
        assertEquals("", badge());
        assertEquals("Reuse current settings", pending.handleButton.getText().toString());
        assertTrue(pending.loadButton.isEnabled());
    }

    @Test
    public void reuseOfATagWithNoVisibleSettingKeepsReuse() {
        for (int i = 0; i < 4; i++) {
            // High byte of the setting's flags: no 0x4000 visible bit
            tag.memory[(155 + i * 21) * 4 + 17] &= ~0x40;
        }
        // With no setting visible, reuse queues nothing, so the button stays on reuse and load
        // stays enabled.
        read();
        click(pending.handleButton);
        assertEquals("Added pending settings: 0", snackbar());
        assertEquals("Reuse current settings", pending.handleButton.getText().toString());
        assertTrue(pending.loadButton.isEnabled());
    }

    @Test
    public void rowDismissesItsSettingAfterConfirmAndANewReadEmptiesTheList() {
        readAndReuse();
        View dismiss = pending.list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.fragmentPendingSettingDismiss);

        // Row 1 is Name; its dismiss asks first, and cancelling keeps the list unchanged.
        click(dismiss);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, pending.store.settings.size());

        click(dismiss);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming removes only Name, and the badge drops from 3 to 2.
        assertEquals(Arrays.asList("Interval", "Level"), labels());
        assertEquals("Pending setting dismissed", snackbar());
        assertEquals("2", badge());

        // Delivering the tag again through a new intent while paused empties the pending queue.
        controller.pause().newIntent(tag.intent()).resume();
        WlrTestTag.settle(controller);
        assertTrue(pending.store.settings.isEmpty());
        assertEquals("", badge());
        assertEquals("Reuse current settings", pending.handleButton.getText().toString());
    }

    @Test
    public void saveThenLoadRestoresThePendingList() {
        readAndReuse();
        // Name, read as "Hall" with 8 in its length bits, lengthened as the editor returns it
        pending.store.settings.get(1).value1 = "Hall-East-2";
        // Copied before saving so the loaded list can be compared with it afterwards.
        List<Setting> queued = new ArrayList<>(pending.store.settings);

        click(pending.saveButton);
        // Saving asks for confirmation before it writes.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Saved pending settings: 3", snackbar());
        click(pending.handleButton);
        // The queue is emptied first, so the load below has to come from the saved data.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(pending.store.settings.isEmpty());

        // Load acts at once, without a dialog.
        click(pending.loadButton);
        assertEquals("Loaded pending settings: 3", snackbar());
        assertEquals(Arrays.asList("Interval", "Name", "Level"), labels());
        for (int i = 0; i < queued.size(); i++) {
            Setting loaded = pending.store.settings.get(i);
            assertEquals(queued.get(i).key, loaded.key);
            // Flags are compared with bits 0x3f00 cleared, and values are compared as text.
            assertEquals(queued.get(i).flags & ~0x3f00, loaded.flags & ~0x3f00);
            assertEquals(queued.get(i).value1.toString(), loaded.value1.toString());
        }
        assertEquals("3", badge());
    }
}
