/*
 * Holds a banner width and height plus a mapping model that records how the size was chosen. Sizes
 * built from dimensions start as DEFAULT_PENETRATE, and the copy constructor re-tags an existing
 * size's dimensions with another model.
 */
package com.bytedance.sdk.openadsdk.mediation.adapter.banner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@SuppressWarnings("unused")
public class PAGMBannerSize {

    private int width;
    private int height;
    private MappingModel mappingModel = MappingModel.DEFAULT_PENETRATE;

    public PAGMBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public PAGMBannerSize(@NonNull PAGMBannerSize bannerSize, @NonNull MappingModel mappingModel) {
        this.width = bannerSize.getWidth();
        this.height = bannerSize.getHeight();
        this.mappingModel = mappingModel;
    }

    /**
     * Compares width and height only, so the mapping model is ignored: a PRECISE and an ADAPTIVE
     * copy of 320x50 are equal.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj != null && obj instanceof PAGMBannerSize) {
            PAGMBannerSize target = (PAGMBannerSize) obj;
            return this.width == target.width && this.height == target.height;
        }
        return false;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public MappingModel getMappingModel() {
        return mappingModel;
    }

    public enum MappingModel {
        DEFAULT_PENETRATE, PRECISE, ADAPTIVE
    }
}
