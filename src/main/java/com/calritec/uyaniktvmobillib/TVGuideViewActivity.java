/*
 * Lists each channel's current program from TVGuideManager's detailed channel guide, with a logo,
 * time and name per row. Each row has a watch button and a details button. Their clicks go to the
 * subclass's startDVRPlayerActivity and startTVGuideDetailedViewActivity with the row's channel
 * address, name and guide key. The guide URL uses the "lsip" preference and logo URLs use "msip",
 * both from the same preferences file, while clicks on the row itself are ignored.
 */
package com.calritec.uyaniktvmobillib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calritec.uyaniktvlib.ImageLoader;
import com.calritec.uyaniktvlib.StatefulButton;
import com.calritec.uyaniktvlib.TVGuideManager;

import java.util.ArrayList;

public abstract class TVGuideViewActivity extends Activity {

	private ListView mTVGuideList;
	/**
	 * Package-visible and read by the inner adapter, which sizes the list from it and looks up
	 * rows by position.
	 */
	ArrayList<TVGuideManager.DetailedChannelGuideInfo> mChannelGuideList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.tvguide_list_view);
	
		setTitle(getString(R.string.tvguide_title));
		SharedPreferences prefs = getSharedPreferences(
				"com.calritec.uyaniktv.defaults", Context.MODE_PRIVATE);
		TVGuideManager tvguideManager = TVGuideManager.getInstance(this,
				String.format(getString(R.string.tvguide_url),
						prefs.getString("lsip", "")), false);
		mChannelGuideList = tvguideManager.getDetailedChannelGuideList();

		mTVGuideList = (ListView) findViewById(R.id.tvguidelist);
		if (mTVGuideList != null) {
			mTVGuideList.setAdapter(new TVGuideAdapter(this));
			// Row clicks do nothing; the row buttons handle the actions
			mTVGuideList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v,
								int position, long id) {
						}
					});
			mTVGuideList.setFocusable(true);
			mTVGuideList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
	}

	abstract protected void startDVRPlayerActivity(String chAddress,
			String chName, String tvGuide);

	abstract protected void startTVGuideDetailedViewActivity(String chAddress,
			String chName, String tvGuide);

	public class TVGuideAdapter extends BaseAdapter {
		private Context mContext;

		public TVGuideAdapter(Context mContext) {
			super();
			this.mContext = mContext;
		}

		/**
		 * adapter interface methods
		 */
		public int getCount() {
			// Reads the activity's list directly, so the list must be set before the ListView asks
			// for its count.
			return mChannelGuideList.size();
		}

		/**
		 * Rows are built from mChannelGuideList inside getView, not from this method.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A new row is inflated only when no recycled view is offered, so one row view can
			// later be rebound to another position.
			if (convertView == null) {
				convertView = layoutInflater.inflate(
						R.layout.tvguide_list_row, null);
			}

			ImageView ci = (ImageView) convertView
					.findViewById(R.id.tvguide_list_image);
			TextView titleTime = (TextView) convertView
					.findViewById(R.id.titleTime);
			TextView titleProg = (TextView) convertView
					.findViewById(R.id.titleProgram);
			StatefulButton watchButton = (StatefulButton) convertView
					.findViewById(R.id.button_watch);
			watchButton.setText(getString(R.string.tvguide_button_watch));
			// The position is stored as a tag and the listener is replaced on every bind, so a
			// recycled row's buttons act on the channel it currently shows.
			watchButton.setTag(position);
			watchButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reads the tag set at bind time; for example, a row rebound to position 3
					// opens the player for entry 3.
					int position = (Integer) v.getTag();
					TVGuideManager.DetailedChannelGuideInfo chGuideInfo = mChannelGuideList
							.get(position);
					startDVRPlayerActivity(chGuideInfo.getChannelAddress(),
							chGuideInfo.getChannelName(),
							chGuideInfo.getChannelTVGuide());
				}
			});
			StatefulButton detailButton = (StatefulButton) convertView
					.findViewById(R.id.button_details);
			detailButton.setText(getString(R.string.tvguide_button_all));
			detailButton.setTag(position);
			detailButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					TVGuideManager.DetailedChannelGuideInfo chGuideInfo = mChannelGuideList
							.get(position);
					startTVGuideDetailedViewActivity(
							chGuideInfo.getChannelAddress(),
							chGuideInfo.getChannelName(),
							chGuideInfo.getChannelTVGuide());
				}
			});

			// Fills the visible text fields from the entry at this position once the buttons are
			// wired.
			TVGuideManager.DetailedChannelGuideInfo chGuideInfo = mChannelGuideList
					.get(position);

			titleTime.setText(chGuideInfo.getCurrentProgramTime());
			titleProg.setText(chGuideInfo.getCurrentProgramName());

			SharedPreferences prefs = getSharedPreferences(
					"com.calritec.uyaniktv.defaults", Context.MODE_PRIVATE);
			// The base image URL template is formatted with the "msip" preference on every bind,
			// and ImageLoader shows the channel's image from that base in the row's ImageView.
			String url = String.format(
					getString(R.string.base_image_url),
					prefs.getString("msip", ""));
			ImageLoader.getInstance(mContext).displayImage(url,
					chGuideInfo.getChannelImage(), ci);

			return convertView;
		}
	}
}
