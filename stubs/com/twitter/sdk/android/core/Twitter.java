// Stand-in for Twitter Kit's core SDK (com.twitter.sdk.android:twitter-core, discontinued and not
// served here): there is no sign-in service, so initialize sets nothing up and signs nobody in.
package com.twitter.sdk.android.core;

public class Twitter {

    public static void initialize(TwitterConfig config) {
    }
}
