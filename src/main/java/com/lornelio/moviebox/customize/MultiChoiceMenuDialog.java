/*
 * Shows an AlertDialog with a fixed notification title, the given message and a list of two
 * entries, confirm and cancel, built from string resources in init. onCreate inflates the layout
 * and runs init, which fills m_menu_title_list and binds the inner adapter to the list view. A tap
 * on a row passes the dialog type and the row position to the listener. The adapter reads
 * m_menu_title_list directly, so the list contents decide both the row count and the row texts.
 */
package com.lornelio.moviebox.customize;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.listener.OnMultiChoiceMenuClickListener;

import java.util.ArrayList;

public class MultiChoiceMenuDialog extends AlertDialog {

    /**
     * Not read by this class. They are passed back unchanged in onMenuClick so the listener can
     * tell dialogs apart.
     */
    public static final int DIALOG_TYPE_POINT_BONUS = 2;
    public static final int DIALOG_TYPE_INQUIRY = 0;
    public static final int DIALOG_TYPE_OWN_AD_BONUS = 1;

    private static class ItemHolder{
        TextView title;
    }

    private int m_nType;
    private Context m_context;
    private OnMultiChoiceMenuClickListener m_listener;
    private String m_message;

    /**
     * Each init call appends two entries. After the single call from onCreate, it holds confirm at
     * 0 and cancel at 1.
     */
    private ArrayList<String> m_menu_title_list = new ArrayList<>();

    private MultiChoiceMenuAdapter m_multichoice_menu_adapter = null;

    public MultiChoiceMenuDialog(Context context, int theme, int type, String message, OnMultiChoiceMenuClickListener listener) {
        super (context, theme);
        m_context = context;
        m_nType = type;
        m_listener = listener;
        m_message= message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_multichoice_menu_dialog);
        init();
    }

    protected void init() {
        ListView listView = findViewById(R.id.lv_menus);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes m_menu_title_list, so 0 means confirm and 1 means cancel.
                m_listener.onMenuClick(m_nType, position);
            }
        });

        TextView tvTitle = findViewById(R.id.tv_title);
        TextView tvMessage = findViewById(R.id.tv_message);
        m_menu_title_list.add(m_context.getResources().getString(R.string.message_confirm_now));
        m_menu_title_list.add(m_context.getResources().getString(R.string.label_cancel));
        String strTitle = m_context.getResources().getString(R.string.label_notification);
        // The adapter is created and attached on the first init. Otherwise the existing one is
        // only told that its data changed.
        if (null == m_multichoice_menu_adapter) {
            m_multichoice_menu_adapter = new MultiChoiceMenuAdapter();
            listView.setAdapter(m_multichoice_menu_adapter);
        }
        else
            m_multichoice_menu_adapter.notifyDataSetChanged();
        tvTitle.setText(strTitle);
        tvMessage.setText(m_message);
    }

    public class MultiChoiceMenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return m_menu_title_list.size();
        }

        @Override
        public Object getItem(int position) {
            return m_menu_title_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position is used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder = null;
            View view;
            // A recycled row keeps its ItemHolder in the view tag, which saves a findViewById on
            // every bind.
            if(convertView == null) {
                holder = new ItemHolder();
                view =  LayoutInflater.from(m_context).inflate(R.layout.layout_multichoice_menu_item, parent, false);
                holder.title = view.findViewById(R.id.tv_title);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ItemHolder) view.getTag();
            }

            String title = m_menu_title_list.get(position);
            holder.title.setText(title);

            return view;
        }
    }
}
