/*
 * Lets the user pick one of five fixed seek intervals and stores it as a string preference. The
 * integer extra in the launching intent decides whether the return-time or the send-time setting
 * is edited. onCreate reads that extra into type before building the toolbar and list, since both
 * branch on it. The adapter marks the option matching the stored value; tapping a row saves that
 * choice, sends a package-scoped broadcast and closes the screen.
 */
package com.lornelio.moviebox.activity.setting;

import app.theme.ThemeColors;

import app.media.PrefsHelper;
import app.binding.ListPanelBinding;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.BaseActivity;
import com.lornelio.moviebox.data.BetweenTime;

import java.util.ArrayList;

public class SettingBetweenTimeActivity extends BaseActivity {

	/**
	 * Options shown in the list, in display order; filled by populateTimes during init.
	 */
	private final ArrayList<BetweenTime> times = new ArrayList<>();
	/**
	 * Stored interval in seconds as a string, compared with each row's time to decide where the
	 * check mark goes.
	 */
	private String value = "";
	/**
	 * 0 selects the return-time preference and title; any other value selects the send-time ones.
	 */
	private int type = 0;
	private ListPanelBinding binding;


	private void init() {
		// Options are added before the adapter is attached, so the first layout pass already sees
		// all five rows.
		populateTimes();

		// Both preferences default to "10", so with nothing saved the ten-second row is checked.
		if (type == 0)
			value = PrefsHelper.getStringPref(context , "MovieBox", "BetweenReturnTime", "10");
		else {
			value = PrefsHelper.getStringPref(context , "MovieBox", "BetweenSendTime", "10");
		}

		binding.recyclerView.setLayoutManager(new LinearLayoutManager(context));
		binding.recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
		binding.recyclerView.setAdapter(new TimeAdapter());
	}

	private void onBackClicked(View view){
		finish();
	}

	private void populateTimes() {
		// The number passed is always in seconds, while the label uses a localized unit; 60
		// seconds is labelled as one minute rather than sixty seconds.
		times.add(new BetweenTime(5,  "5" +getString(R.string.s_seconds)));
		times.add(new BetweenTime(10, "10"+getString(R.string.s_seconds)));
		times.add(new BetweenTime(15, "15"+getString(R.string.s_seconds)));
		times.add(new BetweenTime(30, "30"+getString(R.string.s_seconds)));
		times.add(new BetweenTime(60, "1"+getString(R.string.s_min)));
	}

	public void setupToolbar() {
		if (type == 0) {
			toolbarTitle.setText(getString(R.string.s_back_time_between));
		} else {
			toolbarTitle.setText(getString(R.string.s_send_time_forward));
		}
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
		toolbar.setNavigationOnClickListener(this::onBackClicked);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Drawable bg = new ColorDrawable(ContextCompat.getColor(this, ThemeColors.getBackgroundColorRes()));
		getWindow().setBackgroundDrawable(bg);

		binding = ListPanelBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());

		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		// A missing extra falls back to 0, which means the return-time setting.
		type = intent.getIntExtra("BetweenTimeType", 0);

		// type must already be set here because both calls branch on it.
		setupToolbar();
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private static class TimeViewHolder extends RecyclerView.ViewHolder {
		View itemView;
		TextView titleText;
		ImageView checkIcon;

		public TimeViewHolder(@NonNull View itemView) {
			super(itemView);
			this.itemView = itemView;
			titleText = itemView.findViewById(R.id.item_group_title);
			checkIcon = itemView.findViewById(R.id.icon);
		}
	}

	private class TimeAdapter extends RecyclerView.Adapter<TimeViewHolder> {

		TimeAdapter() {
			getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		private void onItemClick(int position, View view) {
			selectPosition(position);
		}

		private void selectPosition(int index) {
			if (index < 0 || index >= times.size())
				return;

			BetweenTime time = times.get(index);
			if (time == null)
				return;

			// Saved as a decimal string, e.g. picking the 30-second row writes "30" to the chosen
			// preference.
			value = "" + time.getTime();

			if (type == 0)
				PrefsHelper.setStringPref(context, "MovieBox", "BetweenReturnTime", value);
			else
				PrefsHelper.setStringPref(context, "MovieBox", "BetweenSendTime", value);

			// The broadcast is limited to this app's package, so only its own receivers for this
			// action get it.
			Intent intent = new Intent();
			intent.setAction("com.lornelio.moviebox.seek.interval.changed");
			intent.setPackage("com.lornelio.moviebox");
			context.sendBroadcast(intent);

			// The screen closes right after saving, so rows are never rebound to move the check
			// mark.
			finish();
		}

		@NonNull
		@Override
		public TimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.p_record_item_group, parent, false);
			return new TimeViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull TimeViewHolder holder, int position) {
			BetweenTime time = null;
			if (position >= 0 && position < times.size())
				time = times.get(position);

			if (time != null) {
				// position is captured at bind time; the list does not change while shown, so it
				// keeps pointing at the same option.
				holder.itemView.setOnClickListener(_view -> onItemClick(position, _view));

				String title = time.getLabel();
				holder.titleText.setText(title);
				holder.checkIcon.setImageResource(R.drawable.ic_check);
				// Hidden first because a recycled holder may still show the check from another
				// row.
				holder.checkIcon.setVisibility(View.GONE);

				// value holds seconds, e.g. a stored "15" makes only the third row show its check.
				if (time.getTime() == Integer.parseInt(value)) {
					holder.checkIcon.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public int getItemCount() {
			if (times.isEmpty())
				return 0;
			return times.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

}
