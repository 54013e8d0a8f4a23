/*
 * Builds a menu of action labels chosen by an integer type code and reports the tapped row's
 * position and label to an ActionMenuListener. The constructors supply the data each type reads:
 * flags for type 2, streams and hideStreams for type 1, and videos for type 7. setContents and
 * setUseTitles take effect only if called before onCreate, because initViews reads them once
 * there. initViews refills the shared items list, and the inner OptionAdapter draws that same
 * list. Selecting a row does not dismiss the dialog; only the cancel button does.
 */
package app.dialog;

import com.lornelio.moviebox.R;
import app.listener.ActionMenuListener;
import app.media.AppUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lornelio.moviebox.data.ContentItemData;
import com.lornelio.moviebox.download.StreamInfo;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;

import java.util.ArrayList;

public class ContentOptionsDialog extends AlertDialog {

    private final Context context;
    private final String title;
    private final int type;
    /**
     * Zero unless the flags constructor is used, and only type 2 reads it.
     */
    private int flags;
    private final ActionMenuListener listener;
    /**
     * Ordered labels shown by the adapter. The position passed to the listener indexes this list.
     */
    private final ArrayList<String> items = new ArrayList<>();
    /**
     * Created on the first initViews and reused on later calls.
     */
    private OptionAdapter adapter = null;
    private ArrayList<StreamInfo> streams = null;
    private ArrayList<ClaVideoInfo> videos = null;
    private ArrayList<ContentItemData> contents = null;
    /**
     * Read only by type 7 to choose between the two naming schemes.
     */
    private boolean useTitles = false;
    /**
     * When true, type 1 shows only the placeholder entry even if streams exist.
     */
    private boolean hideStreams = false;

    /**
     * Caches a row's label view in the row's tag so recycled rows skip findViewById.
     */
    private static class OptionHolder {
        TextView label;
    }


