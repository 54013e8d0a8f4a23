/*
 * A focusable popup that shows a three-column grid of icons with titles for a list of share
 * targets. It fills the width and wraps its height. The caller supplies the adapter, built from
 * parallel title and icon arrays, and the item-click listener. Selecting an item moves the grid
 * selection and calls the adapter's setFocus, which does nothing. The item count is kept in a
 * static field that the adapter's getView reads to guard array access.
 */
package com.lornelio.moviebox.customize;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lornelio.moviebox.R;

public class SNSPopupView extends PopupWindow{

    /**
     * This field is static, so it holds the count of the most recently built popup and is shared
     * by every adapter instance. getView uses it as the upper bound for position.
     */
    private static int  m_nCount = 0;
    private LinearLayout m_llytRoot;
    private GridView    m_gvSns = null;
    private SnsAdapter m_adapterSNS = null;
    
    public SNSPopupView(Context context, AdapterView.OnItemClickListener listener, SnsAdapter adapterSNS, int nWidth, int nHeight)
    {
        super(context);
        
        m_llytRoot = new LinearLayout(context);
        m_llytRoot.setOrientation(LinearLayout.VERTICAL);

        m_gvSns = new GridView(context);
        
        // FILL_PARENT is the older name for MATCH_PARENT.
        m_gvSns.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        m_gvSns.setPadding(8, 0, 8, 0);
        m_gvSns.setVerticalSpacing(1);
        m_gvSns.setGravity(Gravity.TOP);
        m_gvSns.setNumColumns(3);
        m_gvSns.setColumnWidth(100);
        m_gvSns.setHorizontalSpacing(10);
        // setVerticalSpacing is called twice; this later value of 4 is the one kept.
        m_gvSns.setVerticalSpacing(4);
        m_gvSns.setOnItemClickListener(listener);
        m_gvSns.setAdapter(adapterSNS);
        m_gvSns.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setSnsSelected(position);
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        m_adapterSNS = adapterSNS;
        // Read once from the adapter; a later change to the adapter's arrays does not update it.
        m_nCount = m_adapterSNS.getCount();
        m_llytRoot.addView(m_gvSns);
        m_llytRoot.setPadding(10, 10, 10, 0);
        m_llytRoot.setBackgroundResource(R.drawable.sns_popup_view_bk);
        setContentView(m_llytRoot);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // With a background drawable set, touches outside the popup dismiss it. Being focusable
        // lets the grid receive key events.
        setOutsideTouchable(true);
        setFocusable(true);
    }
    public void setSnsSelected(int position)
    {
        m_gvSns.setSelection(position);
        m_adapterSNS.setFocus(position);
    }
    
    public static class SnsAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private int m_nForeColor = 0;
        private Context m_Context = null;
        /**
         * Parallel arrays: index i gives the title and the drawable resource id of item i.
         * getCount uses the title array length, so the icon array must be at least that long.
         */
        private String[] m_lstTitle;
        private int[] m_lstIcon;
        
        public SnsAdapter(Context context, String[] lstTitle, int[] lstIcon, int nForeColor)
        {
            m_Context = context;
            m_nForeColor = nForeColor;
            
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
            m_lstTitle = lstTitle;
            m_lstIcon = lstIcon;
        }
        @Override
        public int getCount() {
            return m_lstTitle.length;
        }

        @Override
        public Object getItem(int position) {
            return m_lstTitle.length;
        }

        @Override
        public long getItemId(int position) {
            return m_lstTitle.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View strView = null;
            // A row is inflated only when no recycled view is given. The ViewHolder stored as its
            // tag saves the findViewById calls when the row is reused.
            if (convertView == null)
            {
                holder = new ViewHolder();
                strView = mInflater.inflate(R.layout.layout_sns_popup_item, null);
                holder.icon = (ImageView) strView.findViewById(R.id.iv_image);
                holder.title = (TextView) strView.findViewById(R.id.iv_title);
                strView.setTag(holder);
            }
            else
            {
                strView = convertView;
                holder = (ViewHolder) strView.getTag();
            }
            // A recycled view that has no ViewHolder tag is returned unchanged.
            if (holder == null)
                return strView;
                
            int nIcon = -1;
            String sTitle = "";
            // Positions outside the static count fall back to icon -1 and an empty title.
            if (position >= 0 && position < m_nCount)
            {
                nIcon = m_lstIcon[position];
                sTitle = m_lstTitle[position];
            }
            
            holder.id = position;
            holder.icon.setImageResource(nIcon);
            holder.title.setText(sTitle);
            return strView;
        }
        /**
         * Called on every selection change. The body is empty, so a selection shows nothing beyond
         * the grid's own highlight.
         */
        private void setFocus(int position)
        {
            // no focus highlight is applied
        }
    }
    /**
     * Holds a row's views and its last bound position; the fields are package-private and are
     * filled in getView.
     */
    public static class ViewHolder
    {
        TextView title;
        ImageView icon;
        int id;
    }
}
