/*
 * Shows five User-Agent choices and stores the chosen position as the UserAgent preference. init
 * fills the agents list from string resources in a fixed order and reads the stored index, and
 * UserAgentAdapter draws each entry with a check mark on selectedIndex. Tapping position 4 opens
 * the custom entry page with request code 28747 and saves nothing here, because that page writes
 * index 4 itself. Any other tap stores the index if it changed, broadcasts the change and calls
 * setNavMode(true).
 */
package com.lornelio.moviebox;

import com.lornelio.moviebox.utils.BitmapUtils;
import com.lornelio.moviebox.utils.PrefUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.lornelio.moviebox.graphics.DrawableWrapper;

import java.util.ArrayList;

/**
 * 设置 - User-Agent 选择页。
 * 索引 4 为自定义项，选择时另行打开录入页面。
 */
public class SettingUserAgentActivity extends BaseActivity
{
    /**
     * A position in this list is the stored preference value, so the order of the adds in init
     * fixes what each stored index means. Position 4 is the custom entry.
     */
    private final  ArrayList<String>          agents        = new ArrayList<>();
    private        int                        selectedIndex;

    private class UserAgentAdapter extends BaseAdapter
    {
        private final LayoutInflater inflater;

        UserAgentAdapter()
        {
            this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return agents.size();
        }

        @Override
        public Object getItem(int position)
        {
            return agents.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            AgentViewHolder holder;
            View            view;
            String          item = null;

            // A position outside the list leaves item null, and the row is then returned without
            // text.
            if (position >= 0 && position < agents.size())
            {
                item = agents.get(position);
            }

            // A new row is inflated and its views are cached in the tag, while a recycled row
            // takes its holder from the tag. The check bitmap is loaded only once per inflated
            // row.
            if (convertView == null)
            {
                holder = new AgentViewHolder();
                view = inflater.inflate(R.layout.adapter_setting_user_agent, parent, false);
                holder.titleView = view.findViewById(R.id.title);
                holder.checkView = view.findViewById(R.id.check);
                holder.checkView.setImageBitmap(BitmapUtils.loadBitmap(context, R.drawable.ic_success));
                view.setTag(holder);
            }
            else
            {
                holder = (AgentViewHolder) convertView.getTag();
                view = convertView;
            }

            if (holder == null)
            {
                return view;
            }
            if (item == null)
            {
                return view;
            }

            holder.titleView.setText(item);
            // The check is reset before the position test, because a recycled row may still show
            // it from an earlier position.
            holder.checkView.setVisibility(View.GONE);
            if (selectedIndex == position)
            {
                holder.checkView.setVisibility(View.VISIBLE);
            }

            return view;
        }
    }

    private static class AgentViewHolder
    {
        TextView  titleView;
        ImageView checkView;
    }

    private void onAgentSelected(AdapterView<?> parent, View view, int position, long id)
    {
        if (position < 0 || position >= agents.size())
        {
            return;
        }

        // Position 4 always opens the edit page, even when it is already the selected entry; the
        // edit page fills its box with the saved custom text. Nothing is stored or broadcast here.
        if (position == 4)
        {
            startNavActivityForResult(28747, null, true);
            return;
        }

        // Only a changed index is written and broadcast. Tapping the current entry just calls
        // setNavMode(true).
        if (selectedIndex != position)
        {
            PrefUtils.putInt(context, "MovieBox", "UserAgent", position);
            sendChangedBroadcast();
        }

        setNavMode(true);
    }

    private void onBackClick(View view)
    {
        setNavMode(true);
    }

    private void sendChangedBroadcast()
    {
        Intent intent = new Intent();
        // The custom edit page sends this same action, so one receiver is told about both ways of
        // changing the User-Agent.
        intent.setAction("com.lornelio.moviebox.setting.user.agent");
        context.sendBroadcast(intent);
    }

    private void init()
    {
        // The default of 0 selects the first entry when nothing has been stored yet.
        selectedIndex = PrefUtils.getInt(context, "MovieBox", "UserAgent", 0);

        agents.add(getString(R.string.a_user_agent));
        agents.add(getString(R.string.b_user_agent));
        agents.add(getString(R.string.c_user_agent));
        agents.add(getString(R.string.s_user_agent));
        agents.add(getString(R.string.custom_user_agent));

        ListView listView = findViewById(R.id.user_agent);
        listView.setOnItemClickListener(this::onAgentSelected);
        listView.setAdapter(new UserAgentAdapter());

        bannerHolder.setTitle(getString(R.string.setting_user_agent));
        bannerHolder.menuButton.setVisibility(View.INVISIBLE);
        bannerHolder.actionButton.setVisibility(View.GONE);
        bannerHolder.leftButton.setVisibility(View.VISIBLE);
        bannerHolder.leftButton.setImageDrawable(
            new DrawableWrapper(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_back, getTheme()), null,
                null));
        bannerHolder.leftButton.setOnClickListener(this::onBackClick);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_user_agent);

        init();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

}
