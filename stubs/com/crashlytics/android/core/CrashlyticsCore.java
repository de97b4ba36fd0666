// Stand-in for the crash-report kit's core settings, which are not served: it only keeps the
// disabled flag.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public final boolean disabled;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
