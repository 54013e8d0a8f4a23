// Stand-in for Pangle's PAGMConfig (see PAGMSdk.java): the builder the callers chain.
package com.bytedance.sdk.openadsdk.api.init;

public class PAGMConfig {

    /**
     * Drops every setting; Pangle's builder keeps them.
     */
    public static class Builder {
        public Builder appId(String appId) {
            return this;
        }

        public Builder appIcon(int iconRes) {
            return this;
        }

        public Builder debugLog(boolean debugLog) {
            return this;
        }

        public Builder supportMultiProcess(boolean supportMultiProcess) {
            return this;
        }

        public PAGMConfig build() {
            return new PAGMConfig();
        }
    }
}
