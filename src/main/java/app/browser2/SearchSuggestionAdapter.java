/*
 * Feeds an autocomplete dropdown for a search box with history rows grouped into up to three
 * sections, each led by a header row: an entity whose id is "-1", "-2" or "-3". The constructor
 * starts a background load of all stored history into allEntries. Each filter pass recomputes
 * prefixMatches from that list and dbMatches from the watch-history query, and when suggestions
 * are enabled and not incognito it starts a network task whose result replaces recentEntries. Both
 * publishResults and that task's onPostExecute call rebuildItems under the lock on items, which
 * caps each section so about five entries show. getView draws headers and entries and picks an
 * entry's icon from the header bound just before it.
 */
package app.browser2;

import app.listener.ImageLoadListener;

import app.database.PlaylistStore;
import app.media.AppUtils;
import app.media.BitmapHelper;
import app.media.PrefsHelper;
import app.media.RoundedImageLoader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.customize.SearchTextView;
import com.lornelio.moviebox.data.HistoryEntity;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import androidx.core.content.res.ResourcesCompat;

public class SearchSuggestionAdapter extends BaseAdapter implements Filterable, ImageLoadListener {

    /**
     * Runs once from the constructor. The weak reference lets a discarded adapter be collected; in
     * that case it returns an empty list and onPostExecute does nothing.
     */
    private static class HistoryLoadTask extends AsyncTask<Void, Void, List<HistoryEntity>> {

        private final WeakReference<SearchSuggestionAdapter> ownerRef;

