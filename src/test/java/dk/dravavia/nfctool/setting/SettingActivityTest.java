/*
 * Robolectric tests of SettingActivity's editors. start builds a Setting whose flags pick both the
 * editor fragment and the value type, then passes it in the editSetting extra. confirm presses the
 * action item and reads the edited Setting back from the result. The toolbar follows the editor's
 * state: the confirm item is hidden until a valid change is made, and the navigation icon turns
 * into a close icon. Home first reverts a change, and only a second press leaves with
 * RESULT_CANCELED. The rejection tests read each editor's error text, which is "Invalid value" or,
 * for the IP-or-host editor, a label for what was typed.
 */
package dk.dravavia.nfctool.setting;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.ipinput.IpSettingFragment;
import app.setting.MeasureUnit;
import app.setting.Setting;
import app.settings.number.NumberSettingFragment;
import app.settings.toggle.SwitchSettingFragment;
import app.ui.numeric.NumericSliderFragment;
import app.ui.numeric.NumericTextFragment;
import app.ui.setting.TextSettingFragment;

import dk.dravavia.fttool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SettingActivity started as GroupsFragment starts it, one test per editor, then the editors' rules. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** flags: bits 4-7 the editor (FieldType), bits 0-3 the ValueType, 0x4000 visible. */
    private static SettingActivity start(int flags, Object v1, Object min, Object max, Object step) {
        // Key, label, group 3 and unit SEC are fixed; the tests check the label as the toolbar
        // title and the group in settingGroupTv.
        Setting setting = new Setting();
        setting.key = 7;
        setting.label = "Interval";
        // 0x4000 marks the setting visible; for example, flags 0x45 become 0x4045, which is editor
        // 4 with value type 5.
        setting.flags = (short) (0x4000 | flags);
        setting.group = 3;
        setting.unit = MeasureUnit.SEC;
        setting.value1 = v1;
        setting.value2 = min;
        setting.value3 = max;
        setting.value4 = step;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class);
        // The Setting is sent as a parcelable under "editSetting", the same key the result intent
        // uses.
        intent.putExtra("editSetting", setting);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // The editor fragment is added by a posted transaction, so the looper is run before
        // contentFragment is read.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Runs the looper so the menu shows the latest validation, requires the confirm item to be
     * visible, and presses it. The activity must then finish with RESULT_OK, and the edited
     * Setting is returned from the editSetting extra.
     */
    private static Setting confirm(SettingActivity activity) {
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.actionMenuItem.isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_action_item);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getParcelableExtra("editSetting");
    }

    private static int navIcon(SettingActivity activity) {
        Toolbar toolbar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        // Returns the resource id the toolbar's navigation drawable was created from, so it can be
        // compared with ic_close or ic_nav_arrow_left.
        return shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId();
    }

    @Test
    public void switchEditorShowsTitleGroupAndReturnsToggledValue() {
        // 0x09 is editor 0 with value type 9, starting from false.
        SettingActivity activity = start(0x09, false, null, null, null);
        assertEquals("Interval", activity.getSupportActionBar().getTitle());
        assertEquals("3", ((TextView) activity.findViewById(R.id.settingGroupTv)).getText().toString());
        // The switch editor is a platform fragment, found through getFragmentManager by its
        // container id.
        SwitchSettingFragment editor = (SwitchSettingFragment) activity.getFragmentManager().findFragmentById(R.id.settingContentFrame);
        // With nothing changed yet, the confirm item is hidden.
        assertFalse(activity.actionMenuItem.isVisible());

        editor.switchView.setChecked(true);
        shadowOf(getMainLooper()).idle();
        // Once the value differs, navigation shows the close icon.
        assertEquals(R.drawable.ic_close, navIcon(activity));
        assertEquals(true, confirm(activity).value1);
    }

    @Test
    public void homeFirstDiscardsChangeThenLeavesWithoutResult() {
        // 0x10 is editor 1 with value type 0.
        SettingActivity activity = start(0x10, "old", null, null, null);
        TextSettingFragment editor = (TextSettingFragment) activity.contentFragment;
        editor.input.setText("new name");
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.actionMenuItem.isVisible());

        // The first home press reverts the edit and restores the back arrow instead of leaving.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(getMainLooper()).idle();
        assertEquals("old", editor.input.getText().toString());
        assertFalse(activity.actionMenuItem.isVisible());
        assertEquals(R.drawable.ic_nav_arrow_left, navIcon(activity));
        assertFalse(activity.isFinishing());

        // With nothing changed, home finishes as cancelled and the result intent carries no
        // extras.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent().getExtras());
    }

    @Test
    public void textEditorReturnsTypedText() {
        SettingActivity activity = start(0x10, "old", null, null, null);
        ((TextSettingFragment) activity.contentFragment).input.setText("new name");
        assertEquals("new name", confirm(activity).value1);
    }

    @Test
    public void ipEditorJoinsOctetsWithEmptyOctetAsZero() {
        // 0x21 is editor 2 with value type 1; the address is split at its dots, so the third field
        // shows "5".
        SettingActivity activity = start(0x21, "10.0.5.1", null, null, null);
        IpSettingFragment editor = (IpSettingFragment) activity.contentFragment;
        assertEquals("5", editor.ipFieldC.getText().toString());
        // The empty third field is joined as 0, which gives 10.0.0.7.
        editor.ipFieldC.setText("");
        editor.ipFieldD.setText("7");
        assertEquals("10.0.0.7", confirm(activity).value1);
    }

    @Test
    public void sliderEditorReturnsUnsignedByteStep() {
        // UBYTE 0..200 in steps of 5, at 190: one step right gives 195, kept as byte -61.
        SettingActivity activity = start(0x32, (byte) 190, (byte) 0, (byte) 200, (byte) 5);
        // 0x32 is editor 3 (the slider) with value type 2.
        NumericSliderFragment editor = (NumericSliderFragment) activity.contentFragment;
        // Slider positions count steps: (200 − 0) / 5 = 40.
        assertEquals(40, editor.slider.getMax());
        // (190 − 0) / 5 = 38.
        assertEquals(38, editor.slider.getProgress());
        assertEquals("190", editor.currentValueView.getText().toString());

        // With an increment of 1, DPAD right moves one position: progress 39 gives 0 + 39 × 5 =
        // 195.
        editor.slider.setKeyProgressIncrement(1);
        editor.slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("195", editor.currentValueView.getText().toString());
        // 195 does not fit in a signed byte, so it comes back as (byte) 195, which is -61.
        assertEquals((byte) 195, confirm(activity).value1);
    }

    @Test
    public void signedEditorsCountStepsFromNegativeMinimum() {
        // BYTE -10..10 in steps of 1, at 5: 15 steps from -10; home after a move puts it back there.
        SettingActivity activity = start(0x36, (byte) 5, (byte) -10, (byte) 10, (byte) 1);
        NumericSliderFragment slider = (NumericSliderFragment) activity.contentFragment;
        // (10 − (−10)) / 1 = 20 positions; progress is counted from the minimum, so 5 sits at 5 −
        // (−10) = 15.
        assertEquals(20, slider.slider.getMax());
        assertEquals(15, slider.slider.getProgress());
        slider.slider.setKeyProgressIncrement(1);
        slider.slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Progress 16 gives −10 + 16 = 6.
        assertEquals("6", slider.currentValueView.getText().toString());
        // Home reverts the move, so the slider returns to 15 and shows "5".
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(15, slider.slider.getProgress());
        assertEquals("5", slider.currentValueView.getText().toString());

        // SHORT from -10 in steps of 3: 1 is off the grid, 2 is on it.
        activity = start(0x57, (short) -1, (short) -10, (short) 10, (short) 3);
        // 0x57 is editor 5 with value type 7.
        NumericTextFragment text = (NumericTextFragment) activity.contentFragment;
        // 1 − (−10) = 11 is not a multiple of 3, so it is rejected; 2 − (−10) = 12 is four steps.
        text.inputField.setText("1");
        // Validation runs after the posted text change, so the looper is idled before the error is
        // read.
        shadowOf(getMainLooper()).idle();
        assertEquals("Invalid value", String.valueOf(text.inputField.getError()));
        text.inputField.setText("2");
        assertEquals((short) 2, confirm(activity).value1);

        // Float from -0.3 in steps of 1: 0.7 is on the grid.
        activity = start(0x45, 0.2f, -0.3f, 5f, 1f);
        ((NumberSettingFragment) activity.contentFragment).valueEdit.setText("0.7");
        // 0.7 − (−0.3) = 1.0, which is one whole step of 1.
        assertEquals(0.7f, confirm(activity).value1);
    }

    @Test
    public void numberEditorReturnsDecimalOnStepGrid() {
        // 1.4 lies on the 0.2 grid from 0 (the scaled floats are rounded, not truncated).
        SettingActivity activity = start(0x45, 1.0f, 0f, 10f, 0.2f);
        ((NumberSettingFragment) activity.contentFragment).valueEdit.setText("1.4");
        // 1.4 / 0.2 gives 7 steps, so the value is accepted and returned as a float.
        assertEquals(1.4f, confirm(activity).value1);
    }

    @Test
    public void numericTextEditorReturnsShort() {
        // The range is ±1000 in steps of 10; the starting value 100 is shown in the field as text.
        SettingActivity activity = start(0x57, (short) 100, (short) -1000, (short) 1000, (short) 10);
        NumericTextFragment editor = (NumericTextFragment) activity.contentFragment;
        assertEquals("100", editor.inputField.getText().toString());
        editor.inputField.setText("250");
        // 250 − (−1000) = 1250, which is 125 steps.
        assertEquals((short) 250, confirm(activity).value1);
    }

    @Test
    public void ipOrHostEditorReturnsHostName() {
        SettingActivity activity = start(0x60, "10.0.0.1", null, null, null);
        ((TextSettingFragment) activity.contentFragment).input.setText("example.com");
        // 0x60 is editor 6 with value type 0; a host name is accepted as it was typed.
        assertEquals("example.com", confirm(activity).value1);
    }

    @Test
    public void numberEditorRejectsOutOfRangeOffGridTooPreciseAndEmptyAndHidesConfirm() {
        SettingActivity activity = start(0x45, 1.0f, 0f, 10f, 0.2f);
        NumberSettingFragment editor = (NumberSettingFragment) activity.contentFragment;
        // 10.2 is above the maximum of 10, 1.3 is 6.5 steps, 1.40 has more decimals than the 0.2
        // step, and empty is no number at all.
        for (String bad : new String[] {"10.2", "1.3", "1.40", ""}) {
            // Before each bad input, 9.8 (49 steps, within 0..10) is entered so that the item is
            // visible and there is no error; the bad text must then undo both.
            editor.valueEdit.setText("9.8");
            shadowOf(getMainLooper()).idle();
            assertTrue(activity.actionMenuItem.isVisible());
            assertNull(editor.valueEdit.getError());

            editor.valueEdit.setText(bad);
            shadowOf(getMainLooper()).idle();
            assertFalse(bad, activity.actionMenuItem.isVisible());
            assertEquals(bad, "Invalid value", String.valueOf(editor.valueEdit.getError()));
        }
    }

    @Test
    public void numericTextEditorRejectsOutOfRangeOffGridAndEmptyAndHidesConfirm() {
        SettingActivity activity = start(0x57, (short) 100, (short) -1000, (short) 1000, (short) 10);
        NumericTextFragment editor = (NumericTextFragment) activity.contentFragment;
        // 1010 is above 1000, 105 − (−1000) = 1105 is not a multiple of 10, and empty is no
        // number.
        for (String bad : new String[] {"1010", "105", ""}) {
            editor.inputField.setText("250");
            shadowOf(getMainLooper()).idle();
            assertTrue(activity.actionMenuItem.isVisible());
            assertNull(editor.inputField.getError());

            editor.inputField.setText(bad);
            shadowOf(getMainLooper()).idle();
            assertFalse(bad, activity.actionMenuItem.isVisible());
            assertEquals(bad, "Invalid value", String.valueOf(editor.inputField.getError()));
        }
    }

    @Test
    public void textEditorRejectsEmptyTextWithoutReportingIt() {
        SettingActivity activity = start(0x10, "old", null, null, null);
        TextSettingFragment editor = (TextSettingFragment) activity.contentFragment;
        editor.input.setText("");
        shadowOf(getMainLooper()).idle();
        assertEquals("Invalid value", String.valueOf(editor.input.getError()));
        // The error is shown, but the change is not recorded, so the confirm item stays hidden.
        assertFalse(activity.settingHolder.changed);
        assertFalse(activity.actionMenuItem.isVisible());
    }

    @Test
    public void ipOrHostEditorMarksAddressHostNameOrNeither() {
        SettingActivity activity = start(0x60, "10.0.0.1", null, null, null);
        TextSettingFragment editor = (TextSettingFragment) activity.contentFragment;
        // This editor uses the error text as a status label, so even the valid starting address is
        // labelled.
        assertEquals("IPv4 address", String.valueOf(editor.input.getError()));
        // 256 is outside an octet's range, a leading hyphen is not a valid host name, and empty
        // clears the error, which String.valueOf turns into "null".
        String[][] cases = {
                {"192.168.1.255", "IPv4 address"},
                {"wlr-1.example.com", "Host name"},
                {"192.168.1.256", "Enter an IPv4 address or host name"},
                {"-bad.example.com", "Enter an IPv4 address or host name"},
                {"", "null"},
        };
        for (String[] c : cases) {
            editor.input.setText(c[0]);
            assertEquals(c[0], c[1], String.valueOf(editor.input.getError()));
        }
    }
}
