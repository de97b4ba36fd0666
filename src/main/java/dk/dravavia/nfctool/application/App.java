package dk.dravavia.nfctool.application;

import android.app.Application;

import app.notify.BleScanContext;

public class App extends Application {

    /**
     * Runs once per process, before any activity; the BleScanContext is not stored.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        new BleScanContext(this);
    }
}
