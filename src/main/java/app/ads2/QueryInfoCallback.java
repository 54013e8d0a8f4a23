/*
 * Adapts the ads SDK's query generation callback to a query.QueryCallback. Failures are forwarded
 * unchanged; on success it passes the stored ad unit id with the query string and the QueryInfo.
 */
package app.ads2;

import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;

public class QueryInfoCallback extends QueryInfoGenerationCallback {
    private String adUnitId;
    private query.QueryCallback callback;

    public QueryInfoCallback(
            String adUnitId, query.QueryCallback callback) {
        this.adUnitId = adUnitId;
        this.callback = callback;
    }

    @Override
    public void onFailure(String error) {
        callback.onFailure(error);
    }

    @Override
    public void onSuccess(QueryInfo queryInfo) {
        callback.onSuccess(adUnitId, queryInfo.getQuery(), queryInfo);
    }
}
