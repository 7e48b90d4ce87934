/*
 * Abstract activity for a store screen: it asks a server whether this device is subscribed, shows
 * the answer as a title row above product rows with purchase buttons, and sends purchase receipts
 * to the server for verification. onCreate parses products from a version file in app storage,
 * shows the wait screen, calls initActivity and starts GetSubscriptionInfoTask. That task's result
 * sets subsExpiryDateStr and canMakePurchase, then hands off to showInfoAndAllButtons.
 * SendPurchaseInfoAndSignature2ServerTask takes a product id, receipt data and signature, posts
 * them as JSON, then updates the title row, the stored preferences and the button states, and
 * reports to consumeFinished. Both tasks and onResume share the "com.calritec.uyaniktv.defaults"
 * preferences, and the adapter fills buttonList, which onKeyDown uses for D-pad focus.
 */
package com.calritec.uyaniktvmobillib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.calritec.uyaniktvlib.ImageLoader;
import com.calritec.uyaniktvlib.MyHttpClient;
import com.calritec.uyaniktvlib.StatefulButton;
import com.calritec.uyaniktvlib.UtilsManager;
import com.calritec.uyaniktvlib.VersionCurrentSAXParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public abstract class StoreManagerActivity extends FragmentActivity {

	/**
	 * Products parsed from the version file in onCreate; it stays null when the file is absent or
	 * fails to parse.
	 */
	protected ArrayList<VersionCurrentSAXParser.Product> productList = null;
	private Context storeContext;
	protected Activity mActivity;
	private ListView productListView;
	/**
	 * Formatted expiry date from the last server answer, or empty when not subscribed; an empty
	 * value makes the title row show the privileges text instead of a validity date.
	 */
	private String subsExpiryDateStr = "";
	/**
	 * Read and then cleared in onResume, so the title-row refresh there runs only on the first
	 * resume after the flag has been set to true.
	 */
	private boolean hasStartedActivity = false;
	/**
	 * Purchase buttons in the order of their product rows (row position minus one), filled by
	 * ProductsArrayAdapter.getView and read by onKeyDown and updatePurchaseButtonState.
	 */
	protected ArrayList<StatefulButton> buttonList = null;
	/**
	 * False when the remaining subscription time reaches the 91-day limit; the adapter and
	 * updatePurchaseButtonState use it to enable or disable purchase buttons.
	 */
	protected boolean canMakePurchase = false;
	/**
	 * Set from the package's versionName in GetSubscriptionInfoTask and reused by the purchase
	 * request, so that background step must run before a purchase is sent.
	 */
	private String appVersion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ac_store_manager);
		setTitle(getString(R.string.menu_shopping_cart));
		storeContext = this;
		mActivity = this;
		buttonList = new ArrayList<StatefulButton>();
		// read products from the version file
		File versionFile = new File(getFilesDir(),
				getString(R.string.version_file_name));
		// Without a readable version file, or when parsing throws, the error is only logged and
		// productList is left null.
		if (versionFile.isFile()) {
			BufferedInputStream bis = null;
			try {
				bis = new BufferedInputStream(
						new FileInputStream(versionFile));
				VersionCurrentSAXParser parser = new VersionCurrentSAXParser();
				productList = parser.parseVersionCurrentXML(bis).getProducts();
			} catch (Exception ex) {
				Log.e("StoreManagerActivity:onCreate", ex.toString());
			}
		}
		//
		setWaitScreen(true);

		// The subclass sets up after the wait screen is showing and before the subscription query
		// starts, so its views exist when the result arrives.
		initActivity();

		// The login URL goes to the task as params[0]; the server answer later replaces the wait
		// screen with the list.
		new GetSubscriptionInfoTask().execute(getString(R.string.login_url));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The stored expirydate is in seconds, so it is multiplied by 1000 before it goes into the
		// Calendar; for example, 86400 becomes 86,400,000 ms, and only the day part is shown.
		if (hasStartedActivity) {
			SharedPreferences settings = mActivity.getSharedPreferences(
					"com.calritec.uyaniktv.defaults", 0); // MODE_PRIVATE
			boolean deviceSubscribed = settings.getBoolean("subscriber", false);
			String subsExpiryDateJson = settings.getString("expirydate", null);
			// A local string, so the field used by the adapter when it draws the title row stays
			// unchanged here.
			String subsExpiryDateStr = "";
			//
			if (deviceSubscribed && subsExpiryDateJson != null) {
				long expiryDate = Long.parseLong(subsExpiryDateJson);
				expiryDate = expiryDate * 1000;
				DateFormat df = new SimpleDateFormat("dd-MM-yyyy",
						Locale.ENGLISH);
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(expiryDate);
				subsExpiryDateStr = df.format(cal.getTime());
				subsExpiryDateStr = "\n"
						+ String.format(
								getString(R.string.valid_subs_info_text),
								subsExpiryDateStr);
			} else {
				subsExpiryDateStr = getString(R.string.subs_privilages);
			}
			// The subscription text sits in child 0, the title row; if no row is laid out yet,
			// nothing is updated.
			View view = productListView.getChildAt(0);
			if (view != null) {
				TextView subInfoTxtView = ((TextView) view
						.findViewById(R.id.subscription_privilages_text));
				if (subInfoTxtView != null) {
					subInfoTxtView.setText(subsExpiryDateStr);
				}
			}
		}
		hasStartedActivity = false;
	}

	@Override
	public void onDestroy() {
		destroyActivity();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// get current focused button
		int index = -1;
		// Picks the last focused button in buttonList; when none has focus, the first button gets
		// focus and selection and the key still goes to the default handler.
		boolean updateSelection = false;
		int buttonCount = buttonList.size();
		if (buttonCount == 0) {
			return super.onKeyDown(keyCode, event);
		}
		StatefulButton currentBut = null;
		for (int i = 0; i < buttonCount; i++) {
			if (buttonList.get(i).isFocused()) {
				index = i;
			}
		}
		if (index >= 0) {
			currentBut = buttonList.get(index);
		}
		if (currentBut == null) { // no selection
			// select first button in the list
			index = 0;
			currentBut = buttonList.get(index);
			currentBut.setFocusable(true);
			currentBut.requestFocus();
			currentBut.setSelected(true);
			return super.onKeyDown(keyCode, event);
		}
		//
		int nextSelectionIndex = index;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			nextSelectionIndex--;
			if (nextSelectionIndex >= buttonCount) {
				nextSelectionIndex = buttonCount - 1;
			} else if (nextSelectionIndex < 0) {
				nextSelectionIndex = 0;
			}
			updateSelection = true;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			nextSelectionIndex++;
			if (nextSelectionIndex >= buttonCount) {
				nextSelectionIndex = buttonCount - 1;
			} else if (nextSelectionIndex < 0) {
				nextSelectionIndex = 0;
			}
			updateSelection = true;
			break;
		}
		//
		if (updateSelection) {
			currentBut = buttonList.get(nextSelectionIndex);
			currentBut.setFocusable(true);
			currentBut.requestFocus();
			currentBut.setSelected(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Collects the SKU of each parsed product in file order; this requires productList to have
	 * been filled in onCreate.
	 */
	protected ArrayList<String> getProductSKUList() {
		ArrayList<String> skuList = new ArrayList<String>();
		for (VersionCurrentSAXParser.Product p : productList) {
			skuList.add(p.getSKU());
		}
		return skuList;
	}

	/**
	 * Shows either the product list or the wait view, never both.
	 */
	public void setWaitScreen(boolean set) {
		findViewById(R.id.products_list).setVisibility(
				set ? View.GONE : View.VISIBLE);
		findViewById(R.id.waitScreen).setVisibility(
				set ? View.VISIBLE : View.GONE);
	}

	/**
	 * Builds a list holding only the subscription title row, without product rows, and swaps the
	 * wait screen for it.
	 */
	protected void ShowSubsInfoAndManagementButton() {
		ArrayList<ProductInfo> productInfoList = createProductListWithInfoAndSubsManagement();
		addProductList2View(productInfoList);
		setWaitScreen(false);
	}

	/**
	 * Go back from the store management screen.
	 */
	public void goBack() {
		onBackPressed();
	}

	/**
	 * The only row is the TITLE entry; its text is a validity line with the expiry date when one
	 * is known, or else the privileges text.
	 */
	protected ArrayList<ProductInfo> createProductListWithInfoAndSubsManagement() {
		ArrayList<ProductInfo> productInfoList = new ArrayList<ProductInfo>();
		// subscription info
		ProductInfo item0 = new ProductInfo();
		String subsExpInfoText;
		if (subsExpiryDateStr.length() > 0) {
			subsExpInfoText = String.format(
					getString(R.string.valid_subs_info_text), subsExpiryDateStr);
			subsExpInfoText = "\n" + subsExpInfoText;
		} else {
			subsExpInfoText = getString(R.string.subs_privilages);
		}
		item0.setTitle(subsExpInfoText);
		item0.setType(ProductType.TITLE);
		productInfoList.add(item0);
		return productInfoList;
	}

	protected void addProductList2View(
			ArrayList<ProductInfo> productInfoList) {
		// add items to listview
		SharedPreferences settings = mActivity.getSharedPreferences(
				"com.calritec.uyaniktv.defaults", 0); // MODE_PRIVATE
		settings.getBoolean("subscriber", false);
		// Keeps a reference to the list view, which onResume and the purchase task later use to
		// reach the title row.
		productListView = (ListView) findViewById(R.id.products_list);
		if (productListView != null) {
			productListView.setAlpha(0.9f);
			ProductsArrayAdapter adapter = new ProductsArrayAdapter(
					storeContext, productInfoList);
			productListView.setAdapter(adapter);
		}
	}

	/**
	 * Only buttons that carry a non-empty SKU follow canMakePurchase; buttons without one keep
	 * their state.
	 */
	private void updatePurchaseButtonState() {
		for (StatefulButton button : buttonList) {
			String sku = button.getSKU();
			if (sku != null && sku.length() > 0) {
				button.setEnabled(canMakePurchase);
			}
		}
	}

	/**
	 * Called in onCreate once the wait screen is shown and before the subscription query starts.
	 */
	protected abstract void initActivity();

	/**
	 * Called in onDestroy before the framework's own teardown.
	 */
	protected abstract void destroyActivity();

	/**
	 * Called after a successful subscription query; if it throws, the screen falls back to the
	 * subscription title row alone.
	 */
	protected abstract void showInfoAndAllButtons() throws Exception;

	/**
	 * Receives clicks from every purchase button through mPurchaseButtonClickListener.
	 */
	protected abstract void purchaseButtonClicked(View view);

	/**
	 * Read on the background thread of the purchase task as the URL the receipt is posted to.
	 */
	protected abstract String getPurchaseURL();

	/**
	 * Reports the verification result and the server's receiptData; success is true only for
	 * status 0, and purchased is also true for status -4.
	 */
	protected abstract void consumeFinished(boolean success,
			boolean purchased, String result) throws Exception;

	private class GetSubscriptionInfoTask extends
			AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Builds the JSON request from the query action, the stored device id and the app
			// version, and posts it to params[0]; any exception turns the result into null, which
			// onPostExecute treats like an empty reply.
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			String result = "";
			try {
				SharedPreferences settings = mActivity
						.getSharedPreferences(
								"com.calritec.uyaniktv.defaults", 0); // MODE_PRIVATE
				String action = getString(R.string.action_query_subs);
				String uniqueDeviceId = settings.getString("uniquedeviceid",
						"");
				// get version number
				PackageManager manager = getPackageManager();
				PackageInfo pInfo = manager.getPackageInfo(
						getPackageName(), 0);
				appVersion = pInfo.versionName;
				//
				SubsInfoRequest subsInfoReq = new SubsInfoRequest(action,
						uniqueDeviceId, appVersion);
				Gson gson = new Gson();
				String subsInfoReqStr = gson.toJson(subsInfoReq);
				//
				MyHttpClient hc = new MyHttpClient(mActivity);
				hc.init();
				String loginCommandURL = params[0];
				result = hc.requestData(loginCommandURL, subsInfoReqStr);
			} catch (Exception ex) {
				Log.e("StoreManagerActivity:GetSubscriptionInfoTask:doInBackground", ex.toString());
				result = null;
			}
			return result;
		}

		/**
		 * Writes the subscriber flag and always requests a channel list update, committing both
		 * values at once.
		 */
		void setDeviceSubscribed(boolean subscribed) {
			SharedPreferences settings = mActivity
					.getSharedPreferences("com.calritec.uyaniktv.defaults", 0); // MODE_PRIVATE
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("subscriber", subscribed);
			editor.putBoolean("channel_list_update_needed", true);
			editor.commit();
		}

		@Override
		protected void onPostExecute(String serverResponse) {
			// With no reply, the user sees a connection error; the dialog's OK button goes back,
			// since canGoBack is true.
			if (serverResponse == null || serverResponse.length() == 0) {
				Log.d("StoreManagerActivity:GetSubscriptionInfoTask:onPostExecute", "No result!");
				String usermsg = getString(R.string.error_message_uyanik_connection_failed);
				InformUserAlertDialogFragment
						.newInstance(usermsg, mActivity, true).show(
								getSupportFragmentManager(), "dialog");
				setWaitScreen(false);
				return;
			}
			try {
				Gson gson = new Gson();
				SubsInfoResponse subsInfoResp = gson.fromJson(serverResponse,
						SubsInfoResponse.class);
				long remaining = 0;
				// Subscribed only when both expired and status are 0; the expiry date is in
				// seconds, so the remaining time is computed against the current time divided by
				// 1000.
				if (subsInfoResp.expired == 0 && subsInfoResp.status == 0) {
					// subscribed
					setDeviceSubscribed(true);
					long expiryDate = Long.parseLong(subsInfoResp.expirydate);
					long currentTime = UtilsManager.currentTimeMillis() / 1000;
					remaining = expiryDate - currentTime;
					DateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm",
							Locale.ENGLISH);
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(expiryDate * 1000);
					subsExpiryDateStr = df.format(cal.getTime());
				} else {
					// not subscribed
					subsExpiryDateStr = "";
					setDeviceSubscribed(false);
				}

				// remaining time in seconds (91 days) above which no purchase is allowed
				if (remaining >= 7862400L) {
					canMakePurchase = false;
				} else {
					canMakePurchase = true;
				}
				//
				showInfoAndAllButtons();
			} catch (Exception ex) {
				Log.e("StoreManagerActivity:GetSubscriptionInfoTask:onPostExecute", ex.toString());
				// Parsing errors and exceptions from showInfoAndAllButtons both end here, showing
				// only the subscription row.
				ShowSubsInfoAndManagementButton();
			}
		}
	}

	/**
	 * json format
	 * 
	 */
	public static class SubsInfoRequest {
		String action = null;
		String uid = null;
		String version = null;

		public SubsInfoRequest(String action_, String uid_, String version_) {
			action = action_;
			uid = uid_;
			version = version_;
		}
	}

	/**
	 * Filled by Gson from the server reply; fields that are missing keep their defaults, so a
	 * missing expired or status reads as 0.
	 */
	public static class SubsInfoResponse {
		String action = null;
		int expired = 0;
		String expirydate = null;
		int status = 0;
	}

	/**
	 * params are the product id, receipt data and signature, with an optional fourth backend user
	 * id that defaults to an empty string.
	 */
	public class SendPurchaseInfoAndSignature2ServerTask extends
			AsyncTask<String, Void, String> {

		/**
		 * Gson serializes these fields under their own names, so the server receives productid and
		 * signature as named here.
		 */
		public class VerifyPurchaseInfoRequest {
			private String action = null;
			private String uid = null;
			private String productid = null;
			private String version = null;
			private String receiptData = null;
			private String signature = null;
			private String userid = "";

			public VerifyPurchaseInfoRequest(String action, String uid,
					String productId, String version, String receiptData,
					String purchaseSignature, String backendUserId) {
				this.action = action;
				this.uid = uid;
				productid = productId;
				this.version = version;
				this.receiptData = receiptData;
				signature = purchaseSignature;
				userid = backendUserId;
			}
		}

		public class VerifyPurchaseInfoResponse {
			String action = null;
			int expired = 0;
			String expirydate = null;
			String receiptData = null;
			int status = 0;
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			// Any exception, including one from the request itself, becomes a null result, which
			// onPostExecute reports as a failed verification.
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			try {
				// send purchase info and signature to server with http post
				String purchaseURL = getPurchaseURL();
				String action = getString(R.string.action_add_subs);
				SharedPreferences settings = mActivity
						.getSharedPreferences(
								"com.calritec.uyaniktv.defaults", 0); // MODE_PRIVATE
				String uniqueDeviceId = settings.getString("uniquedeviceid",
						"");
				String productId = params[0];
				String receiptData = params[1];
				String signature = params[2];
				String user_id = "";
				if (params.length > 3) {
					user_id = params[3];
				}
				VerifyPurchaseInfoRequest purchaseInfoReq = new VerifyPurchaseInfoRequest(
						action, uniqueDeviceId, productId,
						appVersion, receiptData, signature,
						user_id);
				Gson gson = new Gson();
				String purchaseInfoReqStr = gson.toJson(purchaseInfoReq);
				MyHttpClient hc = new MyHttpClient(mActivity);
				hc.init();
				result = hc.requestData(purchaseURL, purchaseInfoReqStr);
			} catch (Exception ex) {
				Log.e("StoreManagerActivity:SendPurchaseInfoAndSignature2ServerTask:doInBackground", ex.toString());
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String serverResponse) {
			// A verification failure does not offer going back; canGoBack is false, so the store
			// screen stays open.
			if (serverResponse == null || serverResponse.length() == 0) {
				Log.e("StoreManagerActivity:SendPurchaseInfoAndSignature2ServerTask:onPostExecute", "No result!");
				String usermsg = getString(R.string.error_message_verification_failed)
						+ " " + serverResponse;
				InformUserAlertDialogFragment
						.newInstance(usermsg, mActivity, false).show(
								getSupportFragmentManager(), "dialog");
				setWaitScreen(false);
				return;
			}
			try {
				Gson gson = new Gson();
				VerifyPurchaseInfoResponse purchaseInfoResponse = gson.fromJson(
						serverResponse, VerifyPurchaseInfoResponse.class);
				// A reply is accepted only when its action matches the add-subscription action;
				// anything else shows an unexpected-error dialog.
				if (purchaseInfoResponse == null
						|| !purchaseInfoResponse.action
								.equals(getString(R.string.action_add_subs))) {
					Log.e("StoreManagerActivity:SendPurchaseInfoAndSignature2ServerTask:onPostExecute", "Unexpected response action!");
					InformUserAlertDialogFragment
							.newInstance(
									getString(R.string.error_message_unexpected),
									mActivity, false).show(
									getSupportFragmentManager(), "dialog");
					setWaitScreen(false);
					return;
				}
				long remaining = 0;
				SharedPreferences settings = mActivity
						.getSharedPreferences(
								"com.calritec.uyaniktv.defaults", 0); // MODE_PRIVATE
				SharedPreferences.Editor editor = settings.edit();
				// Status 0 updates the title row, stores the expiry date and reports success; any
				// other status skips these steps and leaves remaining at 0, which allows further
				// purchases.
				if (purchaseInfoResponse.status == 0) {
					long expiryDate = Long
							.parseLong(purchaseInfoResponse.expirydate);
					long currentTime = UtilsManager.currentTimeMillis() / 1000;
					remaining = expiryDate - currentTime;
					DateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm",
							Locale.ENGLISH);
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(expiryDate * 1000);
					subsExpiryDateStr = df.format(cal.getTime());
					String subsExpInfoText;
					subsExpInfoText = String.format(
							getString(R.string.valid_subs_info_text),
							subsExpiryDateStr);
					subsExpInfoText = "\n" + subsExpInfoText;
					//
					View view = productListView.getChildAt(0);
					if (view != null) {
						TextView subInfoTxtView = ((TextView) view
								.findViewById(R.id.subscription_privilages_text));
						subInfoTxtView.setText(subsExpInfoText);
					}
					//
					consumeFinished(true, true, purchaseInfoResponse.receiptData);
					//
					editor.putString("expirydate",
							purchaseInfoResponse.expirydate);
					// check user subscribed or not
					boolean subscribed = false;
					if (purchaseInfoResponse.expired == 0) {
						subscribed = true;
					}
					// The streaming quality default is rewritten only when the subscriber state
					// changes: 1 when it becomes subscribed, 0 when it stops.
					boolean oldValidSubs = settings.getBoolean("subscriber",
							false);
					if (oldValidSubs != subscribed) {
						if (subscribed) {
							// set default streaming quality
							editor.putInt("qualityV2", 1);
						} else {
							editor.putInt("qualityV2", 0);
						}
					}
					editor.commit();
				} else {
					boolean purchased = false;
					if( purchaseInfoResponse.status == -4) {
						purchased = true;
					}
					consumeFinished(false, purchased, purchaseInfoResponse.receiptData);
				}
				// remaining time in seconds (91 days) above which no purchase is allowed
				if (remaining >= 7862400L) {
					canMakePurchase = false; 
				} else {
					canMakePurchase = true;
				}
				// update purchase button state due to canMakePurchase flag
				updatePurchaseButtonState();
				// reset expired subscription reminder count
				editor.putInt("expiredsubsremaindercount", 0);
				editor.commit();

			} catch (Exception ex) {
				Log.e("StoreManagerActivity:SendPurchaseInfoAndSignature2ServerTask:onPostExecute", ex.toString());
			}
		}
	}

	/**
	 * TITLE marks the subscription info row and SKU marks a purchasable product row; getView draws
	 * them with different layouts.
	 */
	public enum ProductType {
		TITLE, SKU,
	}

	public static class ProductInfo {
		private String title = null;
		private String desc = null;
		private String price = null;
		private String image = null;
		private String sku = null;
		private ProductType type;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		public String getPrice() {
			return price;
		}

		public void setPrice(String price) {
			this.price = price;
		}

		public String getImage() {
			return image;
		}

		public void setImage(String image) {
			this.image = image;
		}

		public String getSKU() {
			return sku;
		}

		public void setSKU(String sku) {
			this.sku = sku;
		}

		public ProductType getType() {
			return type;
		}

		public void setType(ProductType type) {
			this.type = type;
		}

	}

	/**
	 * Adapter
	 * 
	 * 
	 */
	public class ProductsArrayAdapter extends ArrayAdapter<ProductInfo> {
		private LayoutInflater mInflater;
		private ArrayList<ProductInfo> items;

		public ProductsArrayAdapter(Context context,
				ArrayList<ProductInfo> objects) {

			super(context, 0, objects);
			this.items = objects;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			ProductInfo pi = items.get(position);
			// The title row does not use pi's stored title; it rebuilds the text from
			// subsExpiryDateStr each time it is drawn, so it reflects the latest server answer.
			if (pi.getType() == ProductType.TITLE) {
				v = mInflater.inflate(R.layout.item_storemanager_text, null);
				TextView subInfoTxtView = ((TextView) v
						.findViewById(R.id.subscription_privilages_text));
				//
				String subInfoText;
				if (subsExpiryDateStr.length() > 0) {
					subInfoText = String
							.format(getString(R.string.valid_subs_info_text),
									subsExpiryDateStr);
					subInfoText = "\n" + subInfoText;
				} else {
					subInfoText = getString(R.string.subs_privilages);
				}
				subInfoTxtView.setText(subInfoText);
				subInfoTxtView.setFocusable(false);
			} else if (pi.getType() == ProductType.SKU) {
				v = mInflater.inflate(R.layout.item_storemanager_list, null);
				ImageView picImageView = (ImageView) v
						.findViewById(R.id.product_image);
				TextView descTextView = (TextView) v
						.findViewById(R.id.product_title);
				StatefulButton purchaseButton = (StatefulButton) v
						.findViewById(R.id.button_purchase);
				ImageLoader imLoader = ImageLoader
						.getInstance(storeContext);
				imLoader.displayImageWithUrl(pi.getImage(), picImageView);
				descTextView.setText(pi.getTitle());
				purchaseButton.setText(pi.getPrice());
				purchaseButton.setSKU(pi.getSKU());
				// The request code is the row position plus 2000, so the row at position 1 gets
				// 2001.
				purchaseButton.setRequestCode(position + 2000);
				purchaseButton.setOnClickListener(mPurchaseButtonClickListener);
				purchaseButton.setEnabled(canMakePurchase);
				// put to button list
				if (buttonList.size() >= position
						&& buttonList.get(position - 1) != null) {
					buttonList.remove(position - 1);
				}
				buttonList.add(position - 1, purchaseButton);

			}
			return v;
		}

		@Override
		public boolean isEnabled(int position) {
			// Every row, the title row included, reports itself as enabled to the list view.
			return true;
		}
	}

	/**
	 * DialogFragment
	 * 
	 */
	public static class InformUserAlertDialogFragment extends DialogFragment {
		/**
		 * The title is OK only when the message equals the successful-purchase text; any other
		 * message gets the error title.
		 */
		public static InformUserAlertDialogFragment newInstance(String message,
				Activity activity_, Boolean canGoBack_) {
			InformUserAlertDialogFragment frag = new InformUserAlertDialogFragment();
			Bundle args = new Bundle();
			args.putString("message", message);
			//
			int titleResId;
			if (activity_.getString(R.string.successful_purchase_message)
					.equals(message)) {
				titleResId = R.string.usermessage_dialog_ok;
			} else {
				// error message
				titleResId = R.string.usermessage_dialog_error;
			}
			args.putInt("TitleResId", titleResId);

			//
			frag.setArguments(args);
			// Not cancelable, so the user must close the dialog with its OK button.
			frag.setCancelable(false);
			// canGoBack travels in the arguments, and OK goes back in the activity the dialog is
			// shown in.
			args.putBoolean("canGoBack", canGoBack_);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String message = getArguments().getString("message");
			int titleResId = getArguments().getInt("TitleResId");
			return new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(titleResId)
					.setMessage(message)
					.setNeutralButton(R.string.usermessage_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Only dialogs created with canGoBack true leave the current
									// screen when OK is pressed.
									if (getArguments().getBoolean("canGoBack")) {
										getActivity().onBackPressed();
									}
								}
							}).create();
		}

		@Override
		public void show(FragmentManager fm, String tag) {
			// commitAllowingStateLoss lets the dialog be added even after the activity has saved
			// its state, as can happen when a task finishes late; an IllegalStateException is
			// logged and the dialog is not shown.
			try {
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(this, tag);
				ft.commitAllowingStateLoss();
			} catch (IllegalStateException e) {
				Log.d("InformUserAlertDialogFragment", "Exception", e);
			}
		}
	}

	/**
	 * OnClickListener
	 * 
	 */
	View.OnClickListener mPurchaseButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			purchaseButtonClicked(view);
		}
	};

}
