/*
 * Supplies the rows of a URL search drop-down, mixing bookmarks, browsing history and web search
 * suggestions for the text typed into a SearchTextView. The constructor starts a background load
 * of all bookmarks. Each filter pass matches that list and queries history from the database. When
 * suggestions are enabled outside incognito mode, it also starts a network fetch whose results
 * arrive later. Both publishResults and that fetch's completion rebuild the visible list through
 * getSuggestions, which splits a budget of five entries among the three groups and puts a header
 * row before each non-empty group. getView tells header rows from entries by the numeric hid they
 * carry.
 */
package com.lornelio.moviebox.browser;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.customize.SearchTextView;
import com.lornelio.moviebox.data.HistoryEntity;
import com.lornelio.moviebox.database.DatabaseManager;
import com.lornelio.moviebox.listener.OnThumbLoaderListener;
import com.lornelio.moviebox.utils.BitmapUtils;
import com.lornelio.moviebox.utils.PreferenceUtils;
import com.lornelio.moviebox.utils.ThumbnailLoader;
import com.lornelio.moviebox.utils.UIUtils;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UrlSearchAdapter extends BaseAdapter implements Filterable, OnThumbLoaderListener{

    /**
     * Cap used in several places: bookmark matches kept per query, history and suggestion rows
     * copied per pass, suggestions parsed per fetch, and the total entry budget that
     * getSuggestions splits among the groups.
     */
    private final static int URL_SEARCH_MAX_COUNT = 5;
    /**
     * Icon shown when a bookmark favicon request cannot be started.
     */
    private final Bitmap m_defaultBitmap;
    private final ThumbnailLoader m_thumbnailLoader;
    private final boolean mIncognito;
    private final Context mContext;
    /**
     * Held weakly so the adapter does not keep the view alive; each filter pass checks whether the
     * view still has focus.
     */
    private final WeakReference<SearchTextView> searchTextWeakReference;
    /**
     * Bookmarks matching the current query, at most five, filled by performFiltering from
     * mAllBookmarks.
     */
    private List<HistoryEntity> mBookmarks;
    /**
     * Suggestions from the most recently finished network fetch; replaced by
     * RetrieveSearchSuggestions and emptied by refreshPreferences when the option is off.
     */
    private List<HistoryEntity> mSuggestions;
    /**
     * Rows the adapter shows, header rows included; rebuilt by getSuggestions.
     */
    private List<HistoryEntity> mFilteredList;
    /**
     * Every history row matching the query, not capped here; getSuggestions decides how many are
     * shown.
     */
    private List<HistoryEntity> mHistory;
    /**
     * All bookmarks, empty until RefreshBookmarkTask completes, so queries typed before then match
     * no bookmarks.
     */
    private List<HistoryEntity> mAllBookmarks;
    private boolean mUseGoogle;
    /**
     * Category of the header row getView bound most recently; entry rows take their icon from it,
     * so a group's header must be bound before its entries.
     */
    private int mType;

    /**
     * Header ids, stored as the hid string of a header row ("-1", "-2", "-3") and parsed back in
     * getView; any negative hid marks a header.
     */
    private final static int URL_SEARCH_BOOKMARK = -1;
    private final static int URL_SEARCH_HISTORY = -2;
    private final static int URL_SEARCH_GOOGLE_SEARCH = -3;

    UrlSearchAdapter(Context context, SearchTextView searchTextView, boolean isIncognitoMode) {
        mContext = context;
        mFilteredList = new ArrayList<>();
        mHistory = new ArrayList<>();
        mBookmarks = new ArrayList<>();
        mSuggestions = new ArrayList<>();
        mAllBookmarks = new ArrayList<>();
        // A missing preference counts as enabled.
        mUseGoogle = PreferenceUtils.getBoolPref(mContext, "MovieBox", "GoogleSearchSuggestions", true);
        mIncognito = isIncognitoMode;
        mType = 0;
        Resources r = context.getResources();
        m_defaultBitmap = BitmapFactory.decodeResource(r, R.drawable.ic_browser_bookmark);
        m_thumbnailLoader = new ThumbnailLoader(context, R.drawable.ic_browser_bookmark, this);
        // Loads every bookmark off the main thread; the result lands in mAllBookmarks.
        UIUtils.executeAsyncTask(new RefreshBookmarkTask(this), new Void[0]);
        searchTextWeakReference = new WeakReference<>(searchTextView);
    }

    void refreshPreferences() {
        mUseGoogle = PreferenceUtils.getBoolPref(mContext, "MovieBox", "GoogleSearchSuggestions", true);
        // Turning suggestions off drops the cached ones, so getSuggestions gives that group no
        // rows; the shown list changes only at the next rebuild.
        if (!mUseGoogle && mSuggestions != null) {
            mSuggestions.clear();
        }
    }

    @Override
    public int getCount() {
        if (mFilteredList != null) {
            return mFilteredList.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return mFilteredList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        SuggestionHolder suggestionHolder;
        if (convertView == null) {
            LayoutInflater vi = ((Activity) mContext).getLayoutInflater();
            v = vi.inflate(R.layout.layout_urlsearch_item, parent, false);
            suggestionHolder = new SuggestionHolder();
            suggestionHolder.mLlytCategory = v.findViewById(R.id.llyt_category);
            suggestionHolder.mCategory = v.findViewById(R.id.tv_category);
            suggestionHolder.mLlytHist = v.findViewById(R.id.llyt_his);
            suggestionHolder.mTitle = v.findViewById(R.id.title);
            suggestionHolder.mUrl = v.findViewById(R.id.url);
            suggestionHolder.mImage = v.findViewById(R.id.suggestionIcon);
            v.setTag(suggestionHolder);
        }
        else {
            suggestionHolder = (SuggestionHolder) v.getTag();
        }
        // Classifies the row from its hid: an empty hid gives 3, one longer than two characters
        // gives 1, and one or two characters are parsed as a number, so "-2" yields the history
        // header; short hids must therefore be numeric or parseInt throws.
        int nType;
        HistoryEntity historyEntity = mFilteredList.get(position);
        String strType = historyEntity.getHid();
        if (TextUtils.isEmpty(strType)) {
            nType = 3;
        } else {
            if (strType.length() > 2)
                nType = 1;
            else
                nType = Integer.parseInt(strType);
        }
        // Negative types are header rows: only the category bar is shown, and the type is
        // remembered for the entries that follow.
        if (nType < 0) {
            suggestionHolder.mLlytHist.setVisibility(View.GONE);
            suggestionHolder.mLlytCategory.setVisibility(View.VISIBLE);
            mType = nType;
            switch (nType) {
                case URL_SEARCH_BOOKMARK: {
                    suggestionHolder.mCategory.setText(mContext.getString(R.string.label_bookmark));
                    break;
                }
                case URL_SEARCH_HISTORY: {
                    suggestionHolder.mCategory.setText(mContext.getString(R.string.label_history));
                    break;
                }
                case URL_SEARCH_GOOGLE_SEARCH: {
                    suggestionHolder.mCategory.setText(mContext.getString(R.string.label_search));
                    break;
                }
            }
        } else {
            suggestionHolder.mLlytHist.setVisibility(View.VISIBLE);
            suggestionHolder.mLlytCategory.setVisibility(View.GONE);
            suggestionHolder.mTitle.setText(historyEntity.getTitle());
            suggestionHolder.mUrl.setText(historyEntity.getUrl());
            // The entry icon depends on which header was bound last, not on the entry itself.
            switch (mType) {
                case URL_SEARCH_BOOKMARK: {
                    // Without a stored favicon, one is requested over HTTP from the root of the
                    // site's domain; any exception while building or starting that request falls
                    // back to the default bitmap.
                    String strThumbPath = historyEntity.getFaviconPath();
                    if (TextUtils.isEmpty(strThumbPath)) {
                        try {
                            String strURL = ImageDownloader.Scheme.HTTP.wrap(BrowserUtils.getDomainName(historyEntity.getUrl()) + "/favicon.ico");
                            m_thumbnailLoader.displayThumbnail(strURL, suggestionHolder.mImage, false);
                        } catch (Exception e) {
                            suggestionHolder.mImage.setImageBitmap(m_defaultBitmap);
                        }
                    } else {
                        // A stored favicon file is decoded as a thumbnail 20 dp on each side.
                        Bitmap bitmap = BitmapUtils.getBitmapThumbnail(strThumbPath, UIUtils.dip2px(mContext, 20.0F), UIUtils.dip2px(mContext, 20.0F));
                        suggestionHolder.mImage.setImageBitmap(bitmap);
                    }
                    break;
                }
                case URL_SEARCH_HISTORY: {
                    suggestionHolder.mImage.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_browser_history, mContext.getTheme()));
                    break;
                }
                case URL_SEARCH_GOOGLE_SEARCH: {
                    suggestionHolder.mImage.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_search, mContext.getTheme()));
                    break;
                }
            }
        }
        return v;
    }

    @Override
    public Filter getFilter() {
        // Each call makes a new filter that holds the adapter only weakly.
        return new SearchFilter(this);
    }

    public class SearchFilter extends Filter {

        WeakReference<UrlSearchAdapter> adapterWeakReference;

        SearchFilter(UrlSearchAdapter urlSearchAdapter) {
            adapterWeakReference = new WeakReference<>(urlSearchAdapter);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Empty results are returned, and no fetch is started, for a null query, a collected
            // adapter, or a search view that has lost focus.
            FilterResults filterResults = new FilterResults();
            if (constraint == null) {
                return filterResults;
            }
            UrlSearchAdapter adapter = adapterWeakReference.get();
            if (adapter == null) {
                return filterResults;
            }
            if (adapter.searchTextWeakReference != null && adapter.searchTextWeakReference.get() != null && !adapter.searchTextWeakReference.get().hasFocus()) {
                return filterResults;
            }

            // Lower-cased with the default locale; bookmark titles are lower-cased the same way,
            // but URLs are searched as stored.
            String strFilter = constraint.toString().toLowerCase(Locale.getDefault());

            // The fetch runs concurrently and replaces mSuggestions when it finishes; until then
            // this pass uses the suggestions from the previous fetch.
            if (mUseGoogle && !mIncognito) {
                UIUtils.executeAsyncTask(new RetrieveSearchSuggestions(adapter), new String[]{strFilter});
            }

            int count = 0;
            List<HistoryEntity> filteredBookmark = new ArrayList<>();

            // A fresh match list for this query, read later by getSuggestions.
            mBookmarks = new ArrayList<>();
            if (mAllBookmarks.size() > 0) {
                filteredBookmark.add(new HistoryEntity(String.valueOf(URL_SEARCH_BOOKMARK)));
            }
            // A bookmark matches when its lower-cased title starts with the query or else its URL
            // contains it, so each bookmark is added at most once and no more than five are kept;
            // for example, query "you" matches title "YouTube" or a URL containing "youtube".
            for (int i = 0; i < mAllBookmarks.size() && count < URL_SEARCH_MAX_COUNT; i++) {
                if (mAllBookmarks.get(i).getTitle().toLowerCase(Locale.getDefault()).startsWith(strFilter)) {
                    filteredBookmark.add(mAllBookmarks.get(i));
                    mBookmarks.add(mAllBookmarks.get(i));
                    count++;
                } else {
                    if (mAllBookmarks.get(i).getUrl().contains(strFilter)) {
                        filteredBookmark.add(mAllBookmarks.get(i));
                        mBookmarks.add(mAllBookmarks.get(i));
                        count++;
                    }
                }
            }

            // History is searched with the query in its original case.
            mHistory = DatabaseManager.getInstance(mContext).findItemsContaining(constraint.toString());
            List<HistoryEntity> filteredHistory = new ArrayList<>();
            if (mHistory.size() > 0) {
                filteredHistory.add(new HistoryEntity(String.valueOf(URL_SEARCH_HISTORY)));
            }
            for (int i = 0; i < mHistory.size() && i < URL_SEARCH_MAX_COUNT; i++) {
                filteredHistory.add(mHistory.get(i));
            }

            List<HistoryEntity> filteredSuggestions = new ArrayList<>();
            if (mSuggestions.size() > 0) {
                filteredSuggestions.add(new HistoryEntity(String.valueOf(URL_SEARCH_GOOGLE_SEARCH)));
            }
            for (int i = 0; i < mSuggestions.size() && i < URL_SEARCH_MAX_COUNT; i++) {
                filteredSuggestions.add(mSuggestions.get(i));
            }

            // Order is bookmarks, then history, then suggestions, each under its header.
            List<HistoryEntity> list = new ArrayList<>();
            list.addAll(filteredBookmark);
            list.addAll(filteredHistory);
            list.addAll(filteredSuggestions);

            filterResults.count = list.size();
            filterResults.values = list;
            return filterResults;
        }

        /**
         * A chosen row turns into its URL as text.
         */
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((HistoryEntity) resultValue).getUrl();
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The shown list is rebuilt by getSuggestions from mBookmarks and mHistory, set by
            // this pass, and from mSuggestions, set by the last finished fetch.
            synchronized (mFilteredList) {
                mFilteredList = getSuggestions();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the shown list by giving each group a slot count, handing slots that short groups
     * leave unused to the others, then adding each non-empty group under its header, trimmed to
     * its count.
     */
    private List<HistoryEntity> getSuggestions() {
        final List<HistoryEntity> suggestions = new ArrayList<>();

        int mSuggestionsLength = 0;
        if (mSuggestions != null)
            mSuggestionsLength = mSuggestions.size();
        int mHistoryLength = 0;
        if (mHistory != null)
            mHistoryLength = mHistory.size();
        int mBookmarksLength = 0;
        if (mBookmarks != null)
            mBookmarksLength = mBookmarks.size();

        // Default split of the five slots: with suggestions on, 2 bookmarks, 1 history row and 2
        // suggestions; otherwise 3 bookmarks and 2 history rows.
        int nSuggestionCount = 2;
        int nHistoryCount;
        int nBookmarkCount;
        if (mUseGoogle && !mIncognito) {
            nBookmarkCount = 2;
            nHistoryCount = 1;
        }
        else {
            nBookmarkCount = 3;
            nHistoryCount = 2;
        }
        // hand the slots the other groups can't fill over to each group
        if (mBookmarksLength + mHistoryLength < 3) {
            // Example: 1 bookmark and no history leave 5 - 1 - 0 = 4 suggestion slots.
            nSuggestionCount = URL_SEARCH_MAX_COUNT - mBookmarksLength - mHistoryLength;
        } else if (mBookmarksLength < 2) {
            // Example: no bookmarks and several history rows give suggestions 2 + 2 = 4 slots.
            nSuggestionCount += 2 - mBookmarksLength;
        } else if (mHistoryLength < 1) {
            // Example: 5 bookmarks, no history and 5 suggestions give suggestions 3 slots while
            // bookmarks keep 2, so five entries show.
            nSuggestionCount = 3;
        }
        if (mBookmarksLength + mSuggestionsLength < 4) {
            // Example: 1 bookmark and no suggestions let history fill 5 - 1 - 0 = 4 rows.
            nHistoryCount = URL_SEARCH_MAX_COUNT - mBookmarksLength - mSuggestionsLength;
        }
        if (mHistoryLength + mSuggestionsLength < 3) {
            // Example: no history and 1 suggestion let bookmarks take 4 rows.
            nBookmarkCount = URL_SEARCH_MAX_COUNT - mHistoryLength - mSuggestionsLength;
        }

        // Header rows are not counted against the slots.
        try {
            if (mBookmarksLength > 0)
                suggestions.add(new HistoryEntity(String.valueOf(URL_SEARCH_BOOKMARK)));
            for (int n = 0; n < mBookmarksLength && n < nBookmarkCount; n++) {
                suggestions.add(mBookmarks.get(n));
            }
            if (mHistoryLength > 0)
                suggestions.add(new HistoryEntity(String.valueOf(URL_SEARCH_HISTORY)));
            for (int n = 0; n < mHistoryLength && n < nHistoryCount; n++) {
                suggestions.add(mHistory.get(n));
            }

            if (mSuggestionsLength > 0) {
                suggestions.add(new HistoryEntity(String.valueOf(URL_SEARCH_GOOGLE_SEARCH)));
            }
            for (int n = 0; n < mSuggestionsLength && n < nSuggestionCount; n++) {
                suggestions.add(mSuggestions.get(n));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return suggestions;
    }

    /**
     * Callback from ThumbnailLoader; nothing further is done here when a thumbnail arrives.
     */
    @Override
    public void loadThumb(String strURL, View imageView, Bitmap bmThumb, boolean bMediaImage) {
    }

    /**
     * Reads all bookmarks in the background and hands them to the adapter if it still exists.
     */
    private static class RefreshBookmarkTask extends AsyncTask<Void, Void, List<HistoryEntity>> {

        private final WeakReference<UrlSearchAdapter> adapterWeakReference;

        RefreshBookmarkTask(UrlSearchAdapter adapter) {
            adapterWeakReference = new WeakReference<>(adapter);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(List<HistoryEntity> historyEntityList) {
            UrlSearchAdapter adapter = adapterWeakReference.get();
            // Copied into a new list owned by the adapter.
            if (adapter != null)
                adapter.mAllBookmarks = new ArrayList<>(historyEntityList);
            super.onPostExecute(historyEntityList);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected List<HistoryEntity> doInBackground(Void... params) {
            // If the adapter is already gone, nothing is read.
            if (adapterWeakReference.get() == null)
                return new ArrayList<>();
            DatabaseManager databaseManager = DatabaseManager.getInstance(adapterWeakReference.get().mContext);
            return databaseManager.getBookmarks("", true);
        }
    }

    /**
     * Fetches up to five search suggestions for one query over the network and hands them to the
     * adapter when done.
     */
    private static class RetrieveSearchSuggestions extends AsyncTask<String, Void, List<HistoryEntity>> {

        WeakReference<UrlSearchAdapter> adapterWeakReference;

        RetrieveSearchSuggestions(UrlSearchAdapter adapter) {
            adapterWeakReference = new WeakReference<>(adapter);
        }

        /**
         * Uses the application context, so the check does not depend on the adapter's context.
         */
        private NetworkInfo getActiveNetworkInfo() {
            ConnectivityManager cm =
                    (ConnectivityManager) MovieBoxApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm == null) {
                return null;
            }

            return cm.getActiveNetworkInfo();
        }

        private boolean isNetworkConnected() {
            final NetworkInfo activeNetwork = getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }

        @Override
        protected List<HistoryEntity> doInBackground(String... query) {
            // Offline, an empty list is returned, which on completion empties the suggestion
            // group.
            if (!isNetworkConnected())
                return new ArrayList<>();
            List<HistoryEntity> mSuggestions = new ArrayList<>();
            InputStream in = null;
            int nCount = 0;
            String strQuery = query[0];
            try {
                // If encoding fails, the raw query is sent unchanged.
                strQuery = URLEncoder.encode(strQuery, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                // The request address is built from string resources: a base URL, then the encoded
                // query and a language code; I/O and parse errors below are ignored and return
                // whatever was parsed before the failure.
                URL url = new URL(MovieBoxApplication.getContext().getString(R.string.label_default_url) + "/complete/search?q="
                        + strQuery + "&output=toolbar&hl=" + MovieBoxApplication.getContext().getString(R.string.label_country_code));
                in = url.openStream();

                XmlPullParserFactory factory;
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                xpp.setInput(in, "utf-8");
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Each suggestion element contributes its data attribute; the last argument is
                    // the localized suggestion label followed by the quoted text.
                    if (eventType == XmlPullParser.START_TAG && "suggestion".equals(xpp.getName())) {
                        String suggestion = xpp.getAttributeValue(null, "data");
                        mSuggestions.add(new HistoryEntity("", "", suggestion, 2
                                , MovieBoxApplication.getContext().getString(R.string.suggestion) + " \"" + suggestion + '\"'));
                        nCount++;
                        // Parsing stops after five suggestions.
                        if (nCount >= URL_SEARCH_MAX_COUNT)
                            break;
                    }
                    eventType = xpp.next();
                }
            } catch (IOException | XmlPullParserException e) {
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the stream on every path, including after an error.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ignored) {
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return mSuggestions;
        }

        @Override
        protected void onPostExecute(List<HistoryEntity> items) {
            UrlSearchAdapter adapter = adapterWeakReference.get();
            if (adapter == null)
                return;
            // Swaps in the new suggestions and rebuilds the visible list from them.
            synchronized (adapter.mFilteredList) {
                adapter.mSuggestions = items;
                adapter.mFilteredList = adapter.getSuggestions();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Caches a row's views between recycles; a row shows either the category bar or the title, URL
     * and icon.
     */
    private static class SuggestionHolder {
        LinearLayout mLlytCategory;
        TextView mCategory;
        LinearLayout mLlytHist;
        TextView mTitle;
        TextView mUrl;
        ImageView mImage;
    }
}
