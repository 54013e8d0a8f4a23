/*
 * Declares an empty class that has no state or behaviour.
 */
package com.bytedance.sdk.openadsdk.mediation.bidding.model;

public class BidPlaceholder {
}
