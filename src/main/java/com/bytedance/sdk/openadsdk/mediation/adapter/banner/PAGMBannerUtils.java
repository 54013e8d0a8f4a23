/*
 * Maps a requested banner size onto the sizes a network supports, picking the strategy from the
 * match_pattern string in the network bundle. A network describes its sizes with a
 * PAGMBannerCollection. mappingSize returns a new size tagged with the model that produced it, or
 * null when nothing fits. Exact matching needs identical dimensions, fuzzy matching accepts a size
 * no larger than the request within configurable fractions of it, and pattern 2 passes the request
 * through.
 */
package com.bytedance.sdk.openadsdk.mediation.adapter.banner;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class PAGMBannerUtils {

    @Nullable
    @SuppressWarnings("all")
    public static PAGMBannerSize mappingSize(
            @NonNull Bundle networkParameter,
            @NonNull PAGMBannerSize inBannerSize,
            @NonNull PAGMBannerCollection sizeCollection) {
        // Null input yields null instead of an exception, despite the NonNull annotations.
        if (inBannerSize == null || sizeCollection == null) {
            return null;
        }
        // Match pattern : 0 : Exact match, 1 : Fuzzy match, 2 : Default penetration
        int pattern = 0;
        // Without the key, or with a non-numeric or out-of-range value, the pattern stays 0, which
        // is exact matching.
        if (networkParameter.containsKey("match_pattern")) {
            try {
                pattern = Integer.parseInt(networkParameter.getString("match_pattern", "0"));
            } catch (Throwable ex) {
                pattern = 0;
            }
            if (pattern < 0 || pattern > 2) {
                pattern = 0;
            }
        }
        if (pattern == 0) {
            // Strict matching algorithm

            if (sizeCollection.sizes == null || sizeCollection.sizes.isEmpty()) {
                return null;
            }
            for (PAGMBannerSize bannerSize : sizeCollection.sizes) {
                if (inBannerSize.getWidth() == bannerSize.getWidth()
                        && inBannerSize.getHeight() == bannerSize.getHeight()) {
                    // Returns a copy of the request rather than the collection entry, tagged
                    // PRECISE.
                    return new PAGMBannerSize(inBannerSize, PAGMBannerSize.MappingModel.PRECISE);
                }
            }
            return null;
        } else if (pattern == 1) {
            // Fuzzy matching algorithm
            try {
                // Adaptive mode applies only when the bundle says 1 and the collection was built
                // with selfAdaptive true; it keeps the requested dimensions.
                int adaptive = Integer.parseInt(networkParameter.getString("self_adaption", "0"));
                if (adaptive == 1 && sizeCollection.selfAdaptive) {
                    return new PAGMBannerSize(inBannerSize, PAGMBannerSize.MappingModel.ADAPTIVE);
                }
            } catch (Throwable ex) {
                // An unparsable value skips the adaptive check
            }
            if (sizeCollection.sizes == null || sizeCollection.sizes.isEmpty()) {
                return null;
            }
            float multipleWidth = 0.5f, multipleHeight = 0.7f;
            try {
                multipleWidth = Float.parseFloat(networkParameter.getString("min_width_multiple", "0.5"));
                multipleHeight = Float.parseFloat(networkParameter.getString("min_height_multiple", "0.7"));
            } catch (Throwable ex) {
            }
            // Multipliers outside the open range (0, 1) revert to the defaults 0.5 and 0.7, so the
            // lower bound stays a fraction of the request.
            if (multipleWidth <= 0.0f || multipleWidth >= 1.0f) {
                multipleWidth = 0.5f;
            }
            if (multipleHeight <= 0.0f || multipleHeight >= 1.0f) {
                multipleHeight = 0.7f;
            }
            // A candidate must fit inside the request and be at least those fractions of it: for
            // 320x50 with the defaults, width 160 to 320 and height 35 to 50.
            float minWidth = multipleWidth * inBannerSize.getWidth(),
                    minHeight = multipleHeight * inBannerSize.getHeight();
            float maxWidth = inBannerSize.getWidth(), maxHeight = inBannerSize.getHeight();
            int targetArea = inBannerSize.getWidth() * inBannerSize.getHeight();
            int minDiffAreaNumber = -1;
            PAGMBannerSize validSize = null;
            for (PAGMBannerSize size : sizeCollection.sizes) {
                if (size.getWidth() >= minWidth && size.getWidth() <= maxWidth &&
                        size.getHeight() >= minHeight && size.getHeight() <= maxHeight) {
                    // Meet the requirements
                    int area = size.getWidth() * size.getHeight();
                    // The first fit sets the baseline; later fits replace it only when strictly
                    // closer in area, so ties keep the earlier entry. Since every fit is no larger
                    // than the request, the closest area is the largest fitting one.
                    if (minDiffAreaNumber == -1) {
                        minDiffAreaNumber = Math.abs(area - targetArea);
                    } else {
                        int tempDiffArea = area - targetArea;
                        if (Math.abs(tempDiffArea) < minDiffAreaNumber) {
                            // The size closest to the target area is preferred
                            minDiffAreaNumber = Math.abs(tempDiffArea);
                        } else {
                            continue;
                        }
                    }
                    validSize = size;
                }
            }
            if (validSize == null) {
                return null;
            }
            return new PAGMBannerSize(validSize, PAGMBannerSize.MappingModel.PRECISE);
        }

        // Default penetration
        return new PAGMBannerSize(inBannerSize, PAGMBannerSize.MappingModel.DEFAULT_PENETRATE);
    }

    /**
     * Supported sizes of one network plus whether it can show an adaptive banner; the one-argument
     * constructor turns adaptive mode off. The list is stored as passed.
     */
    public static class PAGMBannerCollection {
        private final boolean selfAdaptive;
        private final List<PAGMBannerSize> sizes;

        public PAGMBannerCollection(@NonNull List<PAGMBannerSize> sizes) {
            this.selfAdaptive = false;
            this.sizes = sizes;
        }

        public PAGMBannerCollection(@NonNull List<PAGMBannerSize> sizes, boolean selfAdaptive) {
            this.selfAdaptive = selfAdaptive;
            this.sizes = sizes;
        }
    }
}
