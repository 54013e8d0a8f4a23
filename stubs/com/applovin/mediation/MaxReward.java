// Stand-in for AppLovin's MaxReward (see ../sdk/AppLovinSdk.java): the type only.
package com.applovin.mediation;

public interface MaxReward {
}
