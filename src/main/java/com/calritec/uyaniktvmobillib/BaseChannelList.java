/*
 * Runs the main channel screen: a navigation drawer menu beside a paged drag-and-drop channel
 * grid, filled only after a chain of background tasks finishes. onCreate checks the device id,
 * stores defaults and shows the wait screen, then GetServerInfoTask tries the four server-info
 * URLs in order. A successful answer stores service hosts in shared preferences and starts the
 * subscription query, whose completion calls refreshData, which starts the message, version and TV
 * guide downloads. The version task compares the remote channel-list version with the one in the
 * saved channels file, then either downloads a new file or builds the grid from the saved one. The
 * "com.calritec.uyaniktv.defaults" preferences and fields such as userMessage, appUrl,
 * isSubscribed and hasStartedActivity carry state between these steps and decide which dialogs,
 * ads and reminders appear.
 */
package com.calritec.uyaniktvmobillib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.calritec.uyaniktvlib.AdViewActivity;
import com.calritec.uyaniktvlib.ChannelsVersionXmlParser;
import com.calritec.uyaniktvlib.HelpViewActivity;
import com.calritec.uyaniktvlib.MessageSAXParser;
import com.calritec.uyaniktvlib.MyHttpClient;
import com.calritec.uyaniktvlib.StatefulImageButton;
import com.calritec.uyaniktvlib.TVGuideManager;
import com.calritec.uyaniktvlib.UniqueDeviceId;
import com.calritec.uyaniktvlib.UtilsManager;
import com.calritec.uyaniktvlib.VersionCurrentSAXParser;
import com.calritec.uyaniktvmobillib.pageddragdropgrid.PagedDragDropGrid;
import com.calritec.uyaniktvmobillib.pageddragdropgrid.PagedGridOnClickListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public abstract class BaseChannelList extends FragmentActivity implements
		PagedGridOnClickListener {

	/**
	 * Set in onCreate to the newest instance. The static getXMLStrFromUrl and every task read
	 * preferences and build HTTP clients through it, so it must be assigned before the first task
	 * starts.
	 */
	protected static Activity mActivity = null; 
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private MenuAdapter mMenuAdapter;
	private Context mContext;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	private String[] mMenuTitles;
	private PagedDragDropGrid pagedGridview = null;
	private String userMessage = null;
	private String appUrl = null;
	private String version;
	private String deviceUid;
	private String adViewUrl = null;
	/**
	 * Set to true whenever this screen opens one of its own screens, so that onPause can tell such
	 * a launch apart from the user leaving the app; onResume clears it again.
	 */
	private boolean hasStartedActivity = false;
	/**
	 * Set by onPause only when no own screen was launched. onResume then fetches server info
	 * again, and showUserMessage stays silent while it is set.
	 */
	private boolean hasLeftTheApp = false;
	/**
	 * Set when the channel editor is opened, so that onResume rebuilds the grid from the possibly
	 * changed channel data.
	 */
	private boolean refreshGridViewOnReturn = false;
	private LinearLayout mSwapChannelsBannerLayout;
	private StatefulImageButton mCloseSwapBannerButton;
	/**
	 * Expiry time from the last subscription reply, in seconds since the epoch.
	 * checkIfSubscriptionExpiring compares it with the current time in seconds.
	 */
	private String expiryDateStr = null;
	private boolean isSubscribed = false;
	private String[] serverAddressList;
	/**
	 * Index of the next server-info URL to try. Each GetServerInfoTask run advances it by one, and
	 * a successful answer resets it to 0.
	 */
	private int serverAddressListIndex = 0;
	/**
	 * Appended as "type" to server-info requests and stored under "apptype". This class only reads
	 * it and never assigns it.
	 */
	protected String appType;
	
	/**
	 * Values of the "so" field in the server-info reply. Any other positive value leaves the
	 * stored optimization setting unchanged.
	 */
	private static final int SINFO_SERVER_OPTIMIZATION_OFF = 0x00000001;		//00000000-00000000-00000000-00000001
	private static final int SINFO_SERVER_OPTIMIZATION_ON = 0x00000002;			//00000000-00000000-00000000-00000010
	
	/**
	 * Subclasses supply the store, TV guide, player and subscription-alert screens. The menu, grid
	 * clicks and expiry reminders call these hooks.
	 */
	protected abstract void startTVGuideViewActivity();
	protected abstract void openStoreManager();
	protected abstract void startDVRPlayerActivity(int position);
	protected abstract void showSubscriptionAlert(String msg);

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mContext = this;
		// Both titles start as the activity title. The drawer toggle swaps between them when the
		// drawer closes or opens.
		mTitle = mDrawerTitle = getTitle();
		mMenuTitles = getResources().getStringArray(R.array.menu_array);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// set a custom shadow that overlays the main content when the drawer opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		// set up the drawer's list view with items and click listener
		mMenuAdapter = new MenuAdapter();
		mDrawerList.setAdapter(mMenuAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// ActionBarDrawerToggle ties together the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.string.drawer_open, /* "open drawer" description for accessibility */
		R.string.drawer_close /* "close drawer" description for accessibility */
		) {
			@Override
			public void onDrawerClosed(View view) {
				getActionBar().setTitle(mTitle);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				getActionBar().setTitle(mDrawerTitle);
				// The header row shows the login name and expiry date read fresh from preferences,
				// so the menu is redrawn each time the drawer opens.
				mMenuAdapter.notifyDataSetChanged();
			}
		};
		mDrawerLayout.addDrawerListener(mDrawerToggle);

		mSwapChannelsBannerLayout = (LinearLayout) findViewById(R.id.linlaSwapChannels);
		// The banner views may be missing from the layout, hence the null checks. Both start
		// hidden until showSwapChannelsBanner decides whether to show them.
		if(mSwapChannelsBannerLayout != null){
			mSwapChannelsBannerLayout.setVisibility(View.INVISIBLE);
		}
		
		mCloseSwapBannerButton = (StatefulImageButton) findViewById(R.id.button_closeswapbanner);
		if(mCloseSwapBannerButton != null){
			mCloseSwapBannerButton.setVisibility(View.INVISIBLE);
			mCloseSwapBannerButton.setOnClickListener(mCloseSwapBannerButtonListener);
		}
		
		// Fallback server-info endpoints. GetServerInfoTask tries them in this order and moves to
		// the next one only after a failure.
		serverAddressList = new String[4];
		
		serverAddressList[0] = getString(R.string.server_info_url_1);
		serverAddressList[1] = getString(R.string.server_info_url_2);
		serverAddressList[2] = getString(R.string.server_info_url_3);
		serverAddressList[3] = getString(R.string.server_info_url_4);
		
		 // set the user's displayed data
	    setTitle(mTitle);
	    getActionBar().setIcon(R.drawable.reveal_button);

		mActivity = this;

		version = "";
		PackageInfo pInfo = null;

		try {
			pInfo = getPackageManager().getPackageInfo(this.getPackageName(),
					0);
			// If the lookup fails, version stays "" and that empty string is sent in every request
			// URL built below.
			version = pInfo.versionName;
		} catch (Exception e) {
			Log.e("ChannelList", "Error getting version");
		}

		UniqueDeviceId deviceId = new UniqueDeviceId(this);
		deviceUid = deviceId.getUniqueDeviceId(false);
		// The id must have at least 16 characters. For example, a 15-character id is treated as
		// unsupported, and the activity finishes once the dialog is confirmed.
		boolean deviceSupported = (deviceUid != null) && !deviceUid.isEmpty()
				&& deviceUid.length() >= 16;
		if (deviceSupported) {
			SharedPreferences settings = getSharedPreferences(
					"com.calritec.uyaniktv.defaults", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("uniquedeviceid", deviceUid);
			editor.putString("appversion", version);
			
			editor.putString("apptype", appType);
			
			// Every creation resets the guide download time to 0, so the first refreshData always
			// downloads the TV guide.
			editor.putInt("dvrbannershowcount", 0);
			editor.putLong("lasttvguidedownloadtime", 0);
			editor.commit();

			// The wait screen stays up until addPagedGridView hides it at the end of the task
			// chain.
			setWaitScreen(true);
			
			// Uygulama açılışında sunucu bilgisini çek
			getServerInfo();
		} else {
			// alert dialog box showing unsupported device
			new AlertDialog.Builder(this)
					.setTitle("Hata")
					.setMessage(
							getString(R.string.error_message_device_not_supported))
					.setCancelable(false)
					.setPositiveButton("Tamam",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).show();
		}
	}
	
	@Override
	public void setTitle(CharSequence title) {
	    // Keeps the title in mTitle so that closing the drawer restores the latest title, not the
	    // one from onCreate.
	    mTitle = title;
	    getActionBar().setTitle(mTitle);
	}
	
	private void getServerInfo(){

		new GetServerInfoTask(this).execute();
	}
	
	/**
	 * Downloads the guide at most once every six hours, comparing times in seconds (21600). For
	 * example, with a last download at 1000 and now at 22000 the gap is 21000 and nothing happens.
	 * The new time is saved as soon as the load call returns, using the host stored under "lsip".
	 */
	private void downloadTVGuide() {
		SharedPreferences settings = mActivity.getSharedPreferences("com.calritec.uyaniktv.defaults", 0);
		long lastDownloadTime = settings.getLong("lasttvguidedownloadtime", 0);
		long currentTime = UtilsManager.currentTimeMillis()/1000;
		
		if(currentTime - lastDownloadTime > 6 * TimeUnit.HOURS.toSeconds(1)){
			String serviceIP = settings.getString("lsip", "");
			TVGuideManager.getInstance(this, String.format(mActivity.getString(R.string.tvguide_url), serviceIP),
				true).loadTVGuideFileFromServer();
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("lasttvguidedownloadtime", currentTime);
			editor.commit();
		}
	}
	
	private void beginGetSubscriptionInfo(){
		
		// If the user must log in again (a name is stored but no user id), LoginView opens
		// instead. refreshData is then not reached from this path.
		if(checkShowedForcedSubscriptionManagementDialog() == false){
			new QuerySubscriptionTask().execute();
		}
	}

	private void refreshData(){
		// checkSubscription runs first so that isSubscribed is loaded from preferences before the
		// message and version URLs decide whether to append "&DVR".
		checkSubscription();
		beginDownloadMessageXML();
		beginDownloadVersionXML();
		downloadTVGuide();
	}
	
	@Override
	public void onPause() {
		super.onPause();

		if (hasStartedActivity == false) {
			hasLeftTheApp = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Coming back from outside the app restarts the whole chain, starting with server info.
		if (hasLeftTheApp == true) {
			getServerInfo();
			hasLeftTheApp = false;
		}
		
		// A message that arrived while another screen was in front is shown only now and then
		// cleared, so it appears once.
		if (hasStartedActivity == false) {
			if (!TextUtils.isEmpty(userMessage)) {
				showUserMessage(userMessage, appUrl);
				userMessage = "";
			}
		}
		
		// On return from one of its own screens, the menu, subscription state and guide are
		// refreshed, but server info is not fetched again.
		if(hasStartedActivity == true){
			hasStartedActivity = false;
			mMenuAdapter.notifyDataSetChanged();
			checkSubscription();
			downloadTVGuide();	
			
			if(refreshGridViewOnReturn == true){
				refreshGridViewOnReturn = false;
				addPagedGridView(false);
			}
		}
	}

	/* The click listener for ListView in the navigation drawer */
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectItem(position);
		}
	}

	/**
	 * Row 0 is the account header. When a user id is stored, the login row is hidden and every row
	 * maps one action further. For example, a logged-in tap on position 3 gives menuItem 4 and
	 * opens the channel editor, while the header itself maps to 1 and opens LoginView.
	 */
	private void selectItem(int position) {
		
		SharedPreferences settings = getSharedPreferences("com.calritec.uyaniktv.defaults", 0);
		String uniqueUserId = settings.getString(
				"loggedinuserid", "");
		
		//if the user already logged in, 
		//0 and 1 are adjacent due to the LoginView start if not
		int menuItem = position;
		if(!TextUtils.isEmpty(uniqueUserId)){
			menuItem++;
		}
		
		switch (menuItem) {
		case 1:
			Intent intent1 = new Intent(mActivity, LoginView.class);
			startActivity(intent1);
			hasStartedActivity = true;
			break;
		case 2:
			// Each branch sets hasStartedActivity so that the coming onPause is not taken as
			// leaving the app.
			hasStartedActivity = true;
			openStoreManager();
			break;
		case 3:
			hasStartedActivity = true;
			startTVGuideViewActivity();
			break;
		case 4:
			hasStartedActivity = true;
			refreshGridViewOnReturn = true;
			Intent intent4 = new Intent(this, EditChannelsActivity.class);
			startActivity(intent4);
			break;
		case 5:
			hasStartedActivity = true;
			Intent intent5 = new Intent(this, SettingsActivity.class);
			startActivity(intent5);
			break;
		case 6:
			hasStartedActivity = true;
			String serviceIP = settings.getString("msip", "");
			String uid = settings.getString("uniquedeviceid", "");
			String userId = settings.getString("loggedinuserid", "");
			// Optimization defaults to on when the server-info reply never set it.
			boolean optimizationOn = settings.getBoolean("serveroptimizationv2", true);
			
			Intent intent6 = new Intent(this, HelpViewActivity.class);
			intent6.putExtra("com.calritec.uyaniktvlib.BASE_HELP_URL", String.format(getString(R.string.help_url), serviceIP));
			intent6.putExtra("com.calritec.uyaniktvlib.UNIQUE_DEVICE_ID", uid);
			intent6.putExtra("com.calritec.uyaniktvlib.LOGGEDIN_USERID", userId);
			intent6.putExtra("com.calritec.uyaniktvlib.SERVER_OPTIMIZATION", optimizationOn);
			
			startActivity(intent6);
			
			break;
		case 7:
			Intent intent7 = new Intent(mActivity, LoginView.class);
			startActivity(intent7);
			hasStartedActivity = true;
			break;
		default:
			break;
		}

		// highlight the selected item
		mDrawerList.setItemChecked(position, true);
	}

	// The action bar home/up action should open or close the drawer.
	// ActionBarDrawerToggle will take care of this.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Make sure that action bar app icon click events toggle the drawer display
	// by syncing the toggle indicator after onRestoreInstanceState has occurred
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	// Pass any configuration change to the drawer toggles
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds the drawer rows. Row 0 is the account header, and the other rows use the same
	 * one-step shift as selectItem when logged in, so each label and icon lines up with the action
	 * it triggers.
	 */
	public class MenuAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mMenuTitles.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (position == 0) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (convertView == null) {
					convertView = inflater.inflate(
							R.layout.drawer_list_title, null);
				}
				
				ImageView logo = (ImageView) convertView
						.findViewById(R.id.account_image);
				logo.setImageResource(R.drawable.uyanik_login_user);
				
				SharedPreferences settings = getSharedPreferences("com.calritec.uyaniktv.defaults", 0);
				String name = settings.getString("loggedinusername", "");
				String uniqueUserId = settings.getString("loggedinuserid", "");
				// The name is shown only when both name and user id are stored. A name without an
				// id means a forced logout happened.
				boolean nameSet = !TextUtils.isEmpty(name) && 
					!TextUtils.isEmpty(uniqueUserId);
				
				TextView accountName = (TextView) convertView.findViewById(R.id.account_name);
				if(nameSet == true){
					accountName.setText(name);
				}else{
					accountName.setText(mActivity.getString(R.string.no_loggedin_username));
				}
				
				String expiryDateInfo = "";
				
				if(isSubscribed == true){
					String expiryDateStr = settings.getString("expirydate", null);
					// The stored expiry is in seconds and is multiplied by 1000 for Calendar, then
					// printed as dd-MM-yyyy with English formatting.
					long expiryDate = Long.parseLong(expiryDateStr) * 1000;
					DateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
					Calendar calendar = Calendar.getInstance();		
					calendar.setTimeInMillis(expiryDate);
					String expiryDateFormatted = df.format(calendar.getTime());
					
					expiryDateInfo = String.format(mActivity.getString(R.string.expiry_date_info), 
							expiryDateFormatted);					
				}
				else{
					
					expiryDateInfo = mActivity.getString(R.string.no_expiry_date_info);
				}

				TextView expiryDate = (TextView) convertView.findViewById(R.id.account_subs_info);
				expiryDate.setText(expiryDateInfo);

				return convertView;
			}

			TextView tv;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				tv = (TextView) inflater.inflate(R.layout.drawer_list_item,
						null);
			} else {
				tv = (TextView) convertView;
			}

			SharedPreferences settings = getSharedPreferences("com.calritec.uyaniktv.defaults", 0);
			String uniqueUserId = settings.getString("loggedinuserid", "");
			// Shift used by selectItem. When not logged in, row 1 shows title 0; when logged in,
			// row 1 shows title 1.
			if(!TextUtils.isEmpty(uniqueUserId)){
				position++;
			}
			
			tv.setText(mMenuTitles[position - 1]);
			// Rows outside 1 to 7 keep this default icon.
			int drawableResource = R.drawable.ic_menu_shopping_cart;
			switch (position) {
			case 1:
				drawableResource = R.drawable.ic_menu_account;
				break;
			case 2:
				drawableResource = R.drawable.ic_menu_shopping_cart;
				break;
			case 3:
				drawableResource = R.drawable.ic_menu_tvguide;
				break;
			case 4:
				drawableResource = R.drawable.ic_menu_edit_channels;
				break;
			case 5:
				drawableResource = R.drawable.ic_menu_settings;
				break;
			case 6:
				drawableResource = R.drawable.ic_menu_help;
				break;
			case 7:
				drawableResource = R.drawable.ic_menu_exit;
				break;
			default:
				break;
			}
			tv.setCompoundDrawablesWithIntrinsicBounds(drawableResource, 0, 0,
					0);

			return tv;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.channel_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Reads line by line and appends "\n" after each line, so "\r\n" endings become "\n" and a
	 * last line without a newline gains one. The platform default charset decodes the bytes.
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		return sb.toString();
	}

	/**
	 * The whole file becomes one string through convertStreamToString, and the stream is closed
	 * after reading.
	 */
	public static String getStringFromFile(String filePath) throws Exception {
		File fl = new File(filePath);
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		fin.close();
		return ret;
	}


	@Override
	public void onClick(View v) {

		// Answers a plain view click with a short toast only.
		Toast.makeText(this, "Clicked View", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClickGridItem(int position) {

		// Marked before the player starts so that the pause it causes is not taken as leaving the
		// app.
		hasStartedActivity = true;
		startDVRPlayerActivity(position);	
		
		if(mSwapChannelsBannerLayout != null){
			mSwapChannelsBannerLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Posts a Gson-built JSON request to login_url and applies the reply to preferences. Every
	 * outcome ends in refreshData except the inactive-device branch, which opens a forced login
	 * and returns early.
	 */
	private class QuerySubscriptionTask extends AsyncTask<String, Void, String> {

		public QuerySubscriptionTask() {
		}

		/**
		 * Gson serializes these fields by name. getusername is 1 when no user name is stored,
		 * asking the server to send one.
		 */
		public class QuerySubsRequest{
			String action = null;
			String uid = null;
			String userid = null;
			String version = null;
			int getusername;

			public QuerySubsRequest(String actionName, String uniqueDeviceId, 
					String uniqueUserId, String curVersion, int getUserName){
				
				action = actionName;
				uid = uniqueDeviceId;
				userid = uniqueUserId;
				version = curVersion;
				getusername = getUserName;
			}
		}
		
		/**
		 * Filled by Gson by field name. Missing numbers stay 0, so a reply without "expired"
		 * counts as not expired and one without "deviceactive" counts as an inactive device.
		 */
		public class QuerySubsResponse{
			int status;
			String action = null;
			String userid = null;
			int expired;
			String expirydate = null;
			String username = null;
			int premium;
			String premiumuid;
			int deviceactive;
		}

		/**
		 * Resets qualityV2 only when the subscriber flag changes or no quality is stored yet (-1).
		 * For example, a non-subscriber with quality 2 who becomes a subscriber gets 1, while one
		 * who stays a non-subscriber keeps 2.
		 */
		void setDeviceSubscribed(boolean subscribed) {

			isSubscribed = subscribed;
			SharedPreferences settings = mActivity.getSharedPreferences(
					"com.calritec.uyaniktv.defaults", 0);
			SharedPreferences.Editor editor = settings.edit();

			int oldQuality = settings.getBoolean(
					"subscriber", false) ? 1 : 0;
			int newQuality = subscribed ? 1 : 0;
			int curQualityV2;
			curQualityV2 = settings.getInt("qualityV2", -1);
			if (oldQuality != newQuality || curQualityV2 == -1) {
				// subscription state has changed or no quality set yet
				curQualityV2 = subscribed ?	1 : 0;
				editor.putInt("qualityV2", curQualityV2);
			}
			
			editor.putBoolean(
					"subscriber", isSubscribed);
			editor.commit();
		}
		
		void saveExpiryDate(String expiryDate){

			SharedPreferences settings = mActivity.getSharedPreferences(
					"com.calritec.uyaniktv.defaults", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(
					"expirydate",
					expiryDate);
			editor.commit();
		}

		@Override
		protected String doInBackground(String... params) {

			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

			try {

				String queryAccountStatusUrl = getString(R.string.login_url);				
				String action = getString(R.string.action_query_subs);

				SharedPreferences settings = mActivity.getSharedPreferences("com.calritec.uyaniktv.defaults", 0);

				String uniqueUserId = settings.getString(
						"loggedinuserid", "");

				String name = settings.getString("loggedinusername", "");
				// The user name is requested only when none is stored locally.
				boolean getName = TextUtils.isEmpty(name);

				QuerySubsRequest querySubsRequest = 
						new QuerySubsRequest(action, deviceUid, uniqueUserId, version, getName ? 1 : 0);

				Gson gson = new Gson();					
				String jsonRequestData = gson.toJson(querySubsRequest);

				MyHttpClient client = new MyHttpClient(mActivity);
				client.init();
				return client.requestData(queryAccountStatusUrl, jsonRequestData);
			} catch (Exception e) {
				Log.e("ChannelList:QuerySubscriptionTask:doInBackground",
						e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			if (TextUtils.isEmpty(result)) {
				Log.e("ChannelList:QuerySubscriptionTask:onPostExecute",
						"No result!");
				refreshData();					
			} else {
				try {

					Gson gson = new Gson();					
					QuerySubsResponse resp = gson.fromJson(result, QuerySubsResponse.class);						

					// Replies with a non-zero status change nothing and go straight to
					// refreshData.
					if (resp.status == 0) {
						
						SharedPreferences prefs = mActivity.getSharedPreferences("com.calritec.uyaniktv.defaults", 0);
						SharedPreferences.Editor editor = prefs.edit();
						
						// A user id of "0" counts as no user and leaves the stored id as it is.
						if(!TextUtils.isEmpty(resp.userid) &&
								!resp.userid.equals("0")){
								
							editor.putString(
									"loggedinuserid",
									resp.userid);
								
							editor.commit();
						}
						
						if (!TextUtils.isEmpty(resp.username)) {
							
							editor.putString(
									"loggedinusername",
									resp.username);
							editor.commit();
						}
						
						boolean premium = (1 == resp.premium ? true : false);
						editor.putBoolean("ispremium", premium);
						if(premium == true){
							
							editor.putString("premiumuid", resp.premiumuid);
						}else{
							
							// A non-premium reply clears the premium id so an old value cannot
							// linger.
							editor.putString("premiumuid", "");
						}
							
						editor.commit();
						
						boolean deviceActive = (1 == resp.deviceactive ? true : false);
						// Read after the commits above, so an id saved from this same reply counts
						// as logged in.
						String loggedInUserId = prefs.getString("loggedinuserid", "");
						
						// An inactive device with a stored login loses its login and subscription
						// data and gets quality 0, while the user name stays. That name-without-id
						// state later makes checkShowedForcedSubscriptionManagementDialog force a
						// login.
						if(!deviceActive && !TextUtils.isEmpty(loggedInUserId)){
							
							editor.putString("loggedinuserid", "");
							editor.putString("expirydate", "");
							editor.putBoolean("subscriber", false);
							editor.putBoolean("ispremium", false);
							editor.putString("premiumuid", "");
							
							editor.putInt("qualityV2", 0);
							editor.commit();
							
							isSubscribed = false;
							showForcedSubscriptionManagementDialog(true, false);
							
							return;
						}
							
						if (resp.expired == 0) {
							
							setDeviceSubscribed(true);
						} else {						
							
							setDeviceSubscribed(false);
						}
						
						// Kept in the field for checkIfSubscriptionExpiring, which runs when the
						// grid is built.
						expiryDateStr = resp.expirydate;

						saveExpiryDate(expiryDateStr);
						
						// Ids starting with "fb" or "tw" open LoginView with isfbtwlogin set. An
						// unexpired subscription with no login opens the forced login instead.
						// Both paths still reach refreshData.
						if(!TextUtils.isEmpty(loggedInUserId) && 
								loggedInUserId.matches("(fb|tw).*")){
							
							showForcedSubscriptionManagementDialog(true, true);
						}else
						if (resp.expired == 0 && TextUtils.isEmpty(loggedInUserId)) {
							
							// check if the user has already a valid subscription
							// and displays subscription management dialog if true
							
							showForcedSubscriptionManagementDialog(true, false);
						}
					}

				} catch (Exception e) {
					// Parse errors are only logged, and the task continues to refreshData.
					Log.e("LoginView:QueryAccountStatusTask:onPostExecute",
							e.toString());
				}

				refreshData();					
			}
		}
	}

	private void showForcedSubscriptionManagementDialog(boolean showLogin, boolean showChangePassword){

		// Opens LoginView with both flags as extras and marks it as an own screen so that
		// returning does not count as leaving.
		Intent intent = new Intent(mActivity, LoginView.class);
		intent.putExtra("isforcedlogin", showLogin);
		intent.putExtra("isfbtwlogin", showChangePassword);
		startActivity(intent);
		hasStartedActivity = true;
	}
	
	private boolean checkShowedForcedSubscriptionManagementDialog(){
		
		boolean showed = false;
		
		SharedPreferences settings = getSharedPreferences(
				"com.calritec.uyaniktv.defaults", 0);
		
		String uniqueUserId = settings.getString(
				"loggedinuserid", "");
		String name = settings.getString("loggedinusername", "");
		
		// A stored name with an empty id is the state left by the inactive-device logout, which
		// clears the id but not the name.
		if(TextUtils.isEmpty(uniqueUserId) && !TextUtils.isEmpty(name)){

			showForcedSubscriptionManagementDialog(true, false);
			showed = true;
		}
		
		return showed;
	}
	
	/**
	 * Reloads isSubscribed from preferences and clears the first-run flag. If another screen
	 * requested a channel-list update, it clears that request and downloads the version XML again
	 * behind the wait screen. Returns true for subscribers or on the first run.
	 */
	private boolean checkSubscription() {

		boolean needUpdate = false;
		SharedPreferences settings = getSharedPreferences(
				"com.calritec.uyaniktv.defaults", 0);
		
		isSubscribed = settings.getBoolean("subscriber", false);		
		
		boolean firstRun = settings.getBoolean("firstrun_key", true);
		if(firstRun == true){
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("firstrun_key", false);
			editor.commit();
		}
		
		boolean channelListUpdateNeeded = settings.getBoolean("channel_list_update_needed", false);
		if(channelListUpdateNeeded == true){
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("channel_list_update_needed", false);
			editor.commit();
			
			setWaitScreen(true);
			beginDownloadVersionXML();
		}
		
		if(isSubscribed == true || firstRun == true){
			needUpdate = true;
		}
		
		return needUpdate;
	}

	void beginDownloadMessageXML() {
		
		SharedPreferences prefs = getSharedPreferences("com.calritec.uyaniktv.defaults", 0);
		String serviceIP = prefs.getString("msip", "");
		
		// The message_url template gets the "msip" host, then the app version and the device id
		// are appended. Subscribers also add "&DVR".
		String msgXMLUrl = String.format(getString(R.string.message_url), serviceIP) + version + "&uid=" + deviceUid;
		
		if (isSubscribed == true) {
			msgXMLUrl += "&DVR";
		}
		
		new DownloadMessageXmlTask()
				.execute(msgXMLUrl);
	}

	/**
	 * GET with a 15 s connect timeout and a 10 s read timeout. The caller owns and must close the
	 * returned stream.
	 */
	protected InputStream getMessageXML(String url) throws IOException {
		
			URL mURL = new URL(url);
			HttpURLConnection mHttpURLConnection;
			mHttpURLConnection = (HttpURLConnection) mURL.openConnection();
			mHttpURLConnection.setReadTimeout(10000 /*milliseconds*/);
			mHttpURLConnection.setConnectTimeout(15000 /*milliseconds*/);
			mHttpURLConnection.setRequestMethod("GET");
			mHttpURLConnection.setDoInput(true);
			// Starts the query
			mHttpURLConnection.connect();
			return mHttpURLConnection.getInputStream();
	}

	/**
	 * Sends the same GET as getMessageXML. The caller must close the returned stream.
	 */
	protected InputStream downloadUrl(String url) throws IOException {

			URL mURL = new URL(url);
			HttpURLConnection mHttpURLConnection;
			mHttpURLConnection = (HttpURLConnection) mURL.openConnection();
			mHttpURLConnection.setReadTimeout(10000 /*milliseconds*/);
			mHttpURLConnection.setConnectTimeout(15000 /*milliseconds*/);
			mHttpURLConnection.setRequestMethod("GET");
			mHttpURLConnection.setDoInput(true);
			// Starts the query
			mHttpURLConnection.connect();
			return mHttpURLConnection.getInputStream();
	}

	/**
	 * The background step fills the userMessage and adViewUrl fields, and the UI step reads them
	 * after the background work has finished.
	 */
	private class DownloadMessageXmlTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

			
			// try-with-resources closes the HTTP stream even when parsing fails. Any error leaves
			// both fields unchanged.
			try (InputStream messageXMLStream = getMessageXML(urls[0])) {
				MessageSAXParser mp = new MessageSAXParser();
				MessageSAXParser.MessageInfo msgInfo = mp.parseMessageXML(messageXMLStream);
				
				if(msgInfo != null){
					userMessage = msgInfo.getUserMessage();
					adViewUrl = msgInfo.getAdViewUrl();
				}
				
			} catch (Exception e) {
				Log.e("ChannelList:DownloadMessageXmlTask:doInBackground", e.toString());
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			
			// Cleared after showing, so the version task and onResume do not show the same message
			// again.
			if (!TextUtils.isEmpty(userMessage)) {
				showUserMessage(userMessage, appUrl);
				userMessage = "";
			}
			
			if(TextUtils.isEmpty(adViewUrl) == true){
				return;
			}
			long currentTime = UtilsManager.currentTimeMillis()/1000;
			SharedPreferences settings = mActivity.getSharedPreferences("com.calritec.uyaniktv.defaults", 0);
			long lastShowTime = settings.getLong("lasttimeadshown", 0);
			
			// Subscribers see the ad each time a URL arrives. Others see it at most once every
			// three days (259200 s): last shown at 0 and now at 259200 gives no ad, one second
			// later gives the ad.
			if(isSubscribed == true || 
					currentTime - lastShowTime > 3 * TimeUnit.DAYS.toSeconds(1)){
				
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("lasttimeadshown", currentTime);
				editor.commit();
				
				// Set so that returning from the ad screen is not taken as leaving the app.
				hasStartedActivity = true;
				 
				Intent intent = new Intent(mActivity, AdViewActivity.class);
				intent.putExtra("com.calritec.uyaniktvlib.AD_VIEW_URL", adViewUrl);
				startActivity(intent);
			}			
		}
	}

	/**
	 * Message and link travel in the argument Bundle so the dialog can be rebuilt from it. It
	 * cannot be cancelled, so only its button closes it, and that button opens appUrl when one is
	 * given.
	 */
	public static class UserMessageAlertDialogFragment extends DialogFragment {

		public static UserMessageAlertDialogFragment newInstance(
				String message, final String appUrl) {
			UserMessageAlertDialogFragment frag = new UserMessageAlertDialogFragment();
			Bundle args = new Bundle();
			args.putString("message", message);
			args.putString("appUrl", appUrl);

			frag.setArguments(args);
			
			frag.setCancelable(false);
			
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String message = getArguments().getString("message");
			final String appUrl = getArguments().getString("appUrl");

			return new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.usermessage_dialog_title)
					.setMessage(message)
					.setNeutralButton(R.string.usermessage_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (!TextUtils.isEmpty(appUrl)) {
										Intent intent = new Intent(
												Intent.ACTION_VIEW);
										intent.setData(Uri.parse(appUrl));
										startActivity(intent);
									}
								}
							}).create();
		}

	}

	/**
	 * Returns whether the message was shown.
	 */
	boolean showUserMessage(String message, String appUrl) {

		// Shows nothing while finishing or after the user left. In both cases callers still clear
		// userMessage, so the message is dropped.
		if (!isFinishing() && hasLeftTheApp == false) {

			SharedPreferences settings = mActivity.getSharedPreferences("com.calritec.uyaniktv.defaults", 0);
			long lastShowTime = settings.getLong("lasttimeusermessageshown", 0);
			
			long currentTime = UtilsManager.currentTimeMillis()/1000;
			
			// show only if it was shown earlier than 6 hours ago
			// Note: always show for subscribers 
			
			if(isSubscribed == true ||
				currentTime - lastShowTime > 6 * TimeUnit.HOURS.toSeconds(1)){				
					
				DialogFragment newFragment = UserMessageAlertDialogFragment
						.newInstance(message, appUrl);
				newFragment.show(getSupportFragmentManager(), "dialog");
				
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("lasttimeusermessageshown", currentTime);
				editor.commit();
				return true;
			}
		}
		return false;
	}

	void beginDownloadVersionXML() {
	
		// Manufacturer and model are URL-encoded for the query string. If encoding fails, the raw
		// name is sent.
		String deviceName = Build.MANUFACTURER + "-" + Build.MODEL;
		String versionOS = Build.VERSION.RELEASE;
		
		try{
			deviceName = URLEncoder.encode(deviceName, "UTF-8");
		}catch(Exception e){
			
			Log.e("ChannelList",e.toString());
		}
	
		SharedPreferences prefs = getSharedPreferences("com.calritec.uyaniktv.defaults", 0);
		String serviceIP = prefs.getString("lsip", "");
		
		// The channels_version_url template gets the "lsip" host, then version, OS release, device
		// name and device id are appended.
		String versionURL = String.format(getString(R.string.channels_version_url), serviceIP) + version + 
				"&os=" + versionOS + 
				"&device=" + deviceName +
				"&id=" + deviceUid;
		
		if (isSubscribed == true) {
			versionURL += "&DVR";
		}
		
		new DownloadVersionXmlTask().execute(versionURL);
	}

	/**
	 * Saves the version XML, reads the channel file URL, an optional message and app URL from it,
	 * and returns the remote channel-list version for onPostExecute to compare.
	 */
	private class DownloadVersionXmlTask extends
			AsyncTask<String, Void, String> {

		private String channelsXMLUrl = null;
		
		@Override
		protected String doInBackground(String... urls) {

			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

			try {

				// A failed download leaves this null; the task then returns null before the saved
				// version file is touched, so the cached channel list is used.
				String versionXML = getXMLStrFromUrl(urls[0]);
				if (versionXML == null)
					return null;

				// write the version file to the internal storage
				String versionFileName = getString(R.string.version_file_name);

				FileOutputStream fos = openFileOutput(versionFileName,
						Context.MODE_PRIVATE);
				fos.write(versionXML.getBytes());
				fos.close();

				ByteArrayInputStream xmlByteStream = new ByteArrayInputStream(versionXML.getBytes());
				
				VersionCurrentSAXParser parser = new VersionCurrentSAXParser();
				VersionCurrentSAXParser.VersionInfo versionInfo = parser
						.parseVersionCurrentXML(xmlByteStream);
				
				channelsXMLUrl = versionInfo.getChannelsUrl();

				// A message already set by the message task takes priority over the one in the
				// version file.
				if (TextUtils.isEmpty(userMessage)) {
					userMessage = versionInfo.getUserMessage();
				}

				appUrl = versionInfo.getAppUrl();
				
				return versionInfo.getVersion();

			} catch (Exception e) {
				Log.e("ChannelList:DownloadVersionXmlTask:doInBackground", e.toString());
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			
			// If a message with an app link was actually shown, processing stops here. No grid is
			// built on this path and the wait screen stays.
			if (!TextUtils.isEmpty(userMessage)) {
				boolean shown = showUserMessage(userMessage, appUrl);
				userMessage = "";
				
				if(shown && TextUtils.isEmpty(appUrl) == false){
					return;
				}
			}

			String currentVersion = version;
			
			File internalFilesDir = getFilesDir();
			String channelsFileName = getString(R.string.channels_file_name);
			
			File channelsFile = new File(internalFilesDir, channelsFileName);
			// The local version comes from the saved channels file. A missing or unreadable file
			// gives "0.0.0", so any other remote version triggers a download.
			if (channelsFile.isFile()) {
				try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(channelsFile))) {

					ChannelsVersionXmlParser parser = new ChannelsVersionXmlParser();
					currentVersion = parser.parseVersion(bis);
					
				} catch (Exception e) {
					Log.e("ChannelList:DownloadVersionXmlTask:onPostExecute",
							e.toString());
					currentVersion = "0.0.0";
				}				
			} else {
				currentVersion = "0.0.0";
			}

			// download only if the file not exist or different version
			if (result != null && !result.equals(currentVersion)) {
				// start download
				new DownloadChannelsXmlTask().execute(channelsXMLUrl);
			} else {
				// Also reached when the version download failed (result is null), so the saved
				// channel list is shown.
				addPagedGridView(false);
			}
		}
	}

	/**
	 * Saves the downloaded channel XML to internal storage. The grid is then built with
	 * showMessage true, whether or not the download succeeded.
	 */
	private class DownloadChannelsXmlTask extends
			AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {

			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

			try {

				String channelsXML = getXMLStrFromUrl(urls[0]);
				// A failed download leaves the saved channels file as it is.
				if (channelsXML == null)
					return null;

				// write the channels xml file to the internal storage
				String channelsFileName = getString(R.string.channels_file_name);

				FileOutputStream fos = openFileOutput(channelsFileName,
						Context.MODE_PRIVATE);
				fos.write(channelsXML.getBytes());
				fos.close();

				return null;
			} catch (Exception e) {
				Log.e("ChannelList:DownloadChannelsXmlTask:doInBackground", e.toString());
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			addPagedGridView(true);
		}
	}

	/**
	 * Sends the request with no data through MyHttpClient and the static activity reference. Any
	 * failure returns null, which both download tasks treat as "keep the saved file".
	 */
	private static String getXMLStrFromUrl(String url) {
		
		String xml = null;
		
		try {
			MyHttpClient client = new MyHttpClient(mActivity);
			client.init();
			xml = client.requestData(url, null);
			 
		} catch (Exception e) {
			
			System.out.println("XML Pasing Excpetion = " + e);
		}

		return xml;
	}

	void setWaitScreen(boolean set) {
		// Shows either the grid or the wait view, never both. Both ids must exist in the layout.
		findViewById(R.id.pagedgridview).setVisibility(set ? View.GONE
				: View.VISIBLE);
		findViewById(R.id.waitInit).setVisibility(set ? View.VISIBLE
				: View.GONE);
	}
	
	private void showSwapChannelsBanner(){
		
		SharedPreferences settings = getSharedPreferences("com.calritec.uyaniktv.defaults", 0);
		Boolean swappedOnce = settings.getBoolean("swapped_channels", false);
		
		// The banner keeps appearing on every grid build until its close button stores
		// "swapped_channels".
		if(swappedOnce == false){
			
			if(mSwapChannelsBannerLayout != null){
				mSwapChannelsBannerLayout.setVisibility(View.VISIBLE);
			}
			
			ImageView image = (ImageView) findViewById(R.id.imageswapbanner);
			if(image != null){
				image.setBackgroundResource(R.drawable.bannerswapchannels);
				// The banner frames are an AnimationDrawable set as background, which has to be
				// started explicitly.
				AnimationDrawable frameAnimation = 
						(AnimationDrawable) image.getBackground();
				frameAnimation.start();
			}
			if(mCloseSwapBannerButton != null){
				mCloseSwapBannerButton.setVisibility(View.VISIBLE);
			}
		}else{
			mSwapChannelsBannerLayout.setVisibility(View.INVISIBLE);
			mCloseSwapBannerButton.setVisibility(View.INVISIBLE);			
		}
	}
	
	private View.OnClickListener mCloseSwapBannerButtonListener = 
			new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Storing the flag makes every later showSwapChannelsBanner call hide the banner.
			mSwapChannelsBannerLayout.setVisibility(View.INVISIBLE);
			
			SharedPreferences settings = getSharedPreferences("com.calritec.uyaniktv.defaults", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("swapped_channels", true);
			editor.commit();
		}
	};
	
	/**
	 * Runs the expiry reminder and banner check, hides the wait screen, then attaches a new
	 * adapter on each call. The banner is raised last so the grid does not cover it.
	 */
	private void addPagedGridView(boolean showMessage) {

		//show subscription alert message if needed
		checkIfSubscriptionExpiring();	
		
		//show swap channels alert message if needed
		showSwapChannelsBanner();
		
		setWaitScreen(false);

		pagedGridview = (PagedDragDropGrid) findViewById(R.id.pagedgridview);
		ChannelPagedDragDropGridAdapter adapter = new ChannelPagedDragDropGridAdapter(
				this, pagedGridview, showMessage);
		pagedGridview.setAdapter(adapter);
		pagedGridview.setClickListener(this);
		
		if(mSwapChannelsBannerLayout != null){
			mSwapChannelsBannerLayout.bringToFront();
		}
	}

	private void checkIfSubscriptionExpiring(){
		
		// Skipped while another own screen was launched in this cycle, and when no expiry came
		// from the last subscription reply.
		if(!TextUtils.isEmpty(expiryDateStr) && hasStartedActivity == false){
			
			SharedPreferences settings = mActivity.getSharedPreferences("com.calritec.uyaniktv.defaults", 0);
			long lastShowTime = settings.getLong("lasttimesubsoffershown", 0);
			
			long currentTime = UtilsManager.currentTimeMillis()/1000;
			long expiryDate = Long.parseLong(expiryDateStr);
			
			// An expiry of 0 means no reminder. Reminders come at most once a day (86400 s) and
			// only within seven days (604800 s) of expiry.
			if(expiryDate != 0 &&
				currentTime - lastShowTime >= TimeUnit.DAYS.toSeconds(1)){
					
				String alertMessage = null;
				// Holds seconds, not days. For example, expiry 1000000 and now 600000 leave 400000
				// s, which is within the week, so the "expiring on" reminder is shown.
				long daysLeft = expiryDate - currentTime;
				if(daysLeft <= TimeUnit.DAYS.toSeconds(7)){
					
					SharedPreferences.Editor editor = settings.edit();
					
					if(daysLeft > 0){
						
						//show subscription will expire on date message
						
						SimpleDateFormat sdf =  new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
						Calendar calendar = Calendar.getInstance();						
						calendar.setTimeInMillis(expiryDate * 1000);
						String expiryDateFormatted = sdf.format(calendar.getTime());
						
						alertMessage = String.format(mActivity.getString(R.string.subscription_expiring_reminder), 
								expiryDateFormatted);
					}else{
						
						//show subscription expired reminder for 3 times in total
						int expiredSubsRemaindCount = settings.getInt("expiredsubsremaindercount", 0);
						// After expiry the reminder appears at most three times in total. Once the
						// count reaches 3, no message is set and nothing is saved.
						if(expiredSubsRemaindCount < 3){
							
							alertMessage = mActivity.getString(R.string.subscription_expired_reminder);
							editor.putInt("expiredsubsremaindercount", expiredSubsRemaindCount+1);
						}
					}
					
					if(!TextUtils.isEmpty(alertMessage)){
						
						showSubscriptionAlert(alertMessage);
						editor.putLong("lasttimesubsoffershown", currentTime);
						editor.commit();
					}
				}
			}
		}
	}
	
	/**
	 * Each run tries one URL and moves the shared index forward. onPostExecute starts the next run
	 * after a failure, so the four URLs are tried one after another, never in parallel.
	 */
	private class GetServerInfoTask extends AsyncTask<String, Void, String> {

		  /**
		   * Only used to check that the activity is still alive before showing the failure dialog.
		   */
		  private final WeakReference<BaseChannelList> activityWeakRef;

		  public GetServerInfoTask(BaseChannelList context) {
		    this.activityWeakRef = new WeakReference<BaseChannelList>(context);
		  }

		@Override
		protected String doInBackground(String... params) {
			
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			
			String result = null;
			InputStream is = null;
			
			try {
				
				// The query adds the app version and appType. The index grows before the request
				// is sent, so a failed attempt is never retried with the same URL.
				URL url = new URL(serverAddressList[serverAddressListIndex++] +
							"?v=" + version + "&type=" + appType);

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				// A 5 s connect timeout keeps each attempt short, so four failures give up
				// quickly.
				conn.setConnectTimeout(5000 /* milliseconds */);
				
				int response = conn.getResponseCode();
				if(response == HttpURLConnection.HTTP_OK){

					is = conn.getInputStream();
					
					byte[] readBuffer = new byte[1024];
					// Reads the whole reply, 1024 bytes at a time; an empty body leaves result
					// null, and the attempt counts as a failure.
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					int bytesRead;
					while ((bytesRead = is.read(readBuffer)) != -1)
						body.write(readBuffer, 0, bytesRead);
					if (body.size() > 0)
						result = new String(body.toByteArray(), Charset.forName("UTF-8"));
				}
				// Non-200 answers also leave result null and count as a failure.
				conn.disconnect();
				
			}catch(Exception e){
				Log.e("ChannelList:getServerInfo", e.toString());
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			if(result != null){
				
				Gson gson = new Gson();
				ServerInfoResponse serverInfo = gson.fromJson(result, ServerInfoResponse.class);
				SharedPreferences.Editor editor = getSharedPreferences("com.calritec.uyaniktv.defaults", 0).edit();
				// "msip" later serves messages and help, "lsip" serves version and TV guide
				// requests, and "bsip" is only stored here.
				editor.putString("msip", serverInfo.msip);
				editor.putString("lsip", serverInfo.lsip);
				editor.putString("bsip", serverInfo.bsip);
				
				if(serverInfo.so > 0){
					if(serverInfo.so == SINFO_SERVER_OPTIMIZATION_OFF){
						editor.putBoolean("serveroptimizationv2", false);						
					}else if(serverInfo.so == SINFO_SERVER_OPTIMIZATION_ON){
						editor.putBoolean("serveroptimizationv2", true);						
					}
				}
				
				editor.commit();	
				// A positive server time is handed to UtilsManager, whose currentTimeMillis all
				// throttling checks here use.
				if(serverInfo.t > 0){
					
					UtilsManager.getInstance(mActivity).setServerTime(serverInfo.t);
				}
				
				// Reset so a later getServerInfo from onResume starts again at the first URL.
				serverAddressListIndex = 0;
				beginGetSubscriptionInfo();
			}else{
				
				// After the fourth failure the index equals 4, and a dialog whose button finishes
				// the activity replaces further retries.
				if(serverAddressListIndex < serverAddressList.length){
					
					getServerInfo();
				}else{
					// alert dialog box showing connection failed
					if(activityWeakRef.get() != null && !activityWeakRef.get().isFinishing()){
						
						new AlertDialog.Builder(mActivity)
							.setTitle("Hata")
							.setMessage(
									getString(R.string.error_message_server_conn_failed))
							.setCancelable(false)
							.setPositiveButton("Tamam",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											finish();
										}
									}).show();
					}
				}
			}
		}
	}
	
	/**
	 * Filled by Gson by field name from the server-info reply. prm, r and eu are not read in this
	 * class, and a missing so or t stays 0, which skips their handling.
	 */
	public class ServerInfoResponse{	
		String msip = null;
		String lsip = null;
		String bsip = null;
		int prm = 0;
		int r = 0;
		int eu = 0;
		long t = 0;
		int so = 0;
	}
}
