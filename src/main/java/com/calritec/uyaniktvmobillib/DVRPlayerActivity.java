/*
 * Plays a TV channel full screen through MediaPlayer on a SurfaceView and also acts as the player
 * control for the on-screen controller; subclasses only supply showSubscriptionAlert. onCreate
 * reads the channel extras and preferences, creates an HLSProxyServer and starts a background
 * thread that asks the primary and then the backup server for a play URL. When the response's
 * external field is 0, the proxy is given the playlist and the player is pointed at the proxy URL;
 * otherwise the returned URL is played directly. Playback needs a surface, so
 * playChannelFromServer and surfaceCreated hand off through surfaceCreated and
 * playWhenSurfaceCreated under the activity's lock. Player and proxy errors end in onProxyError,
 * which shows at most one failure dialog per start, while an idle handler, a call-state listener
 * and picture-in-picture broadcasts can pause or stop playback.
 */
package com.calritec.uyaniktvmobillib;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Rational;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.calritec.uyaniktvlib.HLSProxyServer;
import com.calritec.uyaniktvlib.MyHttpClient;
import com.calritec.uyaniktvlib.UserAlertDialogFragment;
import com.calritec.uyaniktvlib.UtilsManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Registered as every listener on each MediaPlayer that playVideo creates, and as the controller's
 * player through setMediaPlayer in surfaceCreated.
 */
