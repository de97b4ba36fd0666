/*
 * Hosts the navigation graph with a drawer and action bar, and routes incoming intents. onCreate
 * sets up crash reporting, the layout, an app bar with a single top-level destination, and the
 * drawer menu. It then passes its launch intent through onNewIntent, so a launching NFC intent is
 * handled like a later one. NFC tech-discovered intents lead to the wlrsettings destination: if it
 * is already shown the intent is stored on its fragment, otherwise the back stack is cleared, that
 * destination opened and the intent kept in pendingNfcIntent. The home button and drawer items
 * navigate through the same NavController found on navigation_host_fragment.
 */
package dk.dravavia.nfctool.application;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import app.base.modules.lifecycle.ActivityLifecycleHelper;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.material.navigation.NavigationView;

import dk.dravavia.fttool.R;
import dk.dravavia.nfctool.about.AboutActivity;
import dk.dravavia.nfctool.wlr.WlrFragment;

import io.fabric.sdk.android.Fabric;

import java.util.HashSet;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener  {

    public final ActivityLifecycleHelper activityHelper = new ActivityLifecycleHelper();

    public DrawerLayout drawerLayout;

    /**
     * Holds an NFC intent that arrived while the WLR screen was not shown; onNewIntent sets it,
     * and it is null before that.
     */
    public Intent pendingNfcIntent;

    public NavigationView navigationView;

    public static final String TAG = MainActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(false).build())
                .build();

        // Crashlytics is registered through Fabric before the user and state values below are set
        // on it.
        Fabric.with(this, crashlyticsKit);
        Crashlytics.setUserIdentifier("Default user id");
        Crashlytics.setUserEmail("default_user_email@fabric.io");
        Crashlytics.setUserName("Default Username");
        Crashlytics.setString("State", "Idle");

        setContentView(R.layout.activity_main);

        findViewById(android.R.id.content);

        pendingNfcIntent = null;
        // Nav view
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_drawer_view);

        // This needs the content view set above, because the nav host is looked up inside it.
        NavController navController = Navigation.findNavController(this, R.id.navigation_host_fragment);
        // Set up ActionBar, with the start destination of the graph as top-level destination
        NavDestination graph = navController.getGraph();
        if (graph == null) {
            throw new IllegalStateException("You must call setGraph() before calling getGraph()");
        }
        HashSet topLevelDestinations = new HashSet<>();
        NavGraph navGraph;
        // Steps through nested graphs to their start destinations until a destination that is no
        // graph is reached. Its id becomes the only top-level destination.
        for (; graph instanceof NavGraph; graph = navGraph.findNode(navGraph.getStartDestination())) {
            navGraph = (NavGraph) graph;
        }
        // Example: a root graph that starts at nested graph N, whose start is destination D, is
        // stepped through as root, N, D; only D's id is added, so D shows the drawer icon instead
        // of an Up arrow.
        topLevelDestinations.add(graph.getId());
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(topLevelDestinations)
                .setDrawerLayout(drawerLayout).build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        // Set up navigation menu
        NavigationUI.setupWithNavController(navigationView, navController);

        // Drawer item clicks are handled by onNavigationItemSelected in this class.
        navigationView.setNavigationItemSelectedListener(this);

        // The launch intent gets the same handling as later intents. This has to come after the
        // NavController setup because onNewIntent navigates.
        onNewIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        NavController navController = Navigation.findNavController(this, R.id.navigation_host_fragment);
        if (navController.getCurrentDestination().getId() == R.id.wlrsettings) {
            // Hand the intent over to the open WLR screen
            WlrFragment wlrFragment = (WlrFragment) getCurrentFragment();
            if (wlrFragment != null) {
                wlrFragment.pendingNfcIntent = intent;
            }
        }
        else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            // Popping up to navigation_graph inclusive clears the whole back stack, so wlrsettings
            // becomes the only entry.
            NavOptions options = new NavOptions.Builder().setPopUpTo(R.id.navigation_graph, true).build();
            navController.navigate(R.id.wlrsettings, null, options);
            // Unlike the branch above, the intent is kept on the activity rather than handed to a
            // fragment.
            pendingNfcIntent = intent;
        } else {
            // Any other intent replaces the one getIntent() returns afterwards.
            setIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {

            // Navigate to homescreen
            case android.R.id.home:
                NavController navController = Navigation.findNavController(this, R.id.navigation_host_fragment);
                // On the home screen the button acts on the drawer instead: it closes an open
                // drawer and otherwise opens it.
                if (navController.getCurrentDestination().getId() != R.id.homescreen) {
                    // Off the home screen the button goes back to homescreen and closes the
                    // drawer, then falls through to the superclass call below.
                    navController.navigate(R.id.homescreen, null, null);
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                else {
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                        return true;
                    } else {
                        // Throws IllegalArgumentException if the layout has no drawer with this
                        // gravity.
                        drawerLayout.openDrawer(GravityCompat.START, true);
                        return true;
                    }
                }
                break;

            // Show about page
            case R.id.menu_action_about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns the first fragment in the nav host's child manager, or null when no fragment has the
     * nav host id.
     */
    public final Fragment getCurrentFragment() {
        Fragment navHostFragment =
                getSupportFragmentManager().findFragmentById(R.id.navigation_host_fragment);
        if (navHostFragment == null) {
            return null;
        }
        return navHostFragment.getChildFragmentManager().getFragments().get(0);
    }

    /**
     * Every drawer item ends the same way: it is checked, the drawer is closed, and true is
     * returned, including for ids not listed.
     */
    @Override
    public  boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Navigate to IDT test
            case R.id.navigation_drawer_idt: {
                NavController navController = Navigation.findNavController(this, R.id.navigation_host_fragment);
                // Navigation is skipped when the IDT screen is already shown, so a second tap does
                // not push another copy.
                if (R.id.idttesting != navController.getCurrentDestination().getId()) {
                    navController.navigate(R.id.idttesting, null, null);
                }
                break;
            }
            case R.id.navigation_drawer_wlr2: {
                // Unlike the IDT item, this clears the back stack the same way an NFC intent does
                // in onNewIntent. It navigates even when wlrsettings is already current.
                NavOptions options = new NavOptions.Builder().setPopUpTo(R.id.navigation_graph, true).build();
                Navigation.findNavController(this, R.id.navigation_host_fragment).navigate(R.id.wlrsettings, null, options);
            }
        }


        item.setChecked(true);

        drawerLayout.closeDrawer(GravityCompat.START);

        return true;
    }

}
