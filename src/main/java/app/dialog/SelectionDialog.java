/*
 * Shows a two-entry list, back and select-movie-name, and reports the tapped position with the
 * constructor's request code to a SelectionListener. The header always shows the OK caption, and
 * the constructor's title goes into the message label below it. onCreate fills the items list
 * through initViews, and the inner SelectionAdapter reads the same list. No handler here dismisses
 * the dialog.
 */
package app.dialog;

import com.lornelio.moviebox.R;
import app.listener.SelectionListener;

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

import java.util.ArrayList;

public class SelectionDialog extends AlertDialog {

    private final Context context;
    private final int requestCode;
    private final String title;
    private final SelectionListener listener;
    /**
     * initViews appends to this list without clearing it, so each extra call adds both entries
     * again.
     */
    private final ArrayList<String> items = new ArrayList<>();
    private SelectionAdapter mAdapter = null;

    private static class ItemHolder {
        TextView label;
    }

    public SelectionDialog(Context context, int theme, int requestCode, String title, SelectionListener listener) {
        super(context, theme);
        this.context = context;
        this.requestCode = requestCode;
        this.title = title;
        this.listener = listener;
    }

    /**
     * Position 0 is the back entry and 1 the select-movie-name entry, in the order initViews adds
     * them.
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        listener.onItemSelected(requestCode, position);
    }

    protected void initViews() {
        ListView list = (ListView) findViewById(R.id.dialogItemList);
        list.setOnItemClickListener(this::onItemClick);

        TextView header = (TextView) findViewById(R.id.dialog_title_label);
        TextView content = (TextView) findViewById(R.id.dialogMessageLabel);

        items.add(context.getResources().getString(R.string.dialog_btn_caption_back));
        items.add(context.getResources().getString(R.string.dialog_select_movie_name));
        String text = context.getResources().getString(R.string.dialog_btn_caption_ok);

        // The adapter is created and attached once; later calls only signal a data change.
        if (mAdapter == null) {
            mAdapter = new SelectionAdapter();
            list.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
        // The title text is placed in the message label, not the header.
        header.setText(text);
        content.setText(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_selection);

        initViews();
    }

    /**
     * One row per entry of items. The id is the position.
     */
    public class SelectionAdapter extends BaseAdapter {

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
            final ItemHolder holder;
            View view = convertView;

            // Inflates a row only when no recycled view is supplied; recycled rows keep their
            // holder in the tag.
            if (view == null) {
                holder = new ItemHolder();
                view = LayoutInflater.from(context).inflate(R.layout.dialog_list_item, parent, false);
                holder.label = (TextView) view.findViewById(R.id.dialog_title_label);

                view.setTag(holder);
            } else
                holder = (ItemHolder) view.getTag();

            String item = items.get(position);
            holder.label.setText(item);

            return view;
        }

    }

}
