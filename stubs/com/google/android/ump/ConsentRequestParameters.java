// Stand-in for UMP's ConsentRequestParameters (see UserMessagingPlatform.java).
package com.google.android.ump;

public class ConsentRequestParameters {

    public static class Builder {
        /**
         * Settings are dropped, unlike UMP's builder.
         */
        public Builder setConsentDebugSettings(ConsentDebugSettings settings) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
