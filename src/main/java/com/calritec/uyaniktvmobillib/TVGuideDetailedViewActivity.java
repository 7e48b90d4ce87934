/*
 * Shows the program guide for one channel as a list built from TVGuideManager items. The channel's
 * name, guide key and URL arrive as intent extras. The guide server address comes from the "lsip"
 * preference, and the subscriber flag from "subscriber" in the same preferences. When the list is
 * empty a returning alert dialog is shown instead. Otherwise, clicking an enabled row checks the
 * subscription and hands the channel and a negative offset to the subclass's
 * startDVRPlayerActivity; rows are only enabled on channels whose URL contains "DVR".
 */
package com.calritec.uyaniktvmobillib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.calritec.uyaniktvlib.TVGuideManager;
import com.calritec.uyaniktvlib.UserAlertDialogFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class TVGuideDetailedViewActivity extends FragmentActivity {

	private String chName;
	private String tvGuide;
	private String chAddress;
	private ArrayList<TVGuideManager.GuideItem> mChannelGuideList = null;
	private int duration;
	private ListView mTVGuideList;
	/**
	 * Set once in onCreate and read by the adapter's isEnabled, so it decides which rows can be
	 * clicked.
	 */
	private boolean isDVRStream = false;
	private boolean isSubscribed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.tvguide_list_view);

		Bundle extras = getIntent().getExtras();
		chName = extras
				.getString("com.calritec.uyaniktv.CHANNEL_NAME");
		tvGuide = extras
				.getString("com.calritec.uyaniktv.CHANNEL_TVGUIDE_NAME");
		chAddress = extras.getString("com.calritec.uyaniktv.CHANNEL_URL");
		setTitle(chName);

		SharedPreferences prefs = getSharedPreferences(
				"com.calritec.uyaniktv.defaults", Context.MODE_PRIVATE);
		isSubscribed = prefs.getBoolean("subscriber", false);
		// The CHANNEL_URL extra must be present, since contains is called on it directly.
		isDVRStream = chAddress.contains("DVR");
		// The value passed as the duration argument to getGuideItemsListForChannel: the fixed
		// value for DVR channels, zero otherwise.
		duration = isDVRStream ? 86393000 : 0;
		TVGuideManager tvguideManager = TVGuideManager.getInstance(this,
				String.format(getString(R.string.tvguide_url),
						prefs.getString("lsip", "")), false);
		mChannelGuideList = tvguideManager
				.getGuideItemsListForChannel(tvGuide, duration);
		// With no programs the list is never wired up and the user only sees the alert.
		if (mChannelGuideList.size() == 0) {
			UserAlertDialogFragment alertFragment = UserAlertDialogFragment
					.newReturningInstance(
							getString(R.string.tvguide_no_programs), this,
							false);
			alertFragment.show(getSupportFragmentManager(), "dialog");
		} else {
			mTVGuideList = (ListView) findViewById(R.id.tvguidelist);
			if (mTVGuideList != null) {
				// Add a callback listener for the items on the guide list
				mTVGuideList
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View v, int position, long id) {
								// User clicked a program, start the DVR player shifted back to it
								if (canDoTimeShifting()) {
									// The item's duration divided by 1000 and negated becomes the
									// offset; for example 1800000 gives 1800 and then -1800.
									long offset = mChannelGuideList.get(
											position).getDuration() / 1000L;
									offset *= -1;
									startDVRPlayerActivity(chAddress, chName, tvGuide, offset);
								}
							}
						});
				mTVGuideList.setAdapter(new TVGuideArrayAdapter(this,
						mChannelGuideList));
				mTVGuideList.setFocusable(true);
				mTVGuideList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			}
		}
	}

	/**
	 * Returns true for subscribers; for anyone else it shows the subscription error dialog and
	 * returns false, so the click goes no further.
	 */
	private boolean canDoTimeShifting() {
		boolean proceed = true;
		if (!isSubscribed) {
			UserAlertDialogFragment alertFragment = UserAlertDialogFragment
					.newInstance(getString(R.string.subscription_error), this,
							true);
			alertFragment.show(getSupportFragmentManager(), "dialog");
			proceed = false;
		}
		return proceed;
	}

	/**
	 * Subclasses launch the player; the offset is the item's duration divided by 1000 and negated,
	 * as computed in the click listener.
	 */
	abstract protected void startDVRPlayerActivity(String chAddress,
			String chName, String tvGuide, long offset);

	
	/**
	 * Delegates row rendering and view types to each GuideItem, keeping its own reference to the
	 * list for lookups by position.
	 */
	public class TVGuideArrayAdapter extends ArrayAdapter<TVGuideManager.GuideItem> {
		private LayoutInflater mInflater;
		private List<TVGuideManager.GuideItem> items = null;

		public TVGuideArrayAdapter(Context context, List<TVGuideManager.GuideItem> items) {
			super(context, 0, items);
			this.items = items;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getViewTypeCount() {
			// One view type per RowType, so every GuideItem.getViewType must lie between zero and
			// this count minus one for row recycling to work.
			return TVGuideManager.RowType.values().length;
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position).getViewType();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return items.get(position).getView(mInflater, convertView);
		}

		@Override
		public boolean isEnabled(int position) {
			boolean enabled = false;
			// Non-DVR channels report every row as disabled, so ListView never delivers item
			// clicks for them.
			if (isDVRStream) {
				enabled = items.get(position).isEnabled();
			}
			return enabled;
		}

	}
}
