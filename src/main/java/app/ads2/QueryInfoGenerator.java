/*
 * Generates a signal query for an ad format. generate looks up the ad unit id for the format and
 * then calls generateForAdUnit. That method builds an AdRequest, maps the format, and hands
 * QueryInfo.generate a QueryInfoCallback that wraps a query.ResultCallback, so the result reaches
 * the caller's listener asynchronously.
 */
package app.ads2;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfo;

import adformat.AdFormatType;

import query.BaseQueryGenerator;
import query.GenerationListener;
import query.QueryGenerator;

public class QueryInfoGenerator extends BaseQueryGenerator implements QueryGenerator {

    private adrequest.AdRequestProvider adRequestProvider;

    public QueryInfoGenerator(adrequest.AdRequestProvider adRequestProvider) {
        this.adRequestProvider = adRequestProvider;
    }

    @Override
    public void generate(
            final Context context,
            final AdFormatType adFormatType,
            com.unity3d.scar.adapter.common.a_2 queryInfoWrapper,
            GenerationListener generationListener) {
        // The id is kept in the callback so that onSuccess can report it together with the query.
        String adUnitId = getAdUnitId(adFormatType);

        this.generateForAdUnit(context, adUnitId, adFormatType, queryInfoWrapper, generationListener);
    }

    @Override
    public void generateForAdUnit(Context context, String adUnitId, AdFormatType adFormatType, com.unity3d.scar.adapter.common.a_2 queryInfoWrapper, GenerationListener generationListener) {
        AdRequest request = adRequestProvider.createAdRequest();
        AdFormat adFormat = toAdFormat(adFormatType);
        QueryInfoCallback callback = new QueryInfoCallback(adUnitId, new query.ResultCallback<>(queryInfoWrapper, generationListener));

        QueryInfo.generate(context, adFormat, request, callback);
    }

    public AdFormat toAdFormat(AdFormatType adFormat) {
        // A null format throws NullPointerException at this switch.
        switch (adFormat) {
            case BANNER:
                return AdFormat.BANNER;
            case INTERSTITIAL:
                return AdFormat.INTERSTITIAL;
            case REWARDED:
                return AdFormat.REWARDED;
            default:
                // Formats other than the three listed fall through to AdFormat.UNKNOWN instead of
                // throwing.
                return AdFormat.UNKNOWN;
        }
    }
}
