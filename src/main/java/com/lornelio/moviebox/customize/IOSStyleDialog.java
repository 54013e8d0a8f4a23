/*
 * Builds a list of action rows whose labels depend on a dialog type fixed at construction, plus a
 * Cancel view that only dismisses. Each constructor stores the inputs one type needs: a file-type
 * mask, stream entries or extracted video entries. setContentList and isYoutubeUrl add more, and
 * they must be called before the dialog is first shown. On creation, init fills m_lstButtonTitle
 * from the type, and the inner adapter renders that list, colouring destructive rows red. A row
 * tap passes its position and label to the listener and leaves dismissing to the caller.
 */
package com.lornelio.moviebox.customize;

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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.data.ContentItemData;
import com.lornelio.moviebox.download.StreamInfo;
import com.lornelio.moviebox.listener.OnIOSStyleDialogButtonClickListener;
import com.lornelio.moviebox.utils.UIUtils;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;

import java.util.ArrayList;

/**
 * The DIALOG_TYPE_ values select which branch of init builds the rows; a value matching no case
 * yields only the title and Cancel.
 */
public class IOSStyleDialog extends AlertDialog {
    public static final int DIALOG_TYPE_HISTORY_DELETE = 0;  // default
    public static final int DIALOG_TYPE_MEDIA_DOWNLOAD = 1;
    public static final int DIALOG_TYPE_FILE_EDIT = 2; // Convert + Open + Rename + Delete + Share
    public static final int DIALOG_TYPE_FILE_TO_PLAYLIST = 3; // Read from camera roll + Add to playlist + Delete
    public static final int DIALOG_TYPE_PLAYLIST_OPERATION = 4; // Rename + Delete
    public static final int DIALOG_TYPE_DOWNLOADING_ALL_DELETE = 5; // Clear all downloading
    public static final int DIALOG_TYPE_DELETE_CONTENT = 6; // Delete video
    public static final int DIALOG_TYPE_URL_EXTRACT_DOWNLOAD = 7; // content download
    public static final int DIALOG_TYPE_CONTENT_RELOAD = 8;
    public static final int DIALOG_TYPE_CONVERT_TO_MP3 = 9; // Delete + Keep
    public static final int DIALOG_TYPE_PLAYLIST_DETAIL_CONTENT = 10; // Play Video + Rename + Delete

    /**
     * Row labels in display order, shared by init, which refills it, the adapter, which renders
     * it, and the item listener, which reads the tapped label by position.
     */
    private ArrayList<String> m_lstButtonTitle = new ArrayList<>();
    private Context m_Context;
    private String m_strTitle;
    private int m_nType = DIALOG_TYPE_HISTORY_DELETE;
    /**
     * Bit mask read only by DIALOG_TYPE_FILE_EDIT; it stays zero with the other constructors.
     */
    private int m_nFileType;
    private IOSStyleDialogAdapter m_adapterIOSStyleDialog = null;
    /**
     * Stream choices for DIALOG_TYPE_MEDIA_DOWNLOAD, one row per entry.
     */
    private ArrayList<StreamInfo> m_lstStreamInfo = null;
    /**
     * Extracted entries for DIALOG_TYPE_URL_EXTRACT_DOWNLOAD, one row per entry in list order.
     */
    private ArrayList<ClaVideoInfo> m_lstVideoInfo = null;
    /**
     * When true, DIALOG_TYPE_MEDIA_DOWNLOAD ignores the stream list and offers a single generic
     * download row.
     */
    private boolean m_bDefault = false;
    /**
     * Only its emptiness matters: DIALOG_TYPE_FILE_TO_PLAYLIST adds its playlist and delete rows
     * when it holds at least one item.
     */
    private ArrayList<ContentItemData> m_lstContent = null;
    private OnIOSStyleDialogButtonClickListener m_listenerOnIOSStyleDialogButton;
    private boolean m_bIsYoutube = false;

