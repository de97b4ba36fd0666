// Stand-in for the crash-report kit, which is not served: keys and the user are written to the
// log instead of being sent anywhere.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

public class Crashlytics extends Fabric.Kit {

    private static final String TAG = "Crashlytics";

    public final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    public static void setString(String key, String value) {
        Log.d(TAG, key + "=" + value);
    }

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "user id=" + identifier);
    }

    public static void setUserEmail(String email) {
        Log.d(TAG, "user email=" + email);
    }

    public static void setUserName(String name) {
        Log.d(TAG, "user name=" + name);
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
