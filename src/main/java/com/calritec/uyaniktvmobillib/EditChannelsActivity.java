/*
 * Lets the user show or hide each favourite channel. Row i stands for favourite i, because the
 * names are copied in getFavoriteChannels order. Each tap writes that row's new checked state to
 * ChannelListManager, and leaving the screen rebuilds the visible list.
 */
package com.calritec.uyaniktvmobillib;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calritec.uyaniktvlib.ChannelListManager;
import com.calritec.uyaniktvlib.ChannelsSAXParser;

import java.util.ArrayList;

/**
 * Lists the favorite channels in their order, checked when visible; a tap shows or hides one.
 */
public class EditChannelsActivity extends ListActivity {

	private ChannelListManager mChannelListManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is the fourth entry of menu_array.
		setTitle(getResources().getStringArray(R.array.menu_array)[3]);

		mChannelListManager = ChannelListManager.getInstance(this);
		ArrayList<ChannelsSAXParser.Channel> channels = mChannelListManager.getFavoriteChannels();
		String[] names = new String[channels.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = channels.get(i).getName();
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));

		ListView list = getListView();
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		for (int i = 0; i < names.length; i++) {
			// A channel counts as visible when getInvisible() is 0.
			list.setItemChecked(i, channels.get(i).getInvisible() == 0);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// In multiple-choice mode the ListView flips the row's check before this callback runs, so
		// isItemChecked already holds the new state.
		mChannelListManager.setFavoriteChannelVisible(position, l.isItemChecked(position));
	}

	/**
	 * The grid is rebuilt from the visible list when the channel list comes back.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// setFavoriteChannelVisible only changes flags. The visible list that getVisibleChannel
		// and swapItems index is recomputed here, once per visit.
		mChannelListManager.populateVisibleFavoritesList();
	}
}