public abstract class DVRPlayerActivity extends FragmentActivity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener,
MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
SurfaceHolder.Callback, BaseControllerView.MediaPlayerControl, HLSProxyServer.ProxyListener {
 
	private static final String TAG = "DVRPlayerActivity";

	private Bundle extras;
	/**
	 * Replaced by each playVideo call on a background thread and set to null by releasePlayer, so
	 * every user checks it for null first.
	 */
	private MediaPlayer mMediaPlayer;
	private SurfaceView mPreview;
	private SurfaceHolder holder;
	private BaseControllerView mMediaController;
	
    private String tvguideName;
    private String name = null;
    /**
     * Either HLSProxyServer.DEFAULT_PROXY_URL or a direct URL from the server response; playVideo
     * reads it, so seeks and resumes reopen the same URL.
     */
    private String playURL;
    
    /**
     * Forced to 0 in onCreate for non-subscribers; sent to the server as the quality parameter and
     * passed to the proxy on initServer.
     */
    private int currentQuality;
    
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * This flag and the next are set by onVideoSizeChanged and onPrepared in whichever order they
     * arrive; layout and controller enabling wait for both, and doCleanUp clears both.
     */
    private boolean mIsVideoSizeKnown = false;
    private boolean mIsVideoReadyToBePlayed = false;
    private boolean exitRequested;
    
    Handler ctrlHandler = new Handler();
    /**
     * Set by seekTo and doPlayChannel and cleared only when the next nonzero video size arrives;
     * while set, canSeekBackward and canSeekForward return false.
     */
    private boolean seekingInProgress = false;
    private boolean fullscreen = false;
    private boolean isSubscriber = false;
    /**
     * This flag and surfaceCreated are read and written together under the activity's lock so a
     * deferred start is neither lost nor run twice.
     */
    private boolean playWhenSurfaceCreated = false;
	private boolean surfaceCreated = false;
	/**
	 * Cleared by each playVideo call and set by onProxyError, so one start shows at most one
	 * failure dialog.
	 */
	private boolean errorMessageShown = false;
	/**
	 * Set by onPause outside picture-in-picture; surfaceCreated then restarts the video, and
	 * onError releases the player silently instead of showing a dialog.
	 */
	private boolean activityPaused = false;
	/**
	 * Given to the proxy once through initServer and then zeroed; setStartTime keeps only values
	 * below -90.
	 */
	private int startTime = 0;
   
	private PhoneStateListener phoneStateListener;
	
    private static final int IDLE_MSG_NOTICE = 1;
    private static final int IDLE_MSG_TIMEOUT = 2;
    private static final int IDLE_TIME_NOTICE = 7200000;	//2hours
    /**
     * The timeout is scheduled when the notice fires, so playback stops five minutes after the
     * notice, two hours and five minutes after the last touch.
     */
    private static final int IDLE_TIME_TIMEOUT = 300000;	//5min
    private MessageHandler mHandler = new MessageHandler(this);
    
	/**
	 * Set when the idle timeout stops the player, so onError ignores the errors that follow.
	 */
	private boolean playerStoppedByIdleTimer = false;
	private HLSProxyServer proxyServer;
	private boolean isUyanikStream = false;
	/**
	 * Taken from the response's dvr field; getDuration and both seek checks depend on it.
	 */
	private boolean isDVR = false;
	
	private boolean inPIPMode = false;
	private BroadcastReceiver mReceiver;
	private static final String ACTION_MEDIA_CONTROL = "media_control";
	private static final String EXTRA_CONTROL_TYPE = "control_type";
	/**
	 * Play and pause use different request codes so each PendingIntent keeps its own control-type
	 * extra.
	 */
	private static final int REQUEST_PLAY = 1;
	private static final int REQUEST_PAUSE = 2;
	private static final int CONTROL_TYPE_PLAY = 1;
	private static final int CONTROL_TYPE_PAUSE = 2;
	
	/**
	 * Written on the background thread and read later by runnables posted to the UI thread, so it
	 * holds whatever message was set last.
	 */
	private String serverMessage = "";
	
	/**
	 * Created only on Android O and later; updatePictureInPictureActions uses it only behind the
	 * same version check.
	 */
	private PictureInPictureParams.Builder mPictureInPictureParamsBuilder = null;
	
	protected abstract void showSubscriptionAlert(String msg);
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Picture-in-picture parameters exist only from Android O.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) 
        {
        	mPictureInPictureParamsBuilder = new PictureInPictureParams.Builder();
        }
        Intent intent = getIntent();
        
        extras = intent.getExtras();
    	playURL = extras.getString("com.calritec.uyaniktv.CHANNEL_URL");
    	name = extras.getString("com.calritec.uyaniktv.CHANNEL_NAME");
    	tvguideName = extras.getString("com.calritec.uyaniktv.CHANNEL_TVGUIDE_NAME");
    	startTime = (int)extras.getLong("com.calritec.uyaniktv.CHANNEL_START_TIME", 0);
    	
    	//check if it is a subscriber
    	SharedPreferences settings = getSharedPreferences("com.calritec.uyaniktv.defaults", 0);
    	isSubscriber = settings.getBoolean("subscriber", false);
    	currentQuality = settings.getInt("qualityV2", 0);
    	
    	// A non-subscriber with a stored nonzero quality is reset to 0 both in memory and in
    	// preferences.
    	if(isSubscriber == false && currentQuality != 0)
    	{
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putInt("qualityV2", 0);
    		editor.commit();
    		
    		currentQuality = 0;
    	}

    	try
    	{
            ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            // A metered connection gets a 1000 kbps minimum speed for the proxy and any other gets
            // 2000.
            boolean isMobile = cm.isActiveNetworkMetered();
            
            int minSpeedLimitKbps;
            if (isMobile)
            	minSpeedLimitKbps = 1000;
            else
            	minSpeedLimitKbps = 2000;
            
            String sharedFile = "com.calritec.uyaniktv.defaults";
            proxyServer = new HLSProxyServer(this, minSpeedLimitKbps, 40, sharedFile);
    	}
        catch(IOException ex)
        {
        	Log.e(TAG, "error: " + ex.getMessage(), ex);
    	}
        
    	// Full screen is on unless the preference was turned off by toggleFullScreen.
    	fullscreen = settings.getBoolean("fullscreen", true);
    	
      //Run on a separate thread
      Thread videoThread = new Thread(new Runnable() {
        	@Override
			public void run()
			{
	        	playChannelFromServer(name, true);
			}
		});
        videoThread.setPriority(Thread.MAX_PRIORITY);
        videoThread.start();

        // On Android P and later the video may extend into the display cutout area.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        
        // requestWindowFeature has to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setSystemFullscreenFlags();
        setContentView(R.layout.mediaplayer);

        mPreview = (SurfaceView) findViewById(R.id.player_surface);
        holder = mPreview.getHolder();
        holder.addCallback(this);
   
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
       
        // The controller is created here because surfaceCreated attaches it to this activity and
        // to the window.
        mMediaController = new VideoControllerView(this);
        mMediaController.setChannelName(tvguideName);
        
        // A ringing call pauses a playing player, and the idle state resumes any prepared player
        // that is not playing.
        phoneStateListener = new PhoneStateListener() 
        {
        	@Override
	        public void onCallStateChanged(int state, String incomingNumber) 
	        {
        		if(state == TelephonyManager.CALL_STATE_RINGING) 
	        	{
        			if(mMediaPlayer != null && mMediaPlayer.isPlaying())
    	        		mMediaPlayer.pause();
	        	}
	        	else if(state == TelephonyManager.CALL_STATE_IDLE)
	        	{
	        		 if(mMediaPlayer != null && mMediaPlayer.isPlaying() == false && mIsVideoReadyToBePlayed) 
	     	        	 mMediaPlayer.start();
	        	}
	     
	        	super.onCallStateChanged(state, incomingNumber);
	        }
        };
        
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(manager != null)
        {
        	manager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        
		// Starts the two-hour idle countdown; each touch restarts it.
		mHandler.resetMessages();
    }
    
    @Override  
    public void onUserLeaveHint()
    {
    	// Picture-in-picture is entered only on Android O and later and only once a video size is
    	// known, with the video's own ratio, for example 1280x720 gives 16:9.
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ) 
	 	{
    		Log.d(TAG, "onUserLeaveHint mVideoWidth: "+ mVideoWidth + " mVideoHeight: " + mVideoHeight);
    		if(mVideoWidth > 0 && mVideoHeight > 0) {
	    		Rational aspectRatio = new Rational(mVideoWidth, mVideoHeight);
	    		PictureInPictureParams params = new PictureInPictureParams.Builder().setAspectRatio(aspectRatio).build();
	    	    enterPictureInPictureMode(params);
    		}
	 	}
    }
    
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig)
    {
    	super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
    	inPIPMode = isInPictureInPictureMode;
	    // Entering shrinks the preview to wrap its content, hides the controller, registers the
	    // play/pause receiver and offers Pause; leaving unregisters it and restores the normal
	    // layout.
	    if(isInPictureInPictureMode) 
	    {
	        // Starts receiving events from action items in PiP mode.
	    	mMediaController.hide();
	    	mPreview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    	View viewContainer = (View) mPreview.getParent();
	    	viewContainer.setBackgroundColor(Color.BLACK);
	    	
			mReceiver = new BroadcastReceiver() 
			{
			    @Override
			    public void onReceive(Context context, Intent intent)
			    {
			    	if (intent == null 
						   || !ACTION_MEDIA_CONTROL.equals(intent.getAction())) {
						 return;
				  	}
	
				  	// This is where we are called back from Picture-in-Picture action
				  	// items.
				  	final int controlType = intent.getIntExtra(EXTRA_CONTROL_TYPE, 0);
				  	// Each press performs the action and swaps the single button to its opposite,
				  	// so the window always offers exactly one of Play or Pause; other control
				  	// types are ignored.
				  	switch (controlType)
					{
						case CONTROL_TYPE_PLAY:
							start();
							updatePictureInPictureActions(R.drawable.ic_media_pause, "Pause", CONTROL_TYPE_PAUSE, REQUEST_PAUSE);
							break;
						case CONTROL_TYPE_PAUSE:
							pause();
							updatePictureInPictureActions(R.drawable.ic_media_play, "Play", CONTROL_TYPE_PLAY, REQUEST_PLAY);
							break;
					}
			    }
			};
			registerReceiver(mReceiver, new IntentFilter(ACTION_MEDIA_CONTROL));
			updatePictureInPictureActions(R.drawable.ic_media_pause, "Pause", CONTROL_TYPE_PAUSE, REQUEST_PAUSE);
		}
		else
		{
		    // We are out of PiP mode. We can stop receiving events from it.
		  try
		  {
			   // Failures, such as no receiver being registered, are only logged.
			   unregisterReceiver(mReceiver);
		  }
		  catch(Exception ex)
		  {
			  Log.e(TAG, "onPictureInPictureModeChanged - unregisterReceiver Exception ", ex);
		  }
		  mReceiver = null;
		  layoutVideoDisplay();
		}
    }
	
	/**
	 * Replaces all picture-in-picture actions with the one described by the arguments; below
	 * Android O nothing happens.
	 */
	void updatePictureInPictureActions(int iconId, String title, int controlType, int requestCode) {
	  final ArrayList<RemoteAction> actions = new ArrayList<RemoteAction>();
	 
	  if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ) 
	  {
		  // This is the PendingIntent that is invoked when a user clicks on the action item.
		  // You need to use distinct request codes for play and pause, or the PendingIntent won't
		  // be properly updated.
		  final PendingIntent intent = PendingIntent.getBroadcast(this, requestCode,
			  new Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, controlType), 0);
		
		  Icon icon = Icon.createWithResource(this, iconId);
		  actions.add(new RemoteAction(icon, title, title, intent));
		  mPictureInPictureParamsBuilder.setActions(actions);
		  setPictureInPictureParams(mPictureInPictureParamsBuilder.build());
	  }
	}
    
    /**
     * Exceptions from creating or showing the dialog are logged instead of thrown.
     */
    private void showFailedConnectionAlertDialog(String errMsg)
    {
    	try
    	{
			UserAlertDialogFragment.newInstance(errMsg, this, true).show(getSupportFragmentManager(), "dialog");
    	}
    	catch (Exception e)
  		{
  			Log.e(TAG, "showFailedConnectionAlertDialog Exception", e);
  		}
    }
    
    private void showIdleTimerNoticeDialog()
    {
    	// Posted to the UI thread because fragment dialogs must be shown there.
    	runOnUiThread(new Runnable() {
			public void run()
			{
				try
				{
					String message = getString(R.string.error_message_idle_notice);
			    	UserAlertDialogFragment.newInstance(message, DVRPlayerActivity.this, false).show(getSupportFragmentManager(), "dialog");
				}
		    	catch (Exception e)
		  		{
		  			Log.e(TAG, "showIdleTimerNoticeDialog Exception", e);
		  		}
			}
    	});
    }
    
    private void showIdleTimerTimeoutDialog()
    {
    	runOnUiThread(new Runnable() {
			public void run()
			{
				try
				{
					String message = getString(R.string.error_message_idle_timeout);
			    	// Unlike the notice, the timeout uses newReturningInstance.
			    	UserAlertDialogFragment.newReturningInstance(message, DVRPlayerActivity.this, false).show(getSupportFragmentManager(), "dialog");
				}
		    	catch (Exception e)
		  		{
		  			Log.e(TAG, "showIdleTimerTimeoutDialog Exception", e);
		  		}
			}
    	});
    }
    
    /**
     * Releases any existing player first, even when no surface exists yet, and then builds a new
     * one on a background thread; prepareAsync leads to onPrepared, which starts playback.
     */
    private void playVideo() 
    {
    	doCleanUp();
    	errorMessageShown = false;
        
        if(surfaceCreated == false)
        	return;
        
        //Run on a separate thread
        Thread videoThread = new Thread(new Runnable() {
        	@Override
			public void run()
			{
				MediaPlayer player = null;
		        try 
		        {
		        		
		        	// Assigned to the field before setDataSource so other code can release it
		        	// while it prepares; the local copy lets the catch tell whether it was
		        	// replaced.
		        	mMediaPlayer = new MediaPlayer();
		        	player = mMediaPlayer;
		        	
		            mMediaPlayer.setDataSource(playURL);
		            mMediaPlayer.setDisplay(holder);
	  
		            mMediaPlayer.setOnPreparedListener(DVRPlayerActivity.this);
		            mMediaPlayer.setOnVideoSizeChangedListener(DVRPlayerActivity.this);
		            mMediaPlayer.setOnInfoListener(DVRPlayerActivity.this);
		            mMediaPlayer.setOnErrorListener(DVRPlayerActivity.this);
		            mMediaPlayer.setOnCompletionListener(DVRPlayerActivity.this);
		            
					AudioAttributes audioAttributes = new AudioAttributes.Builder()
						    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
						    .build();
					
					mMediaPlayer.setAudioAttributes(audioAttributes);
		            
		            mMediaPlayer.prepareAsync();
		            
		        }
		        catch(Exception ex) 
		        {
		        	Log.e(TAG, "error: " + ex.getMessage(), ex);
		        	
		        	Log.d(TAG, "exit request: " + exitRequested);
		        	// Only a failure of the current player is shown; a clean-up or a newer start
		        	// may have replaced it meanwhile.
		        	if(player != null && player == mMediaPlayer)
		        		onProxyError(-1);
		        }
			}
        });
        videoThread.start();
    }
    
    @Override
    public void onBufferingUpdate(MediaPlayer arg0, int percent) 
    {
    	Log.d(TAG, "***onBufferingUpdate percent***:" + percent);
    }
 
    /**
     * The player is released without a restart; a new start needs playVideo again.
     */
    @Override
    public void onCompletion(MediaPlayer arg0) 
    {
    	Log.d(TAG,"onCompletion called");
    	releasePlayer();
    }
 
    @Override
    public void onSeekComplete(MediaPlayer mp) 
    {
    	Log.d(TAG,"onSeekComplete called");
    }
    
    /**
     * Returns true, so MediaPlayer does not also call onCompletion. Because && binds tighter than
     * ||, an error is ignored when a current player exists but is a different one, or after an
     * idle stop; with no current player it is reported.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) 
    {
    	Log.w(TAG,"onError what: " + what + " extra: " + extra);
    	if(activityPaused)
    	{
    		doCleanUp();
    	}
    	else if(mp != mMediaPlayer && mMediaPlayer != null || this.playerStoppedByIdleTimer == true)
    	{
    		Log.d(TAG,"onError Error is not for existing player");
    	}
    	else
    	{
    		onProxyError(-1);
    	}
        return true;
    }
 
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) 
    {
    	Log.i(TAG,"onVideoSizeChanged called");
        // A zero dimension is ignored and the size is not marked known, so layout keeps waiting.
        if (width == 0 || height == 0) 
        {
        	Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
            return;
        }
        Log.i(TAG, "Video width(" + width + ")  height(" + height + ")");
        
        mIsVideoSizeKnown = true;
        mVideoWidth = width;
        mVideoHeight = height;
        
        // Whichever of this and onPrepared comes second lays out the view and enables the
        // controller; enabling is posted to ctrlHandler.
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) 
        {
        	layoutVideoDisplay();
        	mMediaController.initializationDone();
            
    		mMediaController.showActivityCircle(false);
            
    		ctrlHandler.post(new Runnable() {
		 		 public void run() 
		 		 {
		 			 mMediaController.setEnabled(true);
		 		 }
	        });
        }
        
        // The first valid size after a seek or channel start ends the seeking state and shows the
        // controller.
        if(seekingInProgress)
        {
        	mMediaController.show();
        	seekingInProgress = false;
        }
    }
 
    @Override
    public void onPrepared(MediaPlayer mediaplayer) 
    {
    	Log.d(TAG,"onPrepared called");
    	mIsVideoReadyToBePlayed = true;
    	try {
    		// Playback starts as soon as the player is prepared, before the size is known; only
    		// layout waits for the size.
    		mMediaPlayer.start();
    	}
    	catch(Exception ex)
    	{
    		Log.e(TAG, "error: " + ex.getMessage(), ex);
    	}
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) 
        {
        	layoutVideoDisplay();
        	mMediaController.initializationDone();
        	
       		mMediaController.showActivityCircle(false);
            
    		ctrlHandler.post(new Runnable() {
		 		 public void run() 
		 		 {
		 			 mMediaController.setEnabled(true);
		 		 }
	        });
        }
    }
    
	
    @Override
   	public boolean onInfo(MediaPlayer mp, int what, int extra) 
   	{
    	// Events from a replaced player are ignored; buffering start and end switch the
    	// controller's spinner on and off.
    	if(mp != mMediaPlayer)
    		return false;
    	
   		if(what  == MediaPlayer.MEDIA_INFO_BUFFERING_START) 
   		{
   			mMediaController.showActivityCircle(true);
   		}
   		else if(what  == MediaPlayer.MEDIA_INFO_BUFFERING_END) 
   		{
   			mMediaController.showActivityCircle(false);
   		}
   		return false;
   		
   	}
    
    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) 
    {
    	Log.d(TAG,"surfaceChanged called");
    }
 
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) 
    {
    	Log.d(TAG,"surfaceDestroyed called");
    	// Only the flag changes; the player is not released here.
    	surfaceCreated = false;
    }
  
    @Override
    public void surfaceCreated(SurfaceHolder holder) 
    {
    	Log.d(TAG,"surfaceCreated called");
    	
    	mMediaController.setMediaPlayer(this);
		// The controller is re-attached each time a surface is created, for example after
		// returning from the background.
		mMediaController.setAnchorView((ViewGroup)getWindow().getDecorView());
		mMediaController.initializeAndShowView();
		
        synchronized (this)
        {
        	surfaceCreated = true;
        	// A start deferred by playChannelFromServer comes before a resume; otherwise a return
        	// from pause replays the current playURL with a new player.
        	if(playWhenSurfaceCreated)
        	{
        		doPlayChannel(true);
        		playWhenSurfaceCreated = false;
        	}
        	else if(activityPaused)
        	{
        		playVideo();
        		activityPaused = false;
        	}
        }
    }
    
    @Override
    protected void onResume()
    {
    	setSystemFullscreenFlags();
    	super.onResume();
    }
    
	@Override   
    public void onWindowFocusChanged(boolean hasFocus) 
    {
        if(hasFocus)
        	setSystemFullscreenFlags();
    }
	
    private void setSystemFullscreenFlags()
    {
		// Hides the status and navigation bars in sticky immersive mode; it is reapplied on resume
		// and whenever focus returns.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	 }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// While in picture-in-picture on Android O and later, pausing does not set activityPaused,
    	// so playback continues in the small window.
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
    		if(!isInPictureInPictureMode())
    			activityPaused = true;
    	}
    	else
			activityPaused = true;
    }
    
    @Override
    protected void onStop() {
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) 
        {
	        // Stopping while in picture-in-picture releases the player and the proxy; outside
	        // picture-in-picture nothing is released here.
	        if(this.inPIPMode)
	        {
	        	doCleanUp();
	        	if(proxyServer != null) {
	        		proxyServer.stop();
	        		proxyServer = null;
	        	}
	        }
        }
        super.onStop();
	}
 
	@Override
	protected void onDestroy() 
	{
		// Cancels the idle messages first so the handler cannot act after the activity is gone.
		mHandler.removeMessages(IDLE_MSG_NOTICE);
		mHandler.removeMessages(IDLE_MSG_TIMEOUT);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(manager != null)
        {
        	manager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        doCleanUp();
		if(proxyServer != null) {
    		proxyServer.stop();
    		proxyServer = null;
    	}
		// Closing the picture-in-picture window destroys the activity still in that mode.
		if(mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		super.onDestroy();
	}
	
	/*
     * release the media player in any state
     */
	private void releasePlayer() 
    {
        // Nulling the field makes the null checks in the control methods return early.
        if (mMediaPlayer != null) 
        {
        	mMediaPlayer.release();
        	mMediaPlayer = null;
        }
    }
	
	private void doCleanUp() 
	{
        // Clearing the readiness flags makes layout and controller enabling wait for a fresh
        // onPrepared and video size.
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
        exitRequested = false;
        releasePlayer();
    }
	
	private void layoutVideoDisplay()
	{		
		Log.i(TAG,"layoutVideoDisplay");
		Point screenSize = new Point();
		
		// Uses the display's real size, including system bar areas, since the bars are hidden.
		getWindowManager().getDefaultDisplay().getRealSize(screenSize);
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mPreview.getLayoutParams();
		
		// Full screen stretches the video to the whole display regardless of its aspect ratio.
		if(fullscreen)
		{
			params.width = screenSize.x;
			params.height = screenSize.y;
			params.topMargin = 0;
			params.bottomMargin = 0;
			params.leftMargin = 0;
			params.rightMargin = 0;
		}
		else
		{
			float screenWidth = screenSize.x;
			float screenHeight = screenSize.y;
			
			// Letterbox mode fits the video inside the screen and centres it with equal margins;
			// it needs nonzero video dimensions from onVideoSizeChanged.
			float screenProportion = screenWidth / screenHeight;	
			float videoProportion = (float)mVideoWidth / (float)mVideoHeight;
			// For a 2400x1080 screen (2.22) and 1280x720 video (1.78), the screen is wider, so
			// height is 1080, width 1280/720*1080 = 1920, and left and right margins are
			// (2400-1920)/2 = 240.
			if(screenProportion > videoProportion)
			{
				params.height = screenSize.y;
				params.width = (int)((float)mVideoWidth / (float)mVideoHeight * screenSize.y);
				params.leftMargin = (screenSize.x - params.width)/2;
				params.rightMargin = (screenSize.x - params.width)/2;
				params.topMargin = 0;
				params.bottomMargin = 0;
			}
			else
			{
				// For a 1080x2400 screen and 1280x720 video, width is 1080, height 720/1280*1080 =
				// 607, and top and bottom margins are (2400-607)/2 = 896.
				params.width = screenSize.x;
				params.height = (int)((float)mVideoHeight / (float)mVideoWidth * screenSize.x);
				params.topMargin = (screenSize.y - params.height) / 2;
				params.bottomMargin = (screenSize.y - params.height) / 2;
				params.leftMargin = 0;
				params.rightMargin = 0;
			}
		}
		mPreview.setLayoutParams(params);
		View viewContainer = (View) mPreview.getParent();
    	viewContainer.setBackgroundColor(Color.BLACK);
	}
	
    /**
     * Type 0 is a connection failure, 1 the Lite time limit, and anything else a generic text;
     * pressing OK finishes the activity.
     */
    protected void showAlert(int type)
    {
    	String errMsg;
    	
    	switch(type)
    	{
    		case 0:
    			errMsg = "Connection to server failed!";
    			break;
    		case 1:
    			errMsg = "You can only watch 2mins at a time with the Lite version.\nPlease buy full version!";
    			break;
    		default:
    			errMsg = "Unknown alert message";
    			break;
    	}
    	
    	 new AlertDialog.Builder(this)
    	 	.setMessage(errMsg)
         .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	 @Override
             public void onClick(DialogInterface dialog, int which) 
        	 {
        		finish();
        	 }
          }).create().show();
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
        Log.i(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // The layout is redone on a configuration change except while in picture-in-picture.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ||
        		android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && !isInPictureInPictureMode())
        	layoutVideoDisplay();
    }

	/**
	 * Also tells the proxy that playback resumed; failures such as an illegal player state are
	 * logged.
	 */
	@Override
	public void start() {
		if(mMediaPlayer == null)
			return;
		try {
			mMediaPlayer.start();
			if (proxyServer != null)
				proxyServer.setPause(false);
		}
		catch(Exception ex)
		{
			Log.e(TAG, "error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Also tells the proxy that playback is paused.
	 */
	@Override
	public void pause() {
		if(mMediaPlayer == null)
			return;
		try {
			mMediaPlayer.pause();
			if (proxyServer != null)
				proxyServer.setPause(true);
		}
		catch(Exception ex)
		{
			Log.e(TAG, "error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public int getDuration() {
		
		// The duration comes from the proxy and is nonzero only for DVR streams with a player and
		// proxy present.
		return (mMediaPlayer != null && proxyServer != null && isDVR) ?
                proxyServer.getDuration() : 0;
	}

	@Override
	public  int getCurrentPosition() {
		int pos;
		
		if(mMediaPlayer != null)
		{
			// The position comes from the proxy rather than from MediaPlayer.
			pos = proxyServer.getCurrentPos();
			
			Log.d(TAG, "MediaPlayer getCurrentPosition: " + pos);
		}
		else
			pos = 0;
		
		return pos;
	}

	@Override
	public void seekTo(int pos) {
		// Only zero or negative positions reach the proxy; a positive request becomes 0, while
		// goLive's -1 is kept.
		if(pos > 0)
			pos = 0;
		
		if(mMediaPlayer == null)
			return;
		
		Log.d(TAG, "SEEK TO: " + pos);
		
		// A seek stops the current player, moves the proxy to the new position and then builds a
		// new player on the same playURL; seekingInProgress stays set until the next valid video
		// size.
		seekingInProgress = true;
		
		try {
			mMediaPlayer.stop();
		}
		catch(Exception ex)
		{
			Log.e(TAG, "error: " + ex.getMessage(), ex);
		}
		proxyServer.seekToPos(pos);
    	playVideo();
    	
    	mMediaController.showActivityCircle(true);
	}

	@Override
	public boolean isPlaying() {
		boolean isPlaying = false;
		
		// MediaPlayer.isPlaying can throw in some player states, which would otherwise reach the
		// controller.
		try {
			if(mMediaPlayer != null)
				isPlaying = mMediaPlayer.isPlaying();
		}
		catch(Exception ex)
		{
			Log.e(TAG, "error: " + ex.getMessage(), ex);
		}
		return isPlaying;
	}

	@Override
	public int getBufferPercentage() {
		// Always 0; buffering progress is not reported.
		return 0;
	}
	
	@Override
	public boolean isSeeking() {
		return this.seekingInProgress;
	}

	@Override
	public boolean canPause() {
		// Pausing is allowed only after the player is prepared and the video size is known.
		return (this.mIsVideoReadyToBePlayed && this.mIsVideoSizeKnown);
	}

	@Override
	public boolean canSeekBackward() {
		return (!seekingInProgress && this.isDVR);
	}
	
	@Override
	public boolean canSeekForward() {
		// Forward seeking is also refused while the proxy is playing live.
		return (!seekingInProgress && this.isDVR && !proxyServer.isPlayingLive());
	}
	
	@Override
	public boolean canDoTimeShifting() {
		// Has a side effect: for a non-subscriber it shows the subscription offer before returning
		// false.
		boolean ret = true;
		if(!this.isSubscriber)
		{
			showSubscriptionAlert(getString(R.string.subscription_offer));
			ret = false;
		}
		return ret;
	}

	@Override
	public boolean isDVR() {
		return this.isDVR;
	}
	
	@Override
	public boolean isHQ() {
		// Returns the same flag as isUyanikServer.
		return this.isUyanikStream;
	}
	
	public boolean isUyanikServer() {
		return this.isUyanikStream;
	}
	
	@Override
	public int getQuality() {
		return currentQuality;
	}
	
	@Override
	public void setQuality(int quality) {
		// Saved at once; it takes effect on the next server request, which sends currentQuality.
		currentQuality = quality;
		
		SharedPreferences settings = getSharedPreferences("com.calritec.uyaniktv.defaults", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("qualityV2", quality);
        editor.commit();
	}
	
	@Override
	public boolean isFullScreen() {
		return this.fullscreen;
	}
	
	@Override
	public void toggleFullScreen() {
		// The new state is saved and the layout is redone immediately.
		fullscreen = !fullscreen;
		SharedPreferences settings = getSharedPreferences("com.calritec.uyaniktv.defaults", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("fullscreen", fullscreen);
        editor.commit();
		layoutVideoDisplay();
		mMediaController.show(0);
	}
	
	@Override
	public void done() {
		onBackPressed();
	}
	
	@Override
	public void setStartTime(int startTime) {
		// For example -120 is kept, while -60 and 30 both become 0.
		if(startTime < -90)
			this.startTime = startTime;
		else
			this.startTime = 0;
	}
	
	@Override
	public void playChannel(String channel) {
		// A null channel replays the current one; quiet is false, so playback starts without
		// waiting for a surface.
		if(channel != null)
			name = channel;
		mMediaController.updateChannelController();
		//Run on a separate thread
        Thread videoThread = new Thread(new Runnable() {
        	@Override
			public void run()
			{
	        	playChannelFromServer(name, false);
			}
		});
        videoThread.setPriority(Thread.MAX_PRIORITY);
        videoThread.start();
	}
	
	/**
	 * Called from playChannelFromServer under the activity's lock and from surfaceCreated; a
	 * non-quiet start also disables the controller and shows its spinner until the video is ready.
	 */
	public void doPlayChannel(Boolean quiet)	
	{
		seekingInProgress = true;
		try {
			if (this.mMediaPlayer != null)
				mMediaPlayer.stop();
		}
		catch(Exception ex)
		{
			Log.e(TAG, "error: " + ex.getMessage(), ex);
		}
    	playVideo();
    	
    	if(!quiet)
			runOnUiThread(new Runnable() {
				
     			public void run()
     			{
     				mMediaController.setEnabled(false);
     				mMediaController.showActivityCircle(true);
     			}
         	});
	}
    
    @Override
	public void goLive() {
		// The fixed position -1 is passed through seekTo unchanged.
		seekTo(-1);
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event)
	{
		// Each finger lift restarts the idle timer and toggles the controller; every touch event
		// is consumed.
		if(event.getAction() == MotionEvent.ACTION_UP)
        {
			mHandler.resetMessages();
			if(mMediaController != null)
			{
				if (mMediaController.isShown()) 
				{
					mMediaController.hide();
				}
				else 
				{
					mMediaController.show();
				}
			}
        }
        return true;
	}
	
	/**
	 * Called by the proxy and by player failures with -1, possibly off the UI thread; it releases
	 * the player, updates the controller on the UI thread and shows the code in the dialog.
	 */
	@Override
	public void onProxyError(int error)
	{
		// Later errors from the same start are dropped once a dialog has been queued.
		if(errorMessageShown)
			return;
		try 
    	{
    		if(mMediaPlayer != null)
    		{
    			Log.e(TAG,"onProxyError: " + error + " isPlaying:"+mMediaPlayer.isPlaying() + " errorMessageShown:" + errorMessageShown);
    			releasePlayer();
    			runOnUiThread(new Runnable() {
					public void run()
					{
						mMediaController.showActivityCircle(false);
						mMediaController.setEnabled(false);
					}
		    	});
    		}
    	}
    	catch(Exception ex)
    	{
    		Log.e(TAG, "error: " + ex.getMessage(), ex);
    		return;
    	}
		
		serverMessage = getString(R.string.error_message_connection_failed) + " Hata: " + error;
		
		runOnUiThread(new Runnable() {
			
 			public void run()
 			{
 				showFailedConnectionAlertDialog(serverMessage);
 			}
     	});
		// Set only after the player is released and the dialog is posted; an exception in the
		// release path returns before this and shows nothing.
		errorMessageShown = true;
	}
	
	/**
	 * Runs on a background thread. It tries the primary server and then the backup, stopping at
	 * the first non-empty response; only a response with status 0 starts playback, while negative
	 * statuses have already shown their own dialog.
	 */
	public void playChannelFromServer(String channel, Boolean quiet)
	{
		boolean error = false;
		int responseStatus = 0;
		
		SharedPreferences settings = getSharedPreferences("com.calritec.uyaniktv.defaults", 0);
		// The primary and backup hosts are stored under "lsip" and "bsip"; their order changes
		// when the backup answers.
		String[] servers = {settings.getString("lsip", ""), settings.getString("bsip", "")};
		
		String postData = "";
		MyHttpClient httpClient = new MyHttpClient(this);
		httpClient.init();
    	
		for (int i = 0; i < servers.length; i++) 
    	{
			try
	    	{
	 	    		
	    		String appversion = settings.getString("appversion", "");
	    		String apptype = settings.getString("apptype", "");
	    		String uniquedeviceid = settings.getString("uniquedeviceid", "");
	    		String appOS = android.os.Build.VERSION.RELEASE; 
	    		long timestamp = UtilsManager.currentTimeMillis() / 1000;
	    		String deviceInfo = "Unknown";
	    		try {
	    			deviceInfo = URLEncoder.encode(android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL, "UTF-8");
	    		}
	    		catch( UnsupportedEncodingException ex){
	    			Log.w(TAG, "Unable to generate deviceInfo: ", ex);
	    		}
	    		
	    		// The token is the MD5 of "uid", the device id, "ch", the channel and "t" with the
	    		// timestamp in seconds, so it changes every second.
	    		String token = UtilsManager.md5("uid" + uniquedeviceid + "ch" + channel.toString() + "t" + timestamp);
	        	
	    		// Only the channel and device info are URL-encoded; the other values go into the
	    		// query as stored.
	    		postData = "channel=" + URLEncoder.encode(channel, "UTF-8") + "&uid=" + uniquedeviceid + "&t=" + timestamp;
	    		
	    		postData += "&token=" + token + "&v=" + appversion + "&type=" + apptype + "&os=" + appOS + "&dev=" + deviceInfo + "&quality=" + currentQuality;
	    	
	    		if(isSubscriber)
	    			postData += "&subs";
	    		
	    		String premiumUid = settings.getString("premiumuid", "");
	    		if(premiumUid.length() > 0)
	    			postData += "&prmuid=" + premiumUid;

                // The proxy's preferred server index, when not negative, and its session id are
                // passed back to the server.
                if (proxyServer.mPreferredServerIndex >= 0)
                    postData += "&psi=" + proxyServer.mPreferredServerIndex;

                if(proxyServer.mSID != null)
                	postData += "&sid=" + proxyServer.mSID;
                
	    		String playChannelUrl = String.format(getString(R.string.play_channel_url), servers[i]) + "?" + postData;
	    		
	    		
	    		String response = httpClient.requestData(playChannelUrl, null);
	    		if(response != null && response.length() > 0)
	    		{
	    			Gson gson = new Gson();
	    			PlayChannelResponse resp = gson.fromJson(response, PlayChannelResponse.class);
	    			
	    			responseStatus = resp.status;
	    			
	    			if(resp.status < 0)
	    			{
	    				serverMessage = resp.message;
	    				
	    				// Status -1 offers a subscription with a question appended to the server's
	    				// text; other negative statuses show the server's text or a default
	    				// connection message.
	    				if(resp.status == -1)
	    				{
	    					serverMessage += " Şimdi abone olmak ister misiniz?";
	    					runOnUiThread(new Runnable() {
								public void run()
								{
									showSubscriptionAlert(serverMessage);
								}
					    	});
	    				}
	    				else
	    				{
	    					if(serverMessage == null || serverMessage.length() == 0)
	    						serverMessage = getString(R.string.error_message_connection_failed);
	    					
	    					runOnUiThread(new Runnable() {
								public void run()
								{
									showFailedConnectionAlertDialog(serverMessage);
								}
					    	});
	    				}
		    		}
	    			else
	    			{
	    				// External 0 means the stream goes through the local proxy, and dvr 1
	    				// enables DVR controls.
	    				isUyanikStream = (resp.external == 0) ? true : false;
	    				isDVR = (resp.dvr == 1) ? true : false;
	    				if(isUyanikStream)
		    			{
	    					playURL = HLSProxyServer.DEFAULT_PROXY_URL;
		    				String playlistUrl = "https://" + servers[i] + resp.url;
		    				String serverName;
		    				// The streaming host is the response's server plus the request host
		    				// without its first label when the host has at least two dots, so
		    				// x.y.z becomes server.y.z; with fewer dots the whole host is used.
		    				int index = servers[i].indexOf('.');
		    				if(servers[i].lastIndexOf('.') > index)
		    					serverName = servers[i].substring(index + 1);
		    				else
		    					serverName = servers[i];	

		    				String streamingServer = resp.server + "." + serverName;
		    				proxyServer.initServer(playlistUrl, streamingServer, resp.si, resp.sid, resp.playlist, startTime, currentQuality);
		    				// The start time is used once; later requests start without it.
		    				startTime = 0;
		    			}
		    			else
		    			{
		    				playURL = resp.url;
		    				// A direct stream bypasses the proxy, so its state is reset.
		    				proxyServer.reset();
		    			}
	    			}
	    			
	    			// the backup server answered, so it becomes the preferred one
	    			if(error)
	    			{
	    				// Swapping the stored hosts makes the server that answered the primary for
	    				// the next request.
	    				SharedPreferences.Editor editor = settings.edit();
	    				editor.putString("lsip", servers[1]);
	    				editor.putString("bsip", servers[0]);
	    				editor.commit();
	    			}
	    			error = false;
		    		
		    		break;
	    		}
	    	}
	    	catch(Exception ex)
	    	{
	    		Log.e("DVRPlayerActivity: ", "playChannelFromServer" + ex.toString());
	    	}
	    	// Reached only when this server gave no usable response, so error is still true after
	    	// the loop only if both failed.
	    	error = true;
    	}
    	if(error)
    	{
    		runOnUiThread(new Runnable() {
				public void run()
				{
					showFailedConnectionAlertDialog(getString(R.string.error_message_connection_failed));
				}
	    	});
    		
    	}
    	else if(responseStatus == 0)
    	{
    		// surfaceCreated tests and clears the flag under the same lock, so a surface created
    		// meanwhile still starts the channel.
    		synchronized (this)
    		{
    			// A non-quiet request starts at once; if there is still no surface, playVideo then
    			// returns without a player.
    			if(!surfaceCreated && quiet)
    			{
    				playWhenSurfaceCreated = true;
    			}
    			else
    			{
    				doPlayChannel(quiet);
    			}
    		}
    	}
	}
	
	/**
	 * Filled by Gson from the server's JSON by field name; fields missing from the JSON stay 0 or
	 * null, so a missing status counts as success and a missing external selects the proxy path.
	 */
	public class PlayChannelResponse {
		int status;
		String message;
		int external;
		String url;
		String server;
		int si;
		int dvr;
		String sid;
		HLSProxyServer.PlaylistResponse playlist;
	}
	
	/**
	 * Holds the activity weakly so delayed idle messages do not keep a finished activity alive;
	 * messages act only while a player exists.
	 */
	private static class MessageHandler extends Handler 
    {
    	private final WeakReference<DVRPlayerActivity> mActivity;

        MessageHandler(DVRPlayerActivity activity) 
        {
            mActivity = new WeakReference<DVRPlayerActivity>(activity);
        }
        
        /**
         * Cancels both pending messages and schedules only the notice; the timeout is scheduled
         * when the notice fires.
         */
        public void resetMessages()
        {
        	this.removeMessages(IDLE_MSG_NOTICE);
        	this.removeMessages(IDLE_MSG_TIMEOUT);
        	
        	sendEmptyMessageDelayed(IDLE_MSG_NOTICE, IDLE_TIME_NOTICE);
        }

        @Override
        public void handleMessage(Message msg) 
        {
        	DVRPlayerActivity activity = mActivity.get();
        	
            if (activity != null && activity.mMediaPlayer != null) 
            {
                switch (msg.what) 
                {
                    case IDLE_MSG_NOTICE:
                    	removeMessages(IDLE_MSG_NOTICE);
                    	// A touch within the next five minutes calls resetMessages, which cancels
                    	// this timeout.
                    	sendEmptyMessageDelayed(IDLE_MSG_TIMEOUT, IDLE_TIME_TIMEOUT);
                    	activity.showIdleTimerNoticeDialog();
                        break;
                     case IDLE_MSG_TIMEOUT:
                    	removeMessages(IDLE_MSG_NOTICE);
                    	removeMessages(IDLE_MSG_TIMEOUT);
                    	try 
                    	{
                    		// Flagged before stopping so the error the stop may cause is ignored
                    		// by onError; the proxy is told the player stopped.
                    		activity.playerStoppedByIdleTimer = true;
                    		activity.mMediaPlayer.stop();
                    		if(activity.proxyServer != null)
                    			activity.proxyServer.mPlayerStopped = true;
                    	}
                    	catch(Exception ex)
                    	{
                    		Log.e(TAG, "error: " + ex.getMessage(), ex);
                    	}
                    	activity.showIdleTimerTimeoutDialog();
                    	break;
                }
            }
        }
    }
}
