// Stand-in for AppLovin's MaxError (see ../sdk/AppLovinSdk.java): a failed load.
package com.applovin.mediation;

public class MaxError {
}
