// Stand-in for AppLovin's AppLovinSdkInitializationConfiguration (see AppLovinSdk.java).
package com.applovin.sdk;

public class AppLovinSdkInitializationConfiguration {

    /**
     * Ignores the key; AppLovin's builder keeps it.
     */
    public static Builder builder(String sdkKey) {
        return new Builder();
    }

    public static class Builder {
        public Builder setMediationProvider(String mediationProvider) {
            return this;
        }

        public AppLovinSdkInitializationConfiguration build() {
            return new AppLovinSdkInitializationConfiguration();
        }
    }
}