    /**
     * The only constructor that sets the file-type mask, so DIALOG_TYPE_FILE_EDIT dialogs need it
     * to offer the optional rows.
     */
    public IOSStyleDialog(@NonNull Context context, int themeResId, int type,  int nFileType, String title, OnIOSStyleDialogButtonClickListener listener) {
        super(context, themeResId);
        m_Context = context;
        m_strTitle = title;
        m_nType = type;
        m_nFileType = nFileType;
        m_listenerOnIOSStyleDialogButton = listener;
    }

    public IOSStyleDialog(@NonNull Context context, int themeResId, int type,  String title, OnIOSStyleDialogButtonClickListener listener) {
        super(context, themeResId);
        m_Context = context;
        m_strTitle = title;
        m_nType = type;
        m_listenerOnIOSStyleDialogButton = listener;
    }

    public IOSStyleDialog(@NonNull Context context, int themeResId, int type,  String title,
                          ArrayList<ClaVideoInfo> lstVideoInfo,
                          OnIOSStyleDialogButtonClickListener listener) {
        super(context, themeResId);
        m_Context = context;
        m_strTitle = title;
        m_nType = type;
        m_lstVideoInfo = lstVideoInfo;
        m_listenerOnIOSStyleDialogButton = listener;
    }

    public IOSStyleDialog(@NonNull Context context, int themeResId, int type, boolean isDefaultDownload, String title, ArrayList<StreamInfo> lstStreamInfo, OnIOSStyleDialogButtonClickListener listener) {
        super(context, themeResId);
        m_Context = context;
        m_strTitle = title;
        m_nType = type;
        m_lstStreamInfo = lstStreamInfo;
        m_bDefault = isDefaultDownload;
        m_listenerOnIOSStyleDialogButton = listener;
    }

