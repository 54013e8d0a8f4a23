/*
 * Shared helpers for the Chartboost adapter: error models for its local validation codes 100 to
 * 104, the fixed list of banner sizes the network supports, a mediation identity object for the
 * network SDK, and translation of the platform's privacy flags into the network's consent objects.
 * The adapter class uses the errors and privacy update during initialization and the size list
 * when reporting banner support.
 */
package com.bytedance.sdk.openadsdk.mediation.adapter.chartboost;

import adsdk.MediationInfo;
import adsdk.NetworkSdk;

import adviews.BannerView;

import adprivacy.CcpaConsent;
import adprivacy.CoppaConsent;
import adprivacy.GdprConsent;

import android.content.Context;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.bytedance.sdk.openadsdk.mediation.adapter.PAGMErrorModel;
import com.bytedance.sdk.openadsdk.mediation.adapter.banner.PAGMBannerSize;
import com.bytedance.sdk.openadsdk.mediation.adapter.banner.PAGMBannerUtils;
import com.bytedance.sdk.openadsdk.mediation.adapter.util.PAGMLog;

import java.util.ArrayList;
import java.util.List;

public class ChartboostAdapterutils {

    public static final int ERROR_INVALID_CONTEXT = 100;
    public static final int ERROR_INVALID_APP_ID = 101;
    public static final int ERROR_INVALID_APP_KEY = 102;
    public static final int ERROR_INVALID_AD_SLOT_ID = 103;
    public static final int ERROR_INVALID_BANNER_SIZE = 104;

    public static final String KEY_APP_ID = "app_id";
    public static final String KEY_APP_KEY = "app_key";
    public static final String KEY_AD_SLOT_ID = "adn_slot_id";

    public static final String TAG = "chartboost_in_pangle";

    /**
     * Maps each adapter code to a fixed message; any other code gets a generic message that does
     * not include the number itself.
     */
    public static PAGMErrorModel getAdapterError(int code) {
        String message;
        switch (code) {
            case ERROR_INVALID_CONTEXT:
                message = "context might be null";
                break;
            case ERROR_INVALID_APP_ID:
                message = "invalid app id";
                break;
            case ERROR_INVALID_APP_KEY:
                message = "invalid app key";
                break;
            case ERROR_INVALID_AD_SLOT_ID:
                message = "invalid ad slot id";
                break;
            case ERROR_INVALID_BANNER_SIZE:
                message = "invalid banner size";
                break;
            default:
                message = "Chartboost Adapter error Code: ";
                break;
        }
        return new PAGMErrorModel(code, message);
    }

    /**
     * Built from the network's three standard banner sizes with adaptive mode off, so the adaptive
     * branch of mappingSize never applies to this network.
     */
    public static PAGMBannerUtils.PAGMBannerCollection getBannerSizeCollection() {
        List<PAGMBannerSize> sizes = new ArrayList<>();
        sizes.add(new PAGMBannerSize(BannerView.Size.STANDARD.getWidth(), BannerView.Size.STANDARD.getHeight()));
        sizes.add(new PAGMBannerSize(BannerView.Size.MEDIUM.getWidth(), BannerView.Size.MEDIUM.getHeight()));
        sizes.add(new PAGMBannerSize(BannerView.Size.LEADERBOARD.getWidth(), BannerView.Size.LEADERBOARD.getHeight()));
        return new PAGMBannerUtils.PAGMBannerCollection(sizes);
    }

    public static MediationInfo getMediationInfo() {
        // Names the mediator as Pangle with the host SDK version and this adapter's version, the
        // same string getAdapterVersion returns.
        return new MediationInfo("Pangle", PAGSdk.getSDKVersion(), "9.8.3.2");
    }

    public static void updatePrivacyStatus(Context context, int gdpr, int ccpa, int coppa) {
        PAGMLog.e(TAG, "gdpr: ", gdpr, ", ccpa: ", ccpa, ", coppa: ", coppa);
        // A value of -1 means unset and leaves that consent untouched. GDPR 1 grants behavioral
        // targeting; any other value denies it.
        if (gdpr != -1) {
            NetworkSdk.setPrivacy(context, new GdprConsent(
                    gdpr == 1 ? GdprConsent.Behavior.BEHAVIORAL : GdprConsent.Behavior.NON_BEHAVIORAL));
        }
        // CCPA 0 opts in to sale; any other value, including 1, opts out.
        if (ccpa != -1) {
            NetworkSdk.setPrivacy(context, new CcpaConsent(
                    ccpa == 0 ? CcpaConsent.SaleOption.OPT_IN_SALE : CcpaConsent.SaleOption.OPT_OUT_SALE));
        }
        // COPPA consent is true only for 1.
        if (coppa != -1) {
            NetworkSdk.setPrivacy(context, new CoppaConsent(coppa == 1));
        }
    }
}
