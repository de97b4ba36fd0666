/*
 * Robolectric tests of the IDT test screen's logging dialog. Settings entered in LogFragment are
 * confirmed, stored in the default SharedPreferences and shown again when the dialog reopens. One
 * test runs a scan with IdtAdvertiser so that a position is written to a CSV log, then checks that
 * Email wraps a send intent for that file in a chooser. The other test walks the dialog's error
 * messages. UI work and log writes are posted to loopers, so the tests idle the main looper, and
 * the logger's looper where needed, before asserting.
 */
package dk.dravavia.nfctool.idttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.log.LogManager;
import app.logging.ui.LogFragment;
import dk.dravavia.fttool.R;
import dk.dravavia.nfctool.application.MainActivity;
import dk.dravavia.nfctool.standin.IdtAdvertiser;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    /**
     * The Robolectric application, used here for preferences, string resources and the external
     * files directory.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test begins with IdttestTest's reset of the application, so both tests build their
        // activity from the same starting state.
        IdttestTest.reset(app);
    }

    /**
     * The caller's current fragment must be an IdttestFragment, or the cast throws
     * ClassCastException.
     */
    static LogFragment openLogSettings(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_action_logging);
        // The menu click only posts the fragment transaction; running the main looper commits it
        // so findFragmentByTag can see the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        IdttestFragment fragment = (IdttestFragment) activity.getCurrentFragment();
        // The dialog is a child of the IDT test fragment and is looked up by its tag; the result
        // is null if it was never added.
        return (LogFragment) fragment.getChildFragmentManager().findFragmentByTag("fragment_idt_logging");
    }

    /**
     * Returns the text of the snackbar under the given view's root, or null when no snackbar is
     * showing there.
     */
    static String snackbar(View view) {
        // Showing a snackbar is posted, so the main looper runs first.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = view.getRootView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void loggedPositionIsMailed() throws Exception {
        // setup() takes the activity through create, start and resume before any menu is clicked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        IdttestFragment fragment = IdttestTest.openIdtTest(activity);
        Toolbar bar = activity.findViewById(R.id.action_bar);
        // The logging entry must already be visible in the toolbar once the IDT test screen is
        // open.
        assertTrue(bar.getMenu().findItem(R.id.menu_action_logging).isVisible());

        LogFragment dialog = openLogSettings(activity);
        // The name pattern contains a %s placeholder, and the stored preference must keep it
        // unchanged.
        dialog.fileNameTv.setText("idt_%s.csv");
        dialog.systemLogCheckBox.setChecked(true);
        dialog.logOkImage.performClick();
        // OK's effects are posted, so they are run before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("idt_%s.csv", prefs.getString(app.getString(R.string.pref_filename_log), ""));
        assertTrue(prefs.getBoolean(app.getString(R.string.pref_system_log), false));

        ScanCallback scan = IdttestTest.startScan(activity, fragment);
        // The advertiser delivers an advertisement carrying TRIGGER and position 42 to the scan
        // callback.
        new IdtAdvertiser("00:11:22:33:44:55").advertise(scan, IdttestTest.TRIGGER, (short) 42);
        shadowOf(Looper.getMainLooper()).idle();
        // Log lines are written through the logger's handler on that handler's own looper, so that
        // looper is idled to finish the write before the file is read.
        shadowOf(fragment.presenter.logger.handler.getLooper()).idle();

        File file = LogManager.logWriter.logFile;
        // The log file lives in a "logs" folder inside the app's external files directory.
        assertEquals(new File(app.getExternalFilesDir(null), "logs"), file.getParentFile());
        String log = new String(Files.readAllBytes(file.toPath()));
        assertTrue(log, log.matches("\\d{4}-\\d\\d-\\d\\d: \\d\\d:\\d\\d:\\d\\d,INFO,"
                + "IDT Position:,42,GEO Location:,Unknown,Trigger ID:,10\\.0\\.0\\.7\r\n"));

        // The dialog shows the stored settings again; Email hands the file to a mail app.
        dialog = openLogSettings(activity);
        // The reopened dialog is filled in from the values saved by the first OK.
        assertEquals("idt_%s.csv", dialog.fileNameTv.getText().toString());
        assertTrue(dialog.systemLogCheckBox.isChecked());
        dialog.emailTv.setText("log@example.com");
        dialog.rootView.findViewById(R.id.btnEmail).performClick();
        // Email starts a chooser, and the ACTION_SEND intent it offers travels in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        assertEquals("log@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content URI from the app's provider authority, and its path ends
        // with the log file's name.
        assertEquals("dk.dravavia.fttool.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith(file.getName()));
        // The success snackbar appears on the IDT fragment's view, not on the dialog's view.
        assertEquals(app.getString(R.string.email_send), snackbar(fragment.rootView));
    }

    @Test
    public void dialogErrorPaths() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        IdttestFragment fragment = IdttestTest.openIdtTest(activity);

        // Logging on without a file name: the dialog stays open with a message.
        LogFragment dialog = openLogSettings(activity);
        dialog.systemLogCheckBox.setChecked(true);
        // OK with logging ticked but no file name is refused.
        dialog.logOkImage.performClick();
        assertEquals(app.getString(R.string.filename_missing), snackbar(dialog.rootView));
        // The dialog stays added, and no log writer was created.
        assertTrue(dialog.isAdded());
        assertNull(LogManager.logWriter);

        // Email with an invalid address, then with a valid one but no log file.
        dialog.emailTv.setText("not an address");
        // An invalid address is reported inside the dialog.
        dialog.rootView.findViewById(R.id.btnEmail).performClick();
        assertEquals(app.getString(R.string.email_missing), snackbar(dialog.rootView));
        dialog.emailTv.setText("log@example.com");
        // No log was written in this test, so even a valid address cannot be mailed.
        dialog.rootView.findViewById(R.id.btnEmail).performClick();
        // This failure is shown on the fragment's view, and no chooser is started.
        assertEquals(app.getString(R.string.email_error), snackbar(fragment.rootView));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Logging ticked before the name is typed is saved with the name.
        dialog = openLogSettings(activity);
        // The box is ticked before the name is typed; OK must still store logging as on.
        dialog.systemLogCheckBox.setChecked(true);
        dialog.fileNameTv.setText("idt.csv");
        dialog.logOkImage.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(app.getString(R.string.pref_system_log), false));
    }
}
