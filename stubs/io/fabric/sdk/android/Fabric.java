// Stand-in for the kit loader of the crash-report and analytics services, which is not served:
// it keeps the kits it is given and starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static Fabric instance;

    public final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        instance = new Fabric(Arrays.asList(kits));
        return instance;
    }

    /** A kit that Fabric.with takes. */
    public abstract static class Kit {
    }
}