    public ContentOptionsDialog(Context context, int theme, int type, String title, ActionMenuListener listener) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.type = type;
        this.listener = listener;
    }

    public ContentOptionsDialog(Context context, int theme, int type, int flags, String title, ActionMenuListener listener) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.type = type;
        this.flags = flags;
        this.listener = listener;
    }

    public ContentOptionsDialog(Context context, int theme, int type, String title, ArrayList<ClaVideoInfo> videos, ActionMenuListener listener) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.type = type;
        this.videos = videos;
        this.listener = listener;
    }


    public ContentOptionsDialog(Context context, int theme, int type, boolean hideStreams, String title, ArrayList<StreamInfo> streams, ActionMenuListener listener) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.type = type;
        this.streams = streams;
        this.hideStreams = hideStreams;
        this.listener = listener;
    }


    /**
     * The dialog stays open; the listener decides whether to dismiss it.
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        listener.onActionSelected(position, items.get(position));
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    protected void initViews() {
        ListView list = (ListView) findViewById(R.id.dialogOptionList);
        list.setOnItemClickListener(this::onItemClick);

        TextView header = (TextView) findViewById(R.id.dialog_title_label);
        header.setText(title);
        ((TextView) findViewById(R.id.dialogBtn2)).setOnClickListener(this::onCancelClick);
        // Clearing first keeps a repeated call from appending a second copy of every label.
        items.clear();

        // The button row is hidden together with the header for types 3, 5 and 6.
        View Layout_Button = findViewById(R.id.Layout_Button);

        // Computed before the switch, but only case 3 uses it.
        boolean hasSelectContent = (contents != null && !contents.isEmpty());
        // A type with no matching case leaves the list empty.
        switch (type) {
            case 0:
                items.add(context.getResources().getString(R.string.browser_favorite));
                items.add(context.getResources().getString(R.string.main_menu_new_multi_tab));
                items.add(context.getResources().getString(R.string.item_other_app));
                items.add(context.getResources().getString(R.string.item_other_app_player));
                break;
            // Type 1 always ends with an add-media entry. With no streams, or with hideStreams
            // set, the list is the placeholder plus that entry, which is two rows.
            case 1:
                if (streams != null && !streams.isEmpty() && !hideStreams) {
                    for (int i = 0; i < streams.size(); i++) {
                        StreamInfo info = streams.get(i);
                        String name = info.getTitle();
                        if (name == null)
                            name = context.getString(R.string.text_new_stream);

                        // getUrl is parsed as a size in bytes and getExtension as milliseconds, and text
                        // that fails to parse throws NumberFormatException. For example, "125000"
                        // becomes 125 seconds.
                        String item_name = info.getUrl();
                        if (item_name != null)
                            item_name = AppUtils.formatSize(Float.parseFloat(item_name));
                        String item_duration = info.getExtension();
                        if (item_duration != null)
                            item_duration = AppUtils.formatDuration(context, Long.parseLong(item_duration) / 1000);
                        // The long form is used only when both values parsed; the formatted size
                        // appears under the text_movie_rating label.
                        if (item_duration != null && item_name != null)
                            items.add(name + " " + context.getString(R.string.text_duration) + " : " + item_duration + "  " + context.getString(R.string.text_movie_rating) + " : " + item_name);
                        else
                            items.add(name);
                    }
                } else
                    items.add(context.getResources().getString(R.string.text_new_stream));
                items.add(context.getResources().getString(R.string.add_media));
                break;
            // Flags 3 gives convert to mp4, convert to mp3, play, rename, delete and share.
            // Flags 12 gives only rename and delete.
            case 2:
                // flags is a bit mask selecting which entries are shown
                if ((flags & 2) != 0)
                    items.add(context.getResources().getString(R.string.convert_to_mp4_name));
                if ((flags & 1) != 0)
                    items.add(context.getResources().getString(R.string.convert_to_mp3));
                // Unlike bits 1 and 2, which add entries, bits 4 and 8 remove an entry when set.
                if ((flags & 4) == 0)
                    items.add(context.getResources().getString(R.string.play_item));
                items.add(context.getResources().getString(R.string.rename));
                items.add(context.getResources().getString(R.string.delete));
                if ((flags & 8) == 0)
                    items.add(context.getResources().getString(R.string.share));
                break;
            // A headerless menu without buttons. The first three entries are always present.
            case 3:
                header.setVisibility(View.GONE);
                Layout_Button.setVisibility(View.GONE);
                items.add(context.getResources().getString(R.string.synchronize));
                items.add(context.getResources().getString(R.string.reload));
                items.add(context.getResources().getString(R.string.add_content_title));
                // Add to playlist and delete appear only when setContents supplied a non-empty
                // list.
                if (hasSelectContent) {
                    items.add(context.getResources().getString(R.string.add_to_playlist));
                    items.add(context.getResources().getString(R.string.delete));
                }
                break;
            case 4:
                items.add(context.getResources().getString(R.string.rename));
                items.add(context.getResources().getString(R.string.delete));
                break;
            case 5:
                header.setVisibility(View.GONE);
                Layout_Button.setVisibility(View.GONE);
                items.add(context.getResources().getString(R.string.text_new_site_found));
                break;
            case 6:
                header.setVisibility(View.GONE);
                Layout_Button.setVisibility(View.GONE);
                items.add(context.getResources().getString(R.string.delete));
                break;
            // One row per video. A null or empty videos list leaves the menu empty.
            case 7:
                if (videos != null && !videos.isEmpty()) {
                    for (int i = 0; i < videos.size(); i++) {
                        ClaVideoInfo info = videos.get(i);
                        String name;
                        String title_url = "";
                        // In title mode, a subtitle URL is used only when there is exactly one
                        // non-empty entry. The thumbnail text is appended after ", " only when
                        // both are present. An empty result falls back to the zero-based index, so
                        // the first video becomes "0  " plus the new-stream text.
                        if (useTitles) {
                            if (info.getSubtitleUrls() != null)
                                if (info.getSubtitleUrls().size() == 1 && !TextUtils.isEmpty((CharSequence) info.getSubtitleUrls().get(0)))
                                    title_url = String.valueOf(info.getSubtitleUrls().get(0));

                            if (!TextUtils.isEmpty(title_url) && !TextUtils.isEmpty(info.getThumbnail()))
                                name = title_url + ", " + info.getThumbnail();
                            else
                                name = title_url;
                            if (TextUtils.isEmpty(name))
                                name = i + "  " + context.getResources().getString(R.string.text_new_stream);
                        } else {
                            // Two subtitle entries are joined with "*", and a single entry is used
                            // as is.
                            if (info.getSubtitleUrls() != null)
                                if (info.getSubtitleUrls().size() == 2)
                                    title_url = (String) info.getSubtitleUrls().get(0) + "*" + (String) info.getSubtitleUrls().get(1);
                                else if (info.getSubtitleUrls().size() == 1)
                                    title_url = (String) info.getSubtitleUrls().get(0);
                            // With no subtitle text the row is named by its one-based position, so
                            // the third video is "3".
                            if (!TextUtils.isEmpty(title_url))
                                name = title_url;
                            else
                                name = String.valueOf(i + 1);

                            if (!TextUtils.isEmpty(info.getThumbnail()))
                                if (TextUtils.isEmpty(name))
                                    name += info.getThumbnail();
                                else
                                    name += " : " + info.getThumbnail();

                            if (TextUtils.isEmpty(name))
                                name = context.getResources().getString(R.string.text_new_stream) + " : " + info.getReferer();
                            // The size suffix needs subtitle text and a non-zero getDuration. The
                            // value is divided by 1024 twice, so 5242880 corresponds to 5 MB.
                            if (!TextUtils.isEmpty(title_url) && info.getDuration() != 0)
                                name += " : " + info.getDuration() / 1024 / 1024 + "MB";
                        }
                        items.add(name);
                    }
                }
                break;
            case 8:
                items.add(context.getResources().getString(R.string.synchronize));
                items.add(context.getResources().getString(R.string.reload));
                break;
            case 9:
                items.add(context.getResources().getString(R.string.delete));
                items.add(context.getResources().getString(R.string.keep_original_file));
                break;
            case 10:
                items.add(context.getResources().getString(R.string.dialog_browse_site));
                items.add(context.getResources().getString(R.string.rename));
                items.add(context.getResources().getString(R.string.delete));
                break;
            case 11:
                items.add(context.getResources().getString(R.string.text_popup_blocked));
                break;

        }
        // The ListView keeps this adapter, so later calls only need to signal that items changed.
        if (adapter == null) {
            adapter = new OptionAdapter();
            list.setAdapter(adapter);
        } else
            adapter.notifyDataSetChanged();
    }

    /**
     * Has an effect only if called before the dialog is created.
     */
    public void setUseTitles(boolean use) {
        useTitles = use;
    }

    /**
     * A non-empty list made visible to initViews before onCreate adds the playlist and delete
     * entries for type 3.
     */
    public void setContents(ArrayList<ContentItemData> list) {
        contents = list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_option);

        initViews();
    }

    /**
     * One row per entry of items. The row id is simply the position.
     */
    public class OptionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final OptionHolder holder;
            View view = convertView;

            // A new row is inflated only when the list offers no recycled view; recycled views
            // carry their holder in the tag.
            if (view == null) {
                holder = new OptionHolder();
                view = LayoutInflater.from(context).inflate(R.layout.dialog_option_item, parent, false);
                holder.label = view.findViewById(R.id.dialog_title_label);
                view.setTag(holder);
            } else
                holder = (OptionHolder) view.getTag();

            String item = items.get(position);
            holder.label.setText(item);

            // Destructive entries are detected by comparing their text with the string resources.
            // Any entry whose label equals one of those two strings is also drawn in the delete
            // colour (converting to mp4 deletes the HLS folder).
            if (item.equals(context.getResources().getString(R.string.delete))
                    || item.equals(context.getResources().getString(R.string.convert_to_mp4_name))) {

                holder.label.setTextColor(ContextCompat.getColor(context, R.color.btn_normal_delete));

            } else {
                // Both branches set a colour because a recycled row would otherwise keep the
                // delete colour from its earlier use.
                holder.label.setTextColor(ContextCompat.getColor(context, R.color.text_normal));
            }

            return view;
        }

    }

}
