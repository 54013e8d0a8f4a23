// Stand-in for Pangle's PAGMInitSuccessModel (the Pangle SDK's api package is not served here; see
// init/PAGMSdk.java): the type only.
package com.bytedance.sdk.openadsdk.api;

public class PAGMInitSuccessModel {
}