    /**
     * Switches DIALOG_TYPE_URL_EXTRACT_DOWNLOAD to resolution-only labels; it takes effect only if
     * called before init runs.
     */
    public void isYoutubeUrl(boolean bIsYoutube) {
        m_bIsYoutube = bIsYoutube;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_iosstyle_dialog);
        init();
    }

    protected void init() {
        ListView lvButton = findViewById(R.id.lv_buttons);
        lvButton.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index m_lstButtonTitle directly, so callers map them by the order of
                // the add calls below; for FILE_EDIT the optional rows shift later positions, and
                // the passed label lets callers tell rows apart.
                m_listenerOnIOSStyleDialogButton.onButtonClick(position, m_lstButtonTitle.get(position));
            }
        });

        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(m_strTitle);

        TextView btnCancel = findViewById(R.id.tv_cancel);
        // Cancel only dismisses; the listener is not told.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Cleared first so a repeated init rebuilds the rows instead of appending a second copy.
        m_lstButtonTitle.clear();

        View vTitleDivider = findViewById(R.id.v_title_divider);

        boolean bExistContentList = false;

        // Computed once here; only the FILE_TO_PLAYLIST branch reads it.
        if (m_lstContent != null && m_lstContent.size() > 0) {
            bExistContentList = true;
        } else {
            bExistContentList = false;
        }

        switch (m_nType) {
            case DIALOG_TYPE_HISTORY_DELETE:
                // Four fixed rows, so positions 0 to 3 always map to these history ranges in this
                // order.
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_delete_all_history));
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_delete_one_hours_history));
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_delete_today_history));
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_delete_today_yesterday_hostory));
                break;
            case DIALOG_TYPE_MEDIA_DOWNLOAD:
                // Per-stream rows appear only when entries exist and the default flag is off;
                // either way a Copy link row is appended last, so with two streams the rows are
                // stream 0, stream 1 and Copy link at positions 0 to 2.
                if (m_lstStreamInfo != null && m_lstStreamInfo.size() > 0 && !m_bDefault) {
                    for (int i=0 ; i<m_lstStreamInfo.size() ; i++) {
                        StreamInfo streamInfo = m_lstStreamInfo.get(i);

                        String type = streamInfo.getType();
                        if (type == null) {
                            type = m_Context.getString(R.string.label_download);
                        }

                        String size = streamInfo.getSize();
                        // Size and duration arrive as numeric strings, and a non-numeric value
                        // throws during parsing. Duration is in milliseconds, so "95000" becomes
                        // 95 seconds before formatting.
                        if (size != null) size = UIUtils.makeCapacityFormat(Float.parseFloat(size));
                        String duration = streamInfo.getDuration();
                        if (duration != null) duration = UIUtils.makeTimeFormat(m_Context, Long.parseLong(duration) / 1000);

                        // Details are appended only when both size and duration exist; with either
                        // one missing, the row shows the type alone.
                        if (duration != null && size != null) {
                            m_lstButtonTitle.add(type + " " + m_Context.getString(R.string.label_duration) + " : " + duration + "  " + m_Context.getString(R.string.label_capacity) + " : " + size);
                        } else {
                            m_lstButtonTitle.add(type);
                        }
                    }
                } else {
                    // default download
                    m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_download));
                }
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_copy_link));
                break;
            case DIALOG_TYPE_FILE_EDIT:
                // m_nFileType is a bit mask that selects the offered actions
                if ((m_nFileType & 2) != 0)
                    m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_convert_to_mp4));
                if ((m_nFileType & 1) != 0)
                    m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_convert_to_mp3));
                if ((m_nFileType & 4) == 0)
                    m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_open_at));
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_rename));
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_delete));
                if ((m_nFileType & 8) == 0)
                    m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_share));
                break;
            case DIALOG_TYPE_FILE_TO_PLAYLIST:
                // This type and DOWNLOADING_ALL_DELETE and DELETE_CONTENT hide the title and its
                // divider, so the rows stand alone.
                tvTitle.setVisibility(View.GONE);
                vTitleDivider.setVisibility(View.GONE);
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_read_from_camera_roll));
                if (bExistContentList) {
                    m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_add_to_playlist));
                    m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_delete));
                }
                break;
            case DIALOG_TYPE_PLAYLIST_OPERATION:
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_rename));
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_delete));
                break;
            case DIALOG_TYPE_DOWNLOADING_ALL_DELETE:
                tvTitle.setVisibility(View.GONE);
                vTitleDivider.setVisibility(View.GONE);
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_clear_all_downloading));
                break;
            case DIALOG_TYPE_DELETE_CONTENT: // delete video
                tvTitle.setVisibility(View.GONE);
                vTitleDivider.setVisibility(View.GONE);
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_delete_video));
                break;
            case DIALOG_TYPE_URL_EXTRACT_DOWNLOAD:
                // A null or empty list leaves no rows, so only Cancel is shown.
                if (m_lstVideoInfo != null && m_lstVideoInfo.size() > 0) {
                    for (int j = 0; j < m_lstVideoInfo.size(); j++) {

                        ClaVideoInfo streamInfo = m_lstVideoInfo.get(j);

                        String strDownloadTitle = "";
                        String strresolution  = "";

                        // YouTube entries use only a single-element resolution; anything else
                        // falls back to the zero-based index plus the download label, so the first
                        // entry becomes "0  " followed by that label.
                        if (m_bIsYoutube) {
                            if (streamInfo.getResolution() != null && streamInfo.getResolution().size() == 1) {
                                if (!TextUtils.isEmpty(streamInfo.getResolution().get(0))) {
                                    strresolution = String.valueOf(streamInfo.getResolution().get(0));
                                }
                            }

                            if (TextUtils.isEmpty(strresolution)) {
                                strresolution = j + "  " + m_Context.getResources().getString(R.string.label_download);
                            }
                            strDownloadTitle += strresolution;
                        } else {
                            // Two values are joined as width*height, so 1920 and 1080 give
                            // "1920*1080"; a single value is used as is.
                            if (streamInfo.getResolution() != null) {
                                if (streamInfo.getResolution().size() == 2) {
                                    strresolution = streamInfo.getResolution().get(0) + "*" + streamInfo.getResolution().get(1);
                                } else if (streamInfo.getResolution().size() == 1) {
                                    strresolution = streamInfo.getResolution().get(0);
                                } else {
                                    strresolution = "";
                                }
                            }
                            // Without a resolution, the one-based index is used instead, so the
                            // third entry is labelled 3.
                            if (!TextUtils.isEmpty(strresolution)) {
                                strDownloadTitle += strresolution;
                            } else {
                                strDownloadTitle += j + 1;
                            }

                            // The MIME type is appended after a " : " separator, for example
                            // "1920*1080 : video/mp4".
                            if (!TextUtils.isEmpty(streamInfo.getMimeType())) {
                                if (TextUtils.isEmpty(strDownloadTitle)) {
                                    strDownloadTitle += streamInfo.getMimeType();
                                } else {
                                    strDownloadTitle += " : " + streamInfo.getMimeType();
                                }
                            }

                            if (TextUtils.isEmpty(strDownloadTitle)) {
                                strDownloadTitle += m_Context.getResources().getString(R.string.label_download) + " : " + streamInfo.getExt();
                            }

                            // Size is shown only beside a real resolution and only when non-zero;
                            // dividing by 1024 twice turns 52428800 into 50MB.
                            if (!TextUtils.isEmpty(strresolution) && streamInfo.getSize() != 0) {
                                strDownloadTitle += " : " + streamInfo.getSize() / 1024 / 1024 + "MB";
                            }
                        }

                        // Each entry adds exactly one row, so row positions match list indices.
                        m_lstButtonTitle.add(strDownloadTitle);
                    }
                }
                break;
            case DIALOG_TYPE_CONTENT_RELOAD:
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_content_reload_all));
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_content_reload_missing));
                break;
            case DIALOG_TYPE_CONVERT_TO_MP3:
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_delete));
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_keep));
                break;
            case DIALOG_TYPE_PLAYLIST_DETAIL_CONTENT:
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_play));
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_rename));
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_delete));
                break;
        }

        // The adapter is created once per dialog; on a later init, the existing one is told that
        // the list changed.
        if (m_adapterIOSStyleDialog == null) {
            m_adapterIOSStyleDialog = new IOSStyleDialogAdapter();
            lvButton.setAdapter(m_adapterIOSStyleDialog);
        } else {
            m_adapterIOSStyleDialog.notifyDataSetChanged();
        }
    }

    /**
     * Reads m_lstButtonTitle from the enclosing dialog on each call, so changes to that list show
     * after notifyDataSetChanged.
     */
    public class IOSStyleDialogAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return m_lstButtonTitle.size();
        }

        @Override
        public Object getItem(int position) {
            return m_lstButtonTitle.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ItemHolder holder = null;

            // Rows are recycled: the holder stored in the view tag saves a findViewById on each
            // bind.
            if (view == null) {
                holder = new ItemHolder();
                view = LayoutInflater.from(m_Context).inflate(R.layout.layout_iosstyle_dialog_item, parent, false);

                holder.title = view.findViewById(R.id.tv_title);

                view.setTag(holder);
            } else {
                holder = (ItemHolder) view.getTag();
            }

            String title = m_lstButtonTitle.get(position);
            holder.title.setText(title);

            // Colour is chosen by comparing the label text with the Delete, Delete video and
            // Convert to MP4 strings. Any row whose text equals one of them turns red, including a
            // stream label; every other row is blue.
            if (title.equals(m_Context.getResources().getString(R.string.label_delete)) ||
                    title.equals(m_Context.getResources().getString(R.string.label_delete_video)) ||
                    title.equals(m_Context.getResources().getString(R.string.label_convert_to_mp4))) {
                holder.title.setTextColor(ContextCompat.getColor(m_Context, R.color.holo_red_light));
            } else {
                holder.title.setTextColor(ContextCompat.getColor(m_Context, R.color.COLOR_FF007aff));
            }

            return view;
        }
    }

    private static class ItemHolder {
        TextView title;
    }

    /**
     * Must be set before the dialog is shown, since init reads the list only while building rows.
     */
    public void setContentList(ArrayList<ContentItemData> lstContent) {
        m_lstContent = lstContent;
    }
}