        HistoryLoadTask(SearchSuggestionAdapter owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        protected List<HistoryEntity> doInBackground(Void[] params) {
            SearchSuggestionAdapter owner = this.ownerRef.get();
            if (owner != null) {
                return PlaylistStore.getInstance(owner.context).searchHistory("", true);
            }
            return new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<HistoryEntity> list) {
            SearchSuggestionAdapter owner = this.ownerRef.get();
            if (owner != null) {
                // Copies into a new list rather than keeping the store's list. Until this runs,
                // filtering matches against the empty list set in the constructor.
                owner.allEntries = new ArrayList<>(list);
            }
            super.onPostExecute(list);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    private final List<HistoryEntity> items = new ArrayList<>();
    private final WeakReference<SearchTextView> anchorView;
    // Section header type of the most recently bound header row
    private int lastSectionType;
    /**
     * When true, or when suggestions are off, no network lookup starts and buildSectionedItems
     * raises the default caps for the two history sections.
     */
    private final boolean incognito;

    private final Bitmap defaultIcon;
    private final RoundedImageLoader imageLoader;

    private final Context context;
    /**
     * The section lists that rebuildItems reads: prefixMatches come from allEntries, dbMatches
     * from the watch-history query, and recentEntries from the network suggestion task.
     */
    private List<HistoryEntity> dbMatches;
    private List<HistoryEntity> prefixMatches;
    private List<HistoryEntity> recentEntries;
    private List<HistoryEntity> allEntries;
    private boolean suggestionsEnabled;

    SearchSuggestionAdapter(Context context, SearchTextView anchorView, boolean incognito) {
        this.context = context;
        this.dbMatches = new ArrayList<>();
        this.prefixMatches = new ArrayList<>();
        this.recentEntries = new ArrayList<>();
        this.allEntries = new ArrayList<>();
        this.suggestionsEnabled = PrefsHelper.getBooleanPref(context, "MovieBox", "GoogleSearchSuggestions", true);
        this.incognito = incognito;
        this.lastSectionType = 0;
        this.defaultIcon = BitmapFactory.decodeResource(context.getResources(), 2131231250);
        this.imageLoader = new RoundedImageLoader(context, 2131231250, this);
        // History loads asynchronously, so a filter pass before it finishes finds no prefix
        // matches.
        AppUtils.executeTask(new HistoryLoadTask(this), new Void[0]);
        this.anchorView = new WeakReference<>(anchorView);
    }

    /** Rebuilds items from the section lists and redraws; callers hold the lock on items. */
    private void rebuildItems() {
        items.clear();
        items.addAll(buildSectionedItems());
        notifyDataSetChanged();
    }

    /**
     * Orders sections as -1 prefix matches, -2 watch-history matches, -3 network suggestions, and
     * shifts unused room between them from the actual counts. For example, with 1 prefix, 0 db and
     * 5 recent: prefix+db = 1 < 3 gives maxRecent = 4, and recent+db = 5 keeps maxPrefix at 2. The
     * result is header -1, 1 entry, header -3, 4 entries, so five entries in total.
     */
    private List<HistoryEntity> buildSectionedItems() {
        List<HistoryEntity> result = new ArrayList<>();

        int recentCount = recentEntries != null ? recentEntries.size() : 0;
        int dbCount = dbMatches != null ? dbMatches.size() : 0;
        int prefixCount = prefixMatches != null ? prefixMatches.size() : 0;

        int maxRecent = 2;
        int maxDb = 1;
        int maxPrefix = 2;
        // Defaults are 2 recent, 1 db and 2 prefix, or 3 prefix and 2 db when there will be no
        // network suggestions. The checks below replace these defaults using counts, not the other
        // caps.
        if (!suggestionsEnabled || incognito) {
            maxDb = 2;
            maxPrefix = 3;
        }

        if (prefixCount + dbCount < 3) {
            maxRecent = 5 - (prefixCount + dbCount);
        } else if (prefixCount < 2) {
            maxRecent = 4 - prefixCount;
        } else if (dbCount < 1) {
            maxRecent = 3;
        }

        if (recentCount + prefixCount < 4) {
            maxDb = 5 - (recentCount + prefixCount);
        }

        if (recentCount + dbCount < 3) {
            maxPrefix = 5 - (recentCount + dbCount);
        }

        // Any exception stops the build and returns the rows added so far.
        try {
            if (prefixCount > 0) {
                // A header row is an entity built only from its id. The id parses to a negative
                // number, which getView treats as a header.
                result.add(new HistoryEntity(String.valueOf(-1)));
            }

            for (int i = 0; i < prefixCount && i < maxPrefix; i++) {
                result.add(prefixMatches.get(i));
            }

            if (dbCount > 0) {
                result.add(new HistoryEntity(String.valueOf(-2)));
            }

            for (int i = 0; i < dbCount && i < maxDb; i++) {
                result.add(dbMatches.get(i));
            }

            if (recentCount > 0) {
                result.add(new HistoryEntity(String.valueOf(-3)));
            }

            for (int i = 0; i < recentCount && i < maxRecent; i++) {
                result.add(recentEntries.get(i));
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Nothing is done after the loader finishes an icon.
     */
    @Override
    public void onImageLoaded(String imageUri, View view, Bitmap result, boolean fromCache) {
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        return new SuggestionFilter(this);
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private static class ViewHolder {
        ImageView iconView;
        LinearLayout headerLayout;
        LinearLayout itemLayout;
        TextView headerText;
        TextView titleView;
        TextView subtitleView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup group) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = ((Activity) this.context).getLayoutInflater().inflate(2131558721, group, false);
            holder = new ViewHolder();
            holder.headerLayout = (LinearLayout) convertView.findViewById(R.id.textLayout);
            holder.headerText = (TextView) convertView.findViewById(R.id.text);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.suggestion);
            holder.titleView = (TextView) convertView.findViewById(R.id.suggestion_text_1);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.suggestion_text_2);
            holder.iconView = (ImageView) convertView.findViewById(R.id.suggestion_icon_1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Decodes the row type from the id. Empty ids give 3, ids over two characters give 1, and
        // shorter ids are parsed as integers. For example, "-2" has two characters and parses to
        // -2, so it is drawn as a header.
        final HistoryEntity entry = items.get(position);
        int type;
        String typeStr = entry.getId();
        if (TextUtils.isEmpty(typeStr)) {
            type = 3;
        } else if (typeStr.length() > 2) {
            type = 1;
        } else {
            type = Integer.parseInt(typeStr);
        }

        // Negative types are headers. Binding one records its type in lastSectionType, and the
        // entry rows bound after it use that type to choose their icon.
        if (type < 0) {
            holder.itemLayout.setVisibility(View.GONE);
            holder.headerLayout.setVisibility(View.VISIBLE);
            this.lastSectionType = type;
            if (type == -3) {
                holder.headerText.setText(this.context.getString(2131951984));
            } else if (type == -2) {
                holder.headerText.setText(this.context.getString(2131951932));
            } else {
                if (type == -1) {
                    holder.headerText.setText(this.context.getString(2131951877));
                }
            }
        } else {
            holder.itemLayout.setVisibility(View.VISIBLE);
            holder.headerLayout.setVisibility(View.GONE);
            holder.titleView.setText(entry.getTitle());
            holder.subtitleView.setText(entry.getUrl());
            // The -3 and -2 sections use fixed drawables. Only -1 entries show a site icon.
            if (lastSectionType == -3) {
                holder.iconView.setImageDrawable(ResourcesCompat.getDrawable(this.context.getResources(), 2131231347, this.context.getTheme()));
            } else if (lastSectionType == -2) {
                holder.iconView.setImageDrawable(ResourcesCompat.getDrawable(this.context.getResources(), 2131231251, this.context.getTheme()));
            } else if (lastSectionType == -1) {
                String favicon = entry.getFavicon();
                // Without a stored favicon, it builds an http URL for /favicon.ico on the host
                // from getHost2 and lets the loader fetch it. If this throws, the default bitmap
                // is shown instead.
                if (TextUtils.isEmpty(favicon)) {
                    try {
                        String iconUrl = ImageDownloader.Scheme.HTTP.wrap(MediaUtils.getHost2(entry.getUrl()) + "/favicon.ico");
                        this.imageLoader.display(iconUrl, holder.iconView, false);
                    } catch (Exception ignored) {
                        holder.iconView.setImageBitmap(defaultIcon);
                    }
                } else {
                    // A stored favicon is decoded at a 20dp square size.
                    holder.iconView.setImageBitmap(BitmapHelper.decodeBitmap(favicon, AppUtils.dpToPx(context, 20.0F), AppUtils.dpToPx(context, 20.0F)));
                }
            }
        }

        return convertView;
    }

    public class SuggestionFilter extends Filter {

        WeakReference<SearchSuggestionAdapter> ownerRef;

        SuggestionFilter(SearchSuggestionAdapter owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((HistoryEntity) resultValue).getUrl();
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            if (constraint == null) {
                return filterResults;
            }

            SearchSuggestionAdapter owner = ownerRef.get();
            if (owner == null) {
                return filterResults;
            }

            if (owner.anchorView != null && owner.anchorView.get() != null) {
                SearchTextView anchorView = owner.anchorView.get();
                if (!anchorView.hasFocus()) {
                    return filterResults;
                }
            }

            // The query is lowercased with the default locale and compared against lowercased
            // titles by prefix. URLs are searched as written, so "wiki" matches the title
            // "Wikipedia" but not "WIKI" in a URL.
            String query = constraint.toString().toLowerCase(Locale.getDefault());
            if (suggestionsEnabled && !incognito) {
                // The network lookup runs in parallel and delivers its result later through
                // onPostExecute.
                AppUtils.executeTask(new SuggestionFetchTask(owner), new String[]{query});
            }

            // Replaced on every pass, so only the first five matches of this query, in allEntries
            // order, remain. A title match is checked first, and an entry counts once.
            prefixMatches = new ArrayList<>();
            List<HistoryEntity> merged = new ArrayList<>();
            if (!allEntries.isEmpty()) {
                merged.add(new HistoryEntity(String.valueOf(-1)));
            }

            int count = 0;
            for (int i = 0; i < allEntries.size() && count < 5; i++) {
                if (allEntries.get(i).getTitle().toLowerCase(Locale.getDefault()).startsWith(query)) {
                    merged.add(allEntries.get(i));
                    prefixMatches.add(allEntries.get(i));
                    count++;
                } else if (allEntries.get(i).getUrl().contains(query)) {
                    merged.add(allEntries.get(i));
                    prefixMatches.add(allEntries.get(i));
                    count++;
                }
            }

            // This uses the original constraint, not the lowercased query.
            dbMatches = PlaylistStore.getInstance(context).getSearchWatchHistory(constraint.toString());

            if (!dbMatches.isEmpty()) {
                merged.add(new HistoryEntity(String.valueOf(-2)));
            }

            for (int i = 0; i < dbMatches.size() && i < 5; i++) {
                merged.add(dbMatches.get(i));
            }

            if (!recentEntries.isEmpty()) {
                merged.add(new HistoryEntity(String.valueOf(-3)));
            }

            for (int i = 0; i < recentEntries.size() && i < 5; i++) {
                merged.add(recentEntries.get(i));
            }

            // merged is returned as the filter result, but publishResults rebuilds items from the
            // section fields set above.
            filterResults.count = merged.size();
            filterResults.values = merged;

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults filterResults) {
            // This uses the same lock as SuggestionFetchTask.onPostExecute, so the two rebuilds
            // never interleave.
            synchronized (items) {
                rebuildItems();
            }
        }
    }

    /**
     * Google suggestion task
     */
    private static class SuggestionFetchTask extends AsyncTask<String, Void, List<HistoryEntity>> {

        WeakReference<SearchSuggestionAdapter> ownerRef;

        SuggestionFetchTask(SearchSuggestionAdapter owner) {
            ownerRef = new WeakReference<>(owner);
        }

        /**
         * Uses the application context. Returns null when no connectivity service is available,
         * which counts as offline.
         */
        private NetworkInfo getActiveNetwork() {
            ConnectivityManager cm = (ConnectivityManager) MovieBoxApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return null;
            }
            return cm.getActiveNetworkInfo();
        }

        private boolean isNetworkConnected() {
            final NetworkInfo ni = getActiveNetwork();
            return ni != null && ni.isConnected();
        }

        @Override
        protected List<HistoryEntity> doInBackground(String[] queries) {
            // When offline, the task returns an empty list, which onPostExecute still assigns,
            // clearing any earlier suggestions.
            if (!isNetworkConnected()) {
                return new ArrayList<>();
            }

            String query = queries[0];
            // API 33 and later have the Charset overload. Older levels use the name overload,
            // which declares a checked exception that UTF-8, a required charset, does not raise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                query = URLEncoder.encode(query, StandardCharsets.UTF_8);
            } else {
                try {
                    query = URLEncoder.encode(query, StandardCharsets.UTF_8.name());
                } catch (UnsupportedEncodingException ignored) {
                }
            }

            List<HistoryEntity> result = new ArrayList<>();
            InputStream input = null;

            try {
                // Asks for XML output, with the language parameter taken from a string resource.
                URL url = new URL("https://www.google.com/complete/search?" + "q" + '=' + query + '&' + "output" + '=' + "toolbar" + '&' + "hl" + '=' + MovieBoxApplication.getInstance().getString(2131951897));
                input = url.openStream();

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(input, "utf-8");

                int eventType = parser.getEventType();

                int suggestionCount = 0;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Each suggestion element's data attribute becomes one entity, and the loop
                    // stops after the fifth.
                    if (eventType == XmlPullParser.START_TAG && "suggestion".equals(parser.getName())) {
                        String suggestion = parser.getAttributeValue(null, "data");
                        HistoryEntity entity = new HistoryEntity("", "", suggestion, 2, MovieBoxApplication.getInstance().getString(2131952334) + " \"" + suggestion + "\"");
                        result.add(entity);

                        suggestionCount++;
                        if (suggestionCount >= 5) {
                            break;
                        }
                    }

                    eventType = parser.next();
                }
            } catch (Exception ignored) {
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception ignored) {
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<HistoryEntity> list) {
            SearchSuggestionAdapter owner = ownerRef.get();
            if (owner == null) {
                return;
            }

            synchronized (owner.items) {
                // Replaces the list wholesale, even with an empty one, then rebuilds the shown
                // rows.
                owner.recentEntries = list;
                owner.rebuildItems();
            }
        }
    }

    /**
     * Rereads the preference, defaulting to on. Turning it off clears current suggestions in
     * place, but the shown rows only change at the next rebuildItems.
     */
    void refreshSuggestionsSetting() {
        this.suggestionsEnabled = PrefsHelper.getBooleanPref(context, "MovieBox", "GoogleSearchSuggestions", true);
        if (!this.suggestionsEnabled && this.recentEntries != null) {
            this.recentEntries.clear();
        }
    }
}
