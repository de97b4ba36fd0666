/*
 * Inflates the about layout and turns on the up arrow of the action bar.
 */
package dk.dravavia.nfctool.about;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import dk.dravavia.nfctool.R;

/**
 * Hosts the AboutFragment; the up button returns to MainActivity.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // The theme may supply no support action bar; the check then leaves the up arrow off.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
