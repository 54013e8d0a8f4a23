/*
 * Shows a single-choice list of five user-agent options and stores the choice as an index
 * preference. The first four rows are fixed: tapping one writes its index, broadcasts the change
 * inside the app when it differs, and closes the screen. The fifth row instead opens the edit
 * screen through the result launcher. A RESULT_OK from that screen closes this list too, since the
 * editor stores its own text and index.
 */
package com.lornelio.moviebox.activity.setting;

import app.theme.ThemeColors;

import app.media.PrefsHelper;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.BaseActivity;

import java.util.ArrayList;

public class SettingUserAgentActivity extends BaseActivity {
    /**
     * Index of the row that shows the radio mark, read from the preference in init. A value
     * outside 0..4 marks no row.
     */
    private int selectedIndex = 0;
    /**
     * Insertion order fixes the stored index: positions 0 to 4 map to the entries added in init,
     * and position 4 is the custom entry.
     */
    private final ArrayList<String> userAgents = new ArrayList<>();
    /**
     * Registered as a field initializer so it exists before the activity starts, which the
     * AndroidX result API requires for registration.
     */
    ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), activityResult -> onEditResult(activityResult));

    public void setupToolbar() {
        this.toolbarTitle.setText(getString(R.string.setting_user_agent));
        this.toolbar.setNavigationIcon(R.drawable.icon_nav_back);
        this.toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(androidx.core.content.ContextCompat.getColor(this, ThemeColors.getBackgroundColorRes())));
        setContentView(R.layout.activity_setting_user_agent);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void init() {
        // Read before the adapter is attached, because onBindViewHolder compares each position to
        // it.
        this.selectedIndex = PrefsHelper.getIntPref(this.context, "MovieBox", "UserAgent", 0);
        this.userAgents.add(getString(R.string.setting_user_agent_11));
        this.userAgents.add(getString(R.string.setting_user_agent_22));
        this.userAgents.add(getString(R.string.setting_user_agent_33));
        this.userAgents.add(getString(R.string.setting_user_agent_44));
        this.userAgents.add(getString(R.string.setting_user_agent_55));
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView1);
        // RecyclerView lays out no rows until a layout manager is set; this one stacks them
        // vertically.
        recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new UserAgentAdapter());
        setupToolbar();
    }

    private void onNavigationClick(View view) {
        finish();
    }

    private void onEditResult(ActivityResult activityResult) {
        // RESULT_OK means the editor saved. This list then closes as well. A
        // cancelled edit leaves the list open.
        if (activityResult.getResultCode() == RESULT_OK) {
            finish();
        }
    }

    private void sendUserAgentChangedBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.lornelio.moviebox.setting.user.agent");
        intent.setPackage("com.lornelio.moviebox");
        this.context.sendBroadcast(intent);
    }

    /**
     * Holds the row view with its label and check icon, each looked up once per inflated row.
     */
    private static class UserAgentViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView nameView;
        ImageView checkView;

        public UserAgentViewHolder(@NonNull View view) {
            super(view);
            this.itemView = view;
            this.nameView = (TextView) view.findViewById(R.id.setting_name_text);
            this.checkView = (ImageView) view.findViewById(R.id.setting_one_icon_1);
        }
    }

    /**
     * Binds userAgents into setting_one_item rows. The click listener is attached on each bind, so
     * every row reports the position it is currently bound to.
     */
    private class UserAgentAdapter extends RecyclerView.Adapter<UserAgentViewHolder> {

        UserAgentAdapter() {
            SettingUserAgentActivity.this.getSystemService("layout_inflater");
        }

        @Override // androidx.recyclerview.widget.RecyclerView.Adapter
        @NonNull
        public UserAgentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new UserAgentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_one_item, parent, false));
        }

        @Override // androidx.recyclerview.widget.RecyclerView.Adapter
        public void onBindViewHolder(@NonNull UserAgentViewHolder userAgentViewHolder, int position) {
            // Positions outside the list yield null and the bind returns early, leaving a recycled
            // row as it was.
            String userAgent = (position < 0 || position >= SettingUserAgentActivity.this.userAgents.size()) ? null : SettingUserAgentActivity.this.userAgents.get(position);
            if (userAgent == null) {
                return;
            }
            // The lambda captures the position passed to this bind. A recycled holder gets a new
            // listener on each bind, replacing the old one.
            userAgentViewHolder.itemView.setOnClickListener(view -> onItemClick(position, view));
            userAgentViewHolder.nameView.setText(userAgent);
            // Every bind resets the icon and hides it, so a holder recycled from the marked row
            // does not keep its mark; only the row equal to selectedIndex is shown.
            userAgentViewHolder.checkView.setImageResource(R.drawable.cell_radio_off);
            userAgentViewHolder.checkView.setVisibility(View.GONE);
            if (SettingUserAgentActivity.this.selectedIndex == position) {
                userAgentViewHolder.checkView.setVisibility(View.VISIBLE);
            }
        }

        @Override // androidx.recyclerview.widget.RecyclerView.Adapter
        public int getItemCount() {
            // Both branches amount to size(); an empty list gives 0.
            return SettingUserAgentActivity.this.userAgents.isEmpty() ? 0 : SettingUserAgentActivity.this.userAgents.size();
        }

        @Override // androidx.recyclerview.widget.RecyclerView.Adapter
        public long getItemId(int position) {
            return position;
        }

        private void onItemClick(int position, View view) {
            selectItem(position);
        }

        /**
         * Example: with index 1 stored, tapping row 3 writes 3, broadcasts and finishes; tapping
         * row 1 only finishes; tapping row 4 opens the editor and leaves the stored index
         * untouched here.
         */
        private void selectItem(int position) {
            if (position < 0 || position >= SettingUserAgentActivity.this.userAgents.size()) {
                return;
            }
            // The last entry opens the editor for a custom user agent
            if (position == 4) {
                Intent intent = new Intent(SettingUserAgentActivity.this.context, SettingUserAgentEditActivity.class);
                SettingUserAgentActivity.this.resultLauncher.launch(intent);
                return;
            }
            // Only a real change is written and broadcast; the screen closes either way.
            if (SettingUserAgentActivity.this.selectedIndex != position) {
                PrefsHelper.setIntPref(SettingUserAgentActivity.this.context, "MovieBox", "UserAgent", position);
                SettingUserAgentActivity.this.sendUserAgentChangedBroadcast();
            }
            SettingUserAgentActivity.this.finish();
        }
    }
}
