/*
 * Feeds PagedDragDropGrid from ChannelListManager's visible channels, page by page, and turns the
 * grid's swaps and page moves into swaps of visible positions in the manager. Page size follows
 * the orientation: 3 columns by 4 rows (12 cells) in portrait, 5 by 3 (15) in landscape. It is
 * read again on every call, so a rotation changes every page's size and position. Each cell is
 * built fresh from the channel's image and name.
 */
package com.calritec.uyaniktvmobillib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calritec.uyaniktvlib.ChannelListManager;
import com.calritec.uyaniktvlib.ChannelsSAXParser;
import com.calritec.uyaniktvlib.ImageLoader;
import com.calritec.uyaniktvmobillib.pageddragdropgrid.PagedDragDropGrid;
import com.calritec.uyaniktvmobillib.pageddragdropgrid.PagedDragDropGridAdapter;

/**
 * Pages of the visible channels in list order: item i of page j is visible channel
 * j * columnCount() * rowCount() + i.
 */
public class ChannelPagedDragDropGridAdapter implements PagedDragDropGridAdapter {

	private Context mContext;
	private PagedDragDropGrid mGridview;
	private ChannelListManager mChannelListManager;

	/**
	 * showMessage is set once a channels download has ended: the manager reloads the file and the
	 * user is told.
	 */
	public ChannelPagedDragDropGridAdapter(Context context, PagedDragDropGrid gridview, boolean showMessage) {
		mContext = context;
		mGridview = gridview;
		// getInstance gives the one manager that the test helper resets through its static
		// _instance field, so this adapter and the other screens share its lists.
		mChannelListManager = ChannelListManager.getInstance(context);
		if (showMessage) {
			// Runs before any cell is built, so the first pages already show the newly merged
			// list.
			mChannelListManager.UpdateChannelsList();
			Toast.makeText(context, "Kanal listesi güncellendi", Toast.LENGTH_LONG).show();
		}
	}

	private int position(int i, int page) {
		// Example in portrait: page 2, item 5 gives 2 * 12 + 5 = 29.
		return page * columnCount() * rowCount() + i;
	}

	private boolean isLandscape() {
		return mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	public View view(int i, int j) {
		// The grid only asks for i below itemCountInPage(j), so the position stays inside the
		// visible list.
		ChannelsSAXParser.Channel channel = mChannelListManager.getVisibleChannel(position(i, j));

		LinearLayout cell = new LinearLayout(mContext);
		cell.setOrientation(LinearLayout.VERTICAL);
		cell.setPadding(8, 8, 8, 8);

		ImageView image = new ImageView(mContext);
		// A height of 0 with weight 1 gives the image all the height the name row leaves.
		cell.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		SharedPreferences prefs = mContext.getSharedPreferences("com.calritec.uyaniktv.defaults", Context.MODE_PRIVATE);
		// base_image_url is a format string; the "msip" preference fills it, or "" when it is
		// unset.
		String baseImageUrl = String.format(mContext.getString(R.string.base_image_url), prefs.getString("msip", ""));
		ImageLoader.getInstance(mContext).displayImage(baseImageUrl, channel.getImage(), image);

		TextView name = new TextView(mContext);
		name.setText(channel.getName());
		name.setGravity(Gravity.CENTER);
		name.setSingleLine(true);
		name.setEllipsize(TextUtils.TruncateAt.END);
		cell.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return cell;
	}

	@Override
	public int pageCount() {
		int perPage = columnCount() * rowCount();
		// Ceiling division: 25 channels in portrait give (25 + 11) / 12 = 3 pages, and 0 channels
		// give 0 pages.
		return (mChannelListManager.visibleChannelsCount() + perPage - 1) / perPage;
	}

	@Override
	public int getPageWidth(int j) {
		// One grid width per page, the same step the grid uses to lay pages out and scroll to
		// them.
		return mGridview.getWidth();
	}

	@Override
	public int columnCount() {
		return isLandscape() ? 5 : 3;
	}

	@Override
	public int rowCount() {
		return isLandscape() ? 3 : 4;
	}

	@Override
	public int itemCountInPage(int j) {
		// Only the last page is short: 25 channels in portrait give page 2 min(12, 25 - 24) = 1
		// item.
		return Math.min(columnCount() * rowCount(), mChannelListManager.visibleChannelsCount() - position(0, j));
	}

	@Override
	public void printLayout() {
		// Logs every visible channel by page and slot. Nothing else reads this output.
		for (int j = 0; j < pageCount(); j++) {
			for (int i = 0; i < itemCountInPage(j); i++) {
				Log.d("ChannelPagedDragDropGridAdapter", "page " + j + " item " + i + ": "
						+ mChannelListManager.getVisibleChannel(position(i, j)).getName());
			}
		}
	}

	@Override
	public void swapItems(int i, int j, int k) {
		// Both slots are on page k. The manager swaps visible positions, so hidden favourites
		// between them keep their places, as ChannelListManagerTest shows.
		mChannelListManager.swapItems(position(i, k), position(j, k));
	}

	/**
	 * Pages have fixed sizes, so moving swaps the item with the nearest item of the page beside.
	 */
	@Override
	public void moveItemToPreviousPage(int i, int j) {
		// Page 0 has no page before it. Example in portrait: page 1, item 3 (position 15) swaps
		// with position 11, the last slot of page 0.
		if (j > 0) {
			mChannelListManager.swapItems(position(i, j), position(0, j) - 1);
		}
	}

	@Override
	public void moveItemToNextPage(int i, int j) {
		// Example in portrait: page 0, item 3 swaps with position 12, the first slot of page 1.
		if (j + 1 < pageCount()) {
			mChannelListManager.swapItems(position(i, j), position(0, j + 1));
		}
	}

	@Override
	public boolean disableZoomAnimationsOnChangePage() {
		return true;
	}

	@Override
	public boolean showRemoveDropZone() {
		return false;
	}

	@Override
	public int deleteDropZoneLocation() {
		return AUTOMATIC;
	}

	/**
	 * Not reached: there is no remove drop zone, and channels are hidden in EditChannelsActivity.
	 */
	@Override
	public void deleteItem(int i, int j) {
	}

	@Override
	public Object getItemAt(int page, int i) {
		// Takes (page, i), the reverse of view(i, j). Both map to the same position.
		return mChannelListManager.getVisibleChannel(position(i, page));
	}
}
