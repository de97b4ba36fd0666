/*
 * Robolectric tests of MainActivity. After setup the navigation host sits on the home destination
 * and the drawer carries the IDT and WLR items, the home button opens and then closes the drawer,
 * and the About menu item starts AboutActivity, whose version field shows the version.
 */
package dk.dravavia.nfctool.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.navigation.Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

import dk.dravavia.fttool.R;
import dk.dravavia.nfctool.about.AboutActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnHomeScreenAndHomeButtonTogglesTheDrawer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(R.id.homescreen, Navigation.findNavController(activity,
                R.id.navigation_host_fragment).getCurrentDestination().getId());
        assertEquals("IDT test", activity.navigationView.getMenu()
                .findItem(R.id.navigation_drawer_idt).getTitle().toString());
        assertEquals("WLR settings", activity.navigationView.getMenu()
                .findItem(R.id.navigation_drawer_wlr2).getTitle().toString());

        // android.R.id.home is the action bar's home button; each press toggles the drawer, and
        // settle must run before the drawer state is read.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(activity);
        assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.START));
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(activity);
        assertFalse(activity.drawerLayout.isDrawerOpen(Gravity.START));
    }

    /** The drawer slides while it is drawn: draws frames until the slide has ended. */
    private static void settle(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // 40 rounds of 50 ms give two seconds of simulated time, and the same bitmap is redrawn in
        // each round.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(new Canvas(bitmap));
        }
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.menu_action_about);
        // The Intent recorded by the shadow is handed to buildActivity, so AboutActivity is
        // created from the same Intent that the menu action produced.
        Intent started = shadowOf(activity).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();

        // The expected text is the literal version string, so it has to change whenever the app's
        // version does.
        assertEquals("1.0.2", ((TextView) about.findViewById(R.id.versionValue)).getText().toString());
    }
}
