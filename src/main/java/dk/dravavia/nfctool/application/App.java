package dk.dravavia.nfctool.application;

import android.app.Application;

import app.notify.BleScanContext;

import dk.dravavia.nfctool.R;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class App extends Application {

    /**
     * Client of the W9 server, whose base URL is the string resource w9_server_url.
     */
    public static Retrofit retrofit;

    /**
     * Runs once per process, before any activity; the BleScanContext is not stored.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        new BleScanContext(this);
        retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.w9_server_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
