package dk.dravavia.nfctool.application;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import dk.dravavia.fttool.R;
import dk.dravavia.nfctool.idttest.IdttestFragment;
import dk.dravavia.nfctool.idttest.IdttestTest;
import dk.dravavia.nfctool.standin.IdtAdvertiser;
import dk.dravavia.nfctool.wlr.WlrTestTag;

/**
 * A try of the app, not a test: starts MainActivity as the launcher does, prints the texts on the
 * screen and saves a screenshot to -Dscreenshot=... (default target/screen.png).
 * -Ddrawer="IDT test" or -Ddrawer="WLR settings" taps that drawer item; -Dtag holds the stand-in
 * WLR tag to the phone instead (the app starts from its NFC intent); -Didt starts the IDT scan and
 * lets the stand-in advertiser send one frame. Run it with: mvn test -Dtest=AppTry
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTry {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller;
        if (System.getProperty("tag") != null) {
            WlrTestTag.enableNfc();
            controller = WlrTestTag.launch(WlrTestTag.standard());
            WlrTestTag.settle(controller);
        } else {
            // setup() takes the activity through create, start, resume and visible, as a normal
            // launch does.
            controller = Robolectric.buildActivity(MainActivity.class).setup();
        }
        MainActivity activity = controller.get();
        String drawer = System.getProperty("drawer");
        if (drawer != null) {
            // Every item is compared by title, ignoring case, and each match goes through the
            // activity's own navigation handler.
            for (int i = 0; i < activity.navigationView.getMenu().size(); i++) {
                MenuItem item = activity.navigationView.getMenu().getItem(i);
                if (drawer.equalsIgnoreCase(item.getTitle().toString())) {
                    activity.onNavigationItemSelected(item);
                }
            }
        }
        if (System.getProperty("idt") != null) {
            IdttestTest.reset(app);
            IdttestFragment fragment = IdttestTest.openIdtTest(activity);
            fragment.rootView.findViewById(R.id.btnIdtScan).performClick();
            ShadowActivity shadowActivity = shadowOf(activity);
            // The first activity started for a result is the Bluetooth enable request; answering
            // RESULT_OK moves the flow on to the location permission request.
            shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, null);
            // Granting on the shadow application before delivering the result makes later
            // permission checks pass as well.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            new IdtAdvertiser("00:11:22:33:44:55").advertise(IdttestTest.runService(app),
                    new int[]{10, 0, 0, 7}, (short) 123);
        }
        // A simulated second lets broadcasts, fragment updates and layout run before the tree is
        // read and drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        // The bitmap takes the decor view's laid-out size, and drawing into it relies on the
        // class's native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String path = System.getProperty("screenshot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + path);
    }

    /**
     * Depth first: a view that is not VISIBLE ends the walk for its whole subtree, so children of
     * a hidden group never print even when they are visible themselves.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
