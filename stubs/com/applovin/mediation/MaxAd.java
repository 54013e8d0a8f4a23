// Stand-in for AppLovin's MaxAd (see ../sdk/AppLovinSdk.java): the type only, as no ad fills.
package com.applovin.mediation;

public interface MaxAd {
}
