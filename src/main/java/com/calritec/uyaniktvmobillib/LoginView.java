/*
 * Drives the account screen: it shows a login form, a registration form or a logged-in operations
 * panel, checks the typed credentials, and sends login, registration or logout requests as JSON
 * built with Gson. The requests run on AsyncTasks. Each one posts through MyHttpClient to the same
 * login URL, and its onPostExecute parses the reply, updates the preferences file and switches
 * panels. That file holds the logged-in user, subscription and premium state. The preferences
 * object is static and assigned in onCreate, so every other method depends on onCreate having run.
 * During a request setBusyScreen(true) shows the overlay, and both result branches of each task
 * turn it off again.
 */
package com.calritec.uyaniktvmobillib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.calritec.uyaniktvlib.MyHttpClient;
import com.calritec.uyaniktvlib.StatefulButton;
import com.calritec.uyaniktvlib.UniqueDeviceId;
import com.calritec.uyaniktvlib.UserAlertDialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LoginView extends FragmentActivity {
	
	// Logout Action objects	
	public static class LogoutActionResponse {
		/**
		 * Gson fills this from the logout reply; only status is read, and 0 means success.
		 */
		int status;
		String action = null;
	}
	
	/**
	 * Gson uses these field names as the JSON keys, so renaming a field changes what the server
	 * receives.
	 */
	public static class LogoutActionRequest {
		String action = null;
		String uid = null;
		String userid = null;
		String version = null;
		public LogoutActionRequest( String action, String uid, String userid, String version ) {
			this.action = action;
			this.uid = uid;
			this.userid = userid;
			this.version = version;
		}
	}
	// Login Action Objects
	public static class LoginActionResponse {
		/**
		 * Gson fills this from the login or registration reply. Status 0 is success, -10 is a
		 * wrong username or password, -11 is an e-mail already in use, and anything else is a
		 * generic error. premium and expired count as true only when equal to 1.
		 */
		String action = null;
		int status;
		String userid = null;
		int premium;
		String premiumuid;
		int expired;
		String expirydate;
	}
	
	/**
	 * One request shape serves both login and registration; the action string tells them apart.
	 * accountold carries the stored user id when the screen was opened with the "isfbtwlogin"
	 * extra, and is empty otherwise.
	 */
	public static class LoginActionRequest {
		String action = null;
		String username = null;
		String password = null;
		String uid = null;
		String accountold = null;
		String version = null;
		public LoginActionRequest( String action, String username, String password, String uid, String accountold, String version ) {
			this.action = action;
			this.username = username;
			this.password = password;
			this.uid = uid;
			this.accountold = accountold;
			this.version = version;
		}
	}
	
	
	/**
	 * The three panels are shown and hidden by setLoginScreen, setRegisterScreen and
	 * setOperationsScreen.
	 */
	private ScrollView mScrollViewLogin;
	private ScrollView mScrollViewRegister;
	private ScrollView mScrollViewOperations;
	private TextView mLoginDescriptionText;
	private TextView mLoginInfoText;
	private TextView mSubscriptionInfoText;
	private EditText mUserNameEditText;
	private EditText mPasswordEditText;
	private EditText mRegisterUserNameEditText;
	private EditText mRegisterPasswordEditText;
	private EditText mRePasswordEditText;
	private StatefulButton mLogoutButton;
	private StatefulButton mLoginButton;
	private StatefulButton mRegisterButton;
	private StatefulButton mSendRegisterButton;
	private StatefulButton mForgetPasswordButton;
	
	/**
	 * Set from the "isforcedlogin" extra; while true the back key is swallowed, and a successful
	 * login clears it.
	 */
	private boolean isForcedLogin;
	private boolean isFbTwAccount;
	/**
	 * Filled from preferences when a user is already stored, or from a successful login;
	 * currentUserId is what the logout request sends.
	 */
	private String currentUserName;
	private String currentUserId;
	/**
	 * Both are computed once in onCreate and sent with every request; appVersion falls back to ""
	 * when the package lookup throws.
	 */
	private String deviceUid = null;
	private String appVersion = null;
	/**
	 * Static, so all instances share it; it is assigned in onCreate and must be set before any
	 * other method runs.
	 */
	private static SharedPreferences mSharedPreferences;
	private FragmentActivity mActivity;
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_login_view);
		setTitle( getString( R.string.menu_account ));
		mActivity = this;

		Intent intent = getIntent();
		// Both flags default to false when the launching intent omits them.
		isForcedLogin = intent.getBooleanExtra( "isforcedlogin", false );
		isFbTwAccount = intent.getBooleanExtra( "isfbtwlogin", false );
		
		// The same file name and private mode are used by SettingsActivity, so both screens read
		// and write one set of keys.
		mSharedPreferences = getSharedPreferences( "com.calritec.uyaniktv.defaults", 0 );

		UniqueDeviceId uDevId = new UniqueDeviceId( this );
		deviceUid = uDevId.getUniqueDeviceId(false);
		
		try
		{
    	   PackageInfo pInfo = this.getPackageManager().getPackageInfo( this.getPackageName(), 0 );
    	   appVersion = pInfo.versionName;
		}
		catch ( Exception e )
		{
			appVersion = "";
			Log.e( "LoginView:onCreate", e.toString() );
		}

		mScrollViewLogin = (ScrollView)findViewById( R.id.scrollViewLogin );
		mScrollViewRegister = (ScrollView)findViewById( R.id.scrollViewRegister );
		mScrollViewOperations = (ScrollView)findViewById( R.id.scrollViewOperations );
		
		mLoginDescriptionText = (TextView)findViewById( R.id.login_description );
		mLoginInfoText = (TextView)findViewById( R.id.login_info );
		mSubscriptionInfoText = (TextView)findViewById( R.id.subscription_info );
		
		mUserNameEditText = (EditText)findViewById( R.id.edtUsernameInput );
		mPasswordEditText = (EditText)findViewById( R.id.edtPasswordInput );
		mRegisterUserNameEditText = (EditText)findViewById( R.id.edtRegisterUsernameInput );
		mRegisterPasswordEditText = (EditText)findViewById( R.id.edtRegisterPasswordInput );
		mRePasswordEditText = (EditText)findViewById( R.id.edtRePasswordInput );
		
		mLogoutButton = (StatefulButton)findViewById( R.id.logoutButton );
		mLogoutButton.setOnClickListener( mLogoutButtonListener );
		mLoginButton = (StatefulButton)findViewById( R.id.loginButton );
		mLoginButton.setOnClickListener( mLoginButtonListener );
		mRegisterButton = (StatefulButton)findViewById( R.id.registrationButton );
		mRegisterButton.setOnClickListener( mRegisterButtonListener );
		mForgetPasswordButton = (StatefulButton)findViewById( R.id.forgetPasswordButton );
		mForgetPasswordButton.setOnClickListener( mForgetPasswordButtonListener );
		mSendRegisterButton = (StatefulButton)findViewById( R.id.sendRegisterButton );
		mSendRegisterButton.setOnClickListener( mSendRegisterButtonListener );

		updateLoginInfoLabel();
		
		// Starts on the login panel with the busy overlay hidden, then switches to operations only
		// if a stored user qualifies.
		setLoginScreen( true );
		setBusyScreen( false );
		String loggedInUserId = mSharedPreferences.getString( "loggedinuserid", "" );
		// A stored id counts as a logged-in account only if it is non-empty and does not start
		// with "fb" or "tw". For example "4521" opens the operations panel, while "fb4521" leaves
		// the login panel showing.
		if ( !TextUtils.isEmpty( loggedInUserId ) && !loggedInUserId.matches( "(fb|tw).*" ))
		{
			currentUserId = loggedInUserId;
			currentUserName = mSharedPreferences.getString( "loggedinusername", "" );
			mLoginInfoText.setText( getString( R.string.logout_description_str ));
			mSubscriptionInfoText.setText( getString( R.string.logout_info_str ));
			setOperationsScreen( true );
		}			
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{	
		// Back on the registration panel returns to the login panel instead of leaving. On other
		// panels it is consumed during a forced login and handled normally otherwise. isShown is
		// true only when the view and all its ancestors are visible.
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			if ( mScrollViewRegister.isShown() ) {
				setLoginScreen( true );
				return true;
			}
			if ( isForcedLogin ) {
				// A forced login cannot be dismissed with the back key
				return true;
			}
			return super.onKeyDown( keyCode, event );
		default:
			return super.onKeyDown( keyCode, event );
		}
	}

	/**
	 * Chooses the description from three forced-login cases (the extra flag, a stored subscriber,
	 * or otherwise) or a generic text when the login is not forced; it reads the intent flags set
	 * earlier in onCreate.
	 */
	void updateLoginInfoLabel()
	{
		// We update the text for login description
		if ( isForcedLogin )
		{
			if ( isFbTwAccount )
			{
				// This is a facebook / twitter account
				mLoginDescriptionText.setText( getString( R.string.fb_login_description ));
			}
		    else if ( mSharedPreferences.getBoolean( "subscriber", false ))
		    {
		    	mLoginDescriptionText.setText( getString( R.string.force_login_decription_with_subscription ));
		    }
		    else
			{
		    	mLoginDescriptionText.setText( getString( R.string.force_login_decription_with_email ));
			}
		}
		else
		{
			mLoginDescriptionText.setText( getString( R.string.login_desc_str ));
		}
	}

	void updateLogonInfo( String userName )
	{
		// The logon_screen_info resource is a format string whose placeholder receives the user
		// name.
		String logonInfo = String.format( getString( R.string.logon_screen_info ), userName );
		mLoginInfoText.setText( logonInfo );
		// An empty name is not stored, so an earlier stored name survives.
		if ( !TextUtils.isEmpty( userName ))
		{
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString( "loggedinusername", userName );		
			editor.commit();
		}
		setOperationsScreen( true );
	}

	void setValidSubscriptionInfoLabelText()
	{
		String subscriptionInfo;
		
    	// Only subscribers show an expiry date; everyone else gets the no-subscription text.
    	if ( !mSharedPreferences.getBoolean( "subscriber", false ))
    	{
    		subscriptionInfo = getString( R.string.no_valid_subscription_info );
    	}
    	else
    	{
   	    // Get expiry date from shared preferences
    		long expiryTime = Long.parseLong( mSharedPreferences.getString( "expirydate", null )) * 1000L;
    		
    		// Locale.ENGLISH keeps the dd-MM-yyyy digits ASCII regardless of the device language.
    		DateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH );
    		Calendar cal = Calendar.getInstance();
    		cal.setTimeInMillis( expiryTime );
    		String dateStr = sdf.format( cal.getTime() );
    		
    		subscriptionInfo = String.format( getString( R.string.valid_subscription_info ), dateStr );
    	}
			
		mSubscriptionInfoText.setText( subscriptionInfo );	
	}

	/**
	 * Shows the busy overlay and starts the logout task; the task's onPostExecute removes the
	 * overlay.
	 */
	View.OnClickListener mLogoutButtonListener = new View.OnClickListener() {
		public void onClick( View view )
		{
			LoginView.this.setBusyScreen( true );

			PerformLogoutActionTask task = new PerformLogoutActionTask();
			task.execute( getString( R.string.action_logout ));
		}
	};
	
	/**
	 * Besides switching panels, this refills the login username field from the stored name, so the
	 * last user appears prefilled.
	 */
	void setLoginScreen( boolean login )
	{
		mScrollViewLogin.setVisibility( login ? View.VISIBLE : View.GONE );
		mScrollViewRegister.setVisibility( login ? View.GONE : View.VISIBLE );
		mScrollViewOperations.setVisibility( login ? View.GONE : View.VISIBLE );
		
		mUserNameEditText.setText( mSharedPreferences.getString( "loggedinusername", "" ));
	}

	void setRegisterScreen( boolean register )
	{
		mScrollViewLogin.setVisibility( register ? View.GONE : View.VISIBLE );
		mScrollViewRegister.setVisibility( register ? View.VISIBLE : View.GONE );
		mScrollViewOperations.setVisibility( register ? View.GONE : View.VISIBLE );
	}

	void setOperationsScreen( boolean operations )
	{
		mScrollViewLogin.setVisibility( operations ? View.GONE : View.VISIBLE );
		mScrollViewRegister.setVisibility( operations ? View.GONE : View.VISIBLE );
		mScrollViewOperations.setVisibility( operations ? View.VISIBLE : View.GONE );
	}

	View.OnClickListener mLoginButtonListener = new View.OnClickListener() {
		public void onClick( View view )
		{
			// Both values are trimmed, so surrounding spaces neither fail validation nor reach the
			// server.
			String username = mUserNameEditText.getText().toString().trim();
			String password = mPasswordEditText.getText().toString().trim();
			String ucuid = LoginView.this.isFbTwAccount ? LoginView.this.getLoggedInUserId() : "";
			String errorMessage = null;

			// The e-mail is checked first and the password only if the e-mail passes. A password
			// is accepted at 6 to 16 characters inclusive, so "abc12" (5) is rejected and "abc123"
			// (6) is accepted.
			if ( !LoginView.this.isEmailValid( username ))
				errorMessage = LoginView.this.getString( R.string.error_message_invalid_email_address );
			else if ( password.length() < 6 || password.length() > 16 )
				errorMessage = LoginView.this.getString( R.string.error_message_improper_password );
			if ( errorMessage != null )
			{
				UserAlertDialogFragment dialog = UserAlertDialogFragment.newInstance( errorMessage, LoginView.this.mActivity, true );
				dialog.show( LoginView.this.getSupportFragmentManager(), "dialog" );
			}
			else
			{
				LoginView.this.setBusyScreen( true );

				PerformLoginActionTask task = new PerformLoginActionTask();
				// The argument order action, username, password, ucuid must match the params
				// indexes read in doInBackground.
				task.execute( getString( R.string.action_login ), username, password, ucuid );
			}
		}
	}; 
	
	View.OnClickListener mRegisterButtonListener = new View.OnClickListener() {
		public void onClick( View view )
		{
			setRegisterScreen( true );
		}
	}; 
	
	View.OnClickListener mForgetPasswordButtonListener = new View.OnClickListener() {
		public void onClick( View view )
		{
			Intent intent = new Intent( mActivity, ForgetPasswordActivity.class );
			String forgetPasswordUrlBase = getString( R.string.forget_password_url );
			
			if( !TextUtils.isEmpty( mUserNameEditText.getText() ))
				forgetPasswordUrlBase += "/" + mUserNameEditText.getText();
			else if ( !TextUtils.isEmpty( currentUserName ))
				forgetPasswordUrlBase += "/" + currentUserName;
			
			intent.putExtra( "com.calritec.uyaniktvlib.BASE_HELP_URL", forgetPasswordUrlBase );
			startActivity( intent );
		}
	}; 
	
	View.OnClickListener mSendRegisterButtonListener = new View.OnClickListener() {
		public void onClick( View view )
		{
			String username = mRegisterUserNameEditText.getText().toString().trim();
			String password = mRegisterPasswordEditText.getText().toString().trim();
			String repassword = mRePasswordEditText.getText().toString().trim();
			String ucuid = LoginView.this.isFbTwAccount ? LoginView.this.getLoggedInUserId() : "";
			String errorMessage = null;
			
			// Same checks as login, plus the confirmation must equal the password. On a mismatch
			// all password fields are cleared and focus returns to the registration password
			// field.
			if ( !LoginView.this.isEmailValid( username ))
				errorMessage = LoginView.this.getString( R.string.error_message_invalid_email_address );
			else if ( password.length() < 6 || password.length() > 16 )
				errorMessage = LoginView.this.getString( R.string.error_message_improper_password );
			else if ( !repassword.equals( password ))
			{
				errorMessage = LoginView.this.getString( R.string.error_message_password_match );
				LoginView.this.resetPasswordFields();
				LoginView.this.mRegisterPasswordEditText.requestFocus();
			}
			
			if ( errorMessage != null )
			{
				UserAlertDialogFragment dialog = UserAlertDialogFragment.newInstance( errorMessage, LoginView.this.mActivity, true );
				dialog.show( LoginView.this.getSupportFragmentManager(), "dialog" );				
			}
			else
			{
				LoginView.this.setBusyScreen( true );				
				
				PerformLoginActionTask task = new PerformLoginActionTask();
				// Registration reuses the login task and differs only in the action string, which
				// the reply echoes back so onPostExecute knows which form it came from.
				task.execute( getString( R.string.action_register ), username, password, ucuid );
			}
		}
	}; 
	
	void setBusyScreen( boolean busy )
	{
		// Only the logout button is disabled here; the overlay covers the other controls.
		mLogoutButton.setEnabled( !busy );
		findViewById( R.id.busyScreen ).setVisibility( busy ? View.VISIBLE : View.GONE );
		// Raises the overlay to the top of its parent's drawing order so it sits above the panels.
		findViewById( R.id.busyScreen ).bringToFront();
	}

	String getActiveSocialNetwork() 
	{ 
		return mSharedPreferences.getString( "activesocialnetwork", "" );		
	}
	
	/**
	 * The id is always written, and the name only when non-empty, so a missing name keeps the
	 * previous one.
	 */
	void setLoggedInUserId( String userId, String userName )
	{
		SharedPreferences.Editor editor = mSharedPreferences.edit(); 
		editor.putString( "loggedinuserid", userId );
		if ( !TextUtils.isEmpty( userName ))
			editor.putString( "loggedinusername", userName );
		editor.commit();		
	}

    String getLoggedInUserId()
    {
		return mSharedPreferences.getString( "loggedinuserid", "" );    	
    }
    
	private boolean isEmailValid( String email )
	{
		String emailRegex = "[A-Z0-9a-z\\._%+-]+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}";
		return email.matches(emailRegex);
	}
	
	/**
	 * Posts a login or registration request in the background and applies the reply on the UI
	 * thread; params are action, username, password and the old account id.
	 */
	private class PerformLoginActionTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground( String... params )
		{
			String result = null;
			
			try
			{
				String url = getString( R.string.login_url ); 
				String action =  params[0];
				String username = params[1];
				String password = params[2];
				String ucuid = params[3];
				String jsonRequest = null;
			    
				LoginActionRequest actionReq = new LoginActionRequest( action, username, password, deviceUid, ucuid, appVersion );
				
				Gson gson = new Gson();
				jsonRequest = gson.toJson( actionReq );
				
				MyHttpClient httpClient = new MyHttpClient(mActivity);
				httpClient.init();
				result = httpClient.requestData( url, jsonRequest );
			}
			catch ( Exception e )
			{
				Log.e( "LoginView:PerformLoginActionTask:doInBackground", e.toString() );		
			}
			
			return result;
		}

		protected void onPostExecute( String result )
		{
			// A null or empty body means the request failed or returned nothing.
			if ( TextUtils.isEmpty( result ))
			{
				LoginView.this.setBusyScreen( false );
				String errorMessage = getString( R.string.error_message_uyanik_connection_failed );
				Log.e( "LoginView:PerformLoginActionTask:onPostExecute", "No result!" );
				UserAlertDialogFragment dialog = UserAlertDialogFragment.newInstance( errorMessage, mActivity, true );
				dialog.show( getSupportFragmentManager(), "dialog" );				
			}
			else
			{
				LoginView.this.setBusyScreen( false );
				
				try
				{
					Gson gson = new Gson();
					String errorMessage = null;					
								
					LoginActionResponse actionResponse = gson.fromJson( result, LoginActionResponse.class );
					if ( actionResponse.status == 0 )
					{
						// The echoed action decides which form holds the name that was used.
						if ( getString( R.string.action_register ).equals( actionResponse.action ))
							currentUserName = mRegisterUserNameEditText.getText().toString().trim();
						else
							currentUserName = mUserNameEditText.getText().toString().trim();
						
						currentUserId = actionResponse.userid;
						setLoggedInUserId( currentUserId, currentUserName );
							
						boolean isPremium = ( 1 == actionResponse.premium ) ? true : false;
						
						// The premium flag and its uid are written together; a non-premium reply
						// stores an empty uid so a stale one is not kept.
						SharedPreferences.Editor editor = mSharedPreferences.edit(); 	
						editor.putBoolean( "ispremium", isPremium );
						if ( isPremium )
						{
							editor.putString( "premiumuid", actionResponse.premiumuid );
						}
						else
							editor.putString( "premiumuid", "" );
						editor.commit();
						
							// Update login info
						updateLogonInfo( currentUserName );							

						// expired == 1 marks the device unsubscribed. The expiry date is stored
						// either way, and a channel list refresh is requested in both cases.
						boolean isExpired = ( 1 == actionResponse.expired ) ? true : false;
						if ( !isExpired )
						{
							setDeviceSubscribed( true, actionResponse.expirydate, true );
						}
						else
						{
							setDeviceSubscribed( false, actionResponse.expirydate, true );
						}
	
						// Now set Subscription info
						setValidSubscriptionInfoLabelText();
												
						// The forced flag is cleared before leaving through onBackPressed, so the
						// back key is no longer swallowed afterwards.
						isForcedLogin = false;
						onBackPressed();
					}
					else if ( actionResponse.status == -10 )
					{
						// A wrong password clears every password field and focuses the password
						// field of whichever form sent the request.
						errorMessage = getString( R.string.error_message_wrong_username_password );
						resetPasswordFields();
						if ( getString( R.string.action_register ).equals( actionResponse.action ))
							mRegisterPasswordEditText.requestFocus();
						else 
							mPasswordEditText.requestFocus();
					}
					else if ( actionResponse.status == -11 )
					{
						errorMessage = getString( R.string.error_message_used_email );
						if ( getString( R.string.action_register ).equals( actionResponse.action ))
							mRegisterUserNameEditText.requestFocus();
						else 
							mUserNameEditText.requestFocus();
					}
					else
					{
						errorMessage = getString( R.string.error_message_login_error );
					}
					
					// The keyboard is hidden before any dialog so it does not cover the message.
					View currentFocus = mActivity.getCurrentFocus();
					if (currentFocus != null)
					{
						InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE );
						imm.hideSoftInputFromWindow( currentFocus.getWindowToken(), 0 );
					}
												
					if ( errorMessage != null ) 
					{
						UserAlertDialogFragment dialog = UserAlertDialogFragment.newInstance( errorMessage, mActivity, true );
						dialog.show( getSupportFragmentManager(), "dialog" );
					}
				}	
				catch ( Exception e )
				{
					Log.e( "LoginView:PerformLoginActionTask:onPostExecute", e.toString() );
					UserAlertDialogFragment dialog = UserAlertDialogFragment.newInstance( getString( R.string.error_message_login_error ), mActivity, true );
					dialog.show( getSupportFragmentManager(), "dialog" );
				}
				
			}	
		}
	}	
	
	/**
	 * qualityV2 is rewritten only when the subscriber state changes: 1 on becoming a subscriber, 0
	 * on losing it. For example, stored false and new true writes 1, while true to true leaves the
	 * existing value alone.
	 */
	void setDeviceSubscribed( boolean bIsSubscribed, String expirydate, boolean needChannelRefresh )
	{
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		
		if ( mSharedPreferences.getBoolean( "subscriber", false ) != bIsSubscribed )
		{
			editor.putInt( "qualityV2", bIsSubscribed ? 1 : 0 );
		}

		editor.putBoolean( "subscriber", bIsSubscribed );	
		editor.putString( "expirydate", expirydate );
		editor.putBoolean( "channel_list_update_needed", needChannelRefresh );
		editor.commit();
	}
	
	/**
	 * Sends a logout request with currentUserId, deviceUid and appVersion, and on success resets
	 * the stored account state.
	 */
	private class PerformLogoutActionTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground( String... params )
		{
			String result = null;
			
			try
			{
				String url = getString( R.string.login_url ); 
				String action =  params[0];
				String jsonRequest = null;
			    
				LogoutActionRequest actionReq = new LogoutActionRequest( action, deviceUid, currentUserId, appVersion );

				Gson gson = new Gson();
				jsonRequest = gson.toJson( actionReq );
				
				MyHttpClient httpClient = new MyHttpClient(mActivity);
				httpClient.init();
				result = httpClient.requestData( url, jsonRequest );
			}
			catch ( Exception e )
			{
				Log.e( "LoginView:PerformLogoutActionTask:doInBackground", e.toString() );		
			}
			
			return result;
		}

		protected void onPostExecute( String result )
		{
			if ( TextUtils.isEmpty( result ))
			{
				LoginView.this.setBusyScreen( false );
				String errorMessage = getString( R.string.error_message_uyanik_connection_failed );
				Log.e( "LoginView:PerformLogoutActionTask:onPostExecute", "No result!" );
				UserAlertDialogFragment dialog = UserAlertDialogFragment.newInstance( errorMessage, mActivity, true  );
				dialog.show( getSupportFragmentManager(), "dialog" );				
			}
			else
			{
				LoginView.this.setBusyScreen( false );
				
				try
				{
					Gson gson = new Gson();
					String errorMessage = null;					
								
					LogoutActionResponse actionResponse = gson.fromJson( result, LogoutActionResponse.class );
					if ( actionResponse.status == 0 )
					{
						// Switching to the login panel here refills the username field, because
						// the stored name is not removed.
						LoginView.this.setLoginScreen( true );
						LoginView.this.resetPasswordFields();
						LoginView.this.currentUserId = "";
						
						// Reset player subscription
						SharedPreferences.Editor editor = mSharedPreferences.edit();
						editor.putBoolean( "subscriber", false );
						editor.putString( "expirydate", "0" );
						editor.putString( "loggedinuserid", LoginView.this.currentUserId );
						editor.putBoolean( "ispremium", false );
						editor.putString( "premiumuid", "" );
						editor.putBoolean( "channel_list_update_needed", true );
						editor.putInt( "qualityV2", 0 );
						editor.commit();
					}
					else
					{
						errorMessage = getString( R.string.error_message_login_error );	
					}
																			
					if ( errorMessage != null ) 
					{
						UserAlertDialogFragment dialog = UserAlertDialogFragment.newInstance( errorMessage, mActivity, true  );
						dialog.show( getSupportFragmentManager(), "dialog" );
					}
				}	
				catch ( Exception e )
				{
					Log.e( "LoginView:PerformLoginActionTask:onPostExecute", e.toString() );
					UserAlertDialogFragment dialog = UserAlertDialogFragment.newInstance( getString( R.string.error_message_login_error ), mActivity, true );
					dialog.show( getSupportFragmentManager(), "dialog" );
				}
				
			}	
		}
	}
	
	/**
	 * Clears the password fields of both forms, so neither keeps a rejected or abandoned password.
	 */
	void resetPasswordFields()
	{
		mPasswordEditText.setText( "" );
		mRegisterPasswordEditText.setText( "" );
		mRePasswordEditText.setText( "" );	
	}
}
