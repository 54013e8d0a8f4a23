package com.bytedance.sdk.openadsdk.mediation.adrequest;

/**
 * Has no builder of its own and takes the base builder's defaults; only this package or
 * subclasses can create it.
 */
public class EmptyAdParams extends AdParamsBase {

    protected EmptyAdParams() {
        super(new BaseBuilder() {
        });
    }

}
