// Stand-in for AppLovin's AppLovinSdkConfiguration (see AppLovinSdk.java): the type only.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
