// Stand-in for Twitter Kit's TwitterAuthConfig (see Twitter.java).
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
