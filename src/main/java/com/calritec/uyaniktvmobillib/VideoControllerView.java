/*
 * Drives an on-screen controller for a live TV stream that can be rewound. It inflates a layout
 * and connects its buttons, seek and volume bars, channel list, TV guide panel and time picker to
 * a MediaPlayerControl. Player positions are seconds relative to live: 0 is live and negative
 * values are behind it. Duration is the length that can be rewound, so the 0..1000 seek bar runs
 * from the oldest point to live. A static Handler queues three kinds of work: hiding after
 * inactivity, refreshing progress once a second, and one delayed seek that gathers several skip
 * presses. SharedPreferences supply the subscriber status, server addresses, the previous channel
 * and banner usage flags, and setMediaPlayer must run before setEnabled.
 */
package com.calritec.uyaniktvmobillib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.calritec.uyaniktvlib.ChannelListManager;
import com.calritec.uyaniktvlib.ImageLoader;
import com.calritec.uyaniktvlib.StatefulImageButton;
import com.calritec.uyaniktvlib.StatefulImageView;
import com.calritec.uyaniktvlib.TVGuideManager;
import com.calritec.uyaniktvlib.UtilsManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

/**
 * A view containing controls for a MediaPlayer. Typically contains the buttons like "Play/Pause",
 * "Rewind", "Fast Forward" and a progress slider. It takes care of synchronizing the controls with
 * the state of the MediaPlayer.
 */
public class VideoControllerView extends BaseControllerView implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "VideoControllerView";
    /**
     * Message code for the periodic progress refresh. It must differ from FADE_OUT (1) and
     * SKIP_TIME (3), declared further down, because MessageHandler switches on msg.what.
     */
    private static final int SHOW_PROGRESS = 2;

    private ProgressBar mProgress;
    private ProgressBar mVolume;
    /**
     * Minutes of skip collected from the rewind and forward buttons, negative for backwards. The
     * SKIP_TIME message turns it into a single seek and then resets it to 0.
     */
    private Integer mCurrentSkipTime;
    private TextView mCurrentTime;
    private TextView mSkipTimeTextView;
    private LinearLayout mTimePickerLayout;
    private LinearLayout mTVGuideLayout;
    /**
     * Guide source address built in initControllerView from the tvguide_url format string and the
     * lsip preference. Every TVGuideManager.getInstance call in this class passes it.
     */
    private String mTVGuideUrl;
    private TimePicker mTimePicker;
    private StatefulImageButton mDoneButton;
    private StatefulImageButton mPauseButton;
    private StatefulImageButton mFfwdButton;
    private StatefulImageButton mFfwd5Button;
    private StatefulImageButton mRewButton;
    private StatefulImageButton mRew5Button;
    private StatefulImageButton mCloseTimePickerButton;
    private StatefulImageButton mGoPickedTimeButton;
    private StatefulImageButton mLiveButton;
    private StatefulImageButton mPreviousButton;
    private StatefulImageButton mCloseTVGuideButton;

    private ProgressBar mActivityCircle;
    private ListView mChannelList;
    private StatefulImageButton mTvGuideButton;
    private StatefulImageButton mGoTimeButton;
    private ListView mTVGuideList;
    private ImageView mListLockView;
    private ImageView mSeekBarLockView;
    private LinearLayout mControlBarLeftLayout;
    private LinearLayout mControlBarRightLayout;
    private LinearLayout mControlBarBottomLayout;
    private LinearLayout mControlBarTopLayout;
    /**
     * Buffer that stringForTime fills through mFormatter. It is cleared before each use so that
     * successive times do not pile up in it.
     */
    StringBuilder mFormatBuilder;
    Formatter mFormatter;
    /**
     * First visible rows of the channel list and the guide list. saveListPostions stores them when
     * the controller hides or is disabled, and restoreListPositions applies them again.
     */
    public int channelListFVP;
    public int tvGuideFVP;

    private LinearLayout mDVRBannerLayout;
    private ImageView mBannerView;
    /**
     * Whether the seek bar has ever been used (the dvrused preference), read once during init. It
     * decides whether the DVR banner appears and whether the guide animations move that banner.
     */
    private boolean mIsDVRUsed;
    private LinearLayout mFwdBwdBannerLayout;
    /**
     * Whether a skip button has ever been used (the fwdbwdused preference), read once during init.
     * It controls the forward/backward hint banner in the same way.
     */
    private boolean mIsFwdBwdUsed;
    private SharedPreferences mSharedPreferences;
    private ToggleButton mHDToggleButton;
    private StatefulImageButton mFullScreenButton;

    /**
     * Subscriber flag read at init. It hides the channel list lock, and setEnabled uses it to gate
     * the seek bar lock and the HD toggle.
     */
    private boolean isSubscribed;

    /**
     * Constructor used when the view is inflated from XML. Setting mFromXml leaves the skip
     * buttons' visibility to the layout, so mUseFastForward has no visible effect here.
     */
    public VideoControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRoot = null;
        mContext = context;
        mUseFastForward = true;
        mFromXml = true;
    }

    /**
     * Programmatic constructor. useFastForward decides whether initControllerView shows or removes
     * the four skip buttons.
     */
    public VideoControllerView(Context context, boolean useFastForward) {
        super(context);
        mContext = context;
        mUseFastForward = useFastForward;
    }

    public VideoControllerView(Context context) {
        this(context, true);
    }

    /**
     * Stores the player and syncs the pause and full screen icons at once. Both update methods do
     * nothing until mRoot has been inflated.
     */
    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
        updatePausePlay();
        updateFullScreen();
    }

    /**
     * Create the view that holds the widgets that control playback.
     * Derived classes can override this to create their own.
     *
     * @return The controller view.
     */
    @Override
    protected View makeControllerView() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRoot = inflater.inflate(R.layout.media_controller, null);

        // Every widget field is looked up in this freshly inflated tree, so the fields stay null
        // until this runs.
        initControllerView(mRoot);

        return mRoot;
    }

    @Override
    protected void initControllerView(View v) {
        mCurrentSkipTime = 0;
        // The cast assumes mContext is an Activity. The same preferences file is read again by
        // ImageAdapter for image addresses.
        mSharedPreferences = ((Activity)mContext).getSharedPreferences("com.calritec.uyaniktv.defaults", Context.MODE_PRIVATE);
        isSubscribed = mSharedPreferences.getBoolean("subscriber", false);
        mTVGuideUrl = String.format(mContext.getString(R.string.tvguide_url), mSharedPreferences.getString("lsip", ""));

        StatefulImageButton btn;

        // Each button field is assigned even when the layout lacks that widget, so later methods
        // can test the field for null.
        btn = (StatefulImageButton)v.findViewById(R.id.button_done);
        mDoneButton = btn;
        if (btn != null) {
            btn.requestFocus();
            btn.setOnClickListener(mDoneListener);
        }

        btn = (StatefulImageButton)v.findViewById(R.id.button_fullscreen);
        mFullScreenButton = btn;
        if (btn != null) {
            btn.requestFocus();
            btn.setOnClickListener(mFullScreenListener);
        }

        btn = (StatefulImageButton)v.findViewById(R.id.pause);
        mPauseButton = btn;
        if (mPauseButton != null) {
            btn.requestFocus();
            btn.setOnClickListener(mPauseListener);
        }

        // The four skip buttons start disabled. setEnabled turns them on,
        // disableUnsupportedButtons turns off any direction the player cannot seek, and
        // hideSkipTimeView disables them again after each skip seek.
        btn = (StatefulImageButton)v.findViewById(R.id.ffwd);
        mFfwdButton = btn;
        if (mFfwdButton != null) {
            btn.setEnabled(false);
            btn.setOnClickListener(mFfwdListener);
            // Only a controller built in code applies mUseFastForward. The XML constructor sets
            // mFromXml, which skips this step.
            if (!mFromXml) {
                btn.setVisibility(mUseFastForward ? View.VISIBLE : View.GONE);
            }
        }

        btn = (StatefulImageButton)v.findViewById(R.id.ffwd5);
        mFfwd5Button = btn;
        if (mFfwd5Button != null) {
            btn.setEnabled(false);
            btn.setOnClickListener(mFfwd5Listener);
            if (!mFromXml) {
                btn.setVisibility(mUseFastForward ? View.VISIBLE : View.GONE);
            }
        }

        btn = (StatefulImageButton)v.findViewById(R.id.rew);
        mRewButton = btn;
        if (mRewButton != null) {
            btn.setEnabled(false);
            btn.setOnClickListener(mRewListener);
            if (!mFromXml) {
                btn.setVisibility(mUseFastForward ? View.VISIBLE : View.GONE);
            }
        }

        btn = (StatefulImageButton)v.findViewById(R.id.rew5);
        mRew5Button = btn;
        if (mRew5Button != null) {
            btn.setEnabled(false);
            btn.setOnClickListener(mRew5Listener);
            if (!mFromXml) {
                btn.setVisibility(mUseFastForward ? View.VISIBLE : View.GONE);
            }
        }

        // The seek bar stays hidden until setEnabled(true) finds a DVR channel. Its 0..1000 range
        // lets progress map to a fraction of the player's duration in setProgress and
        // mSeekListener.
        mProgress = (ProgressBar)v.findViewById(R.id.mediacontroller_progress);
        if (mProgress != null) {
            mProgress.setVisibility(View.INVISIBLE);
            if (mProgress instanceof SeekBar) {
                SeekBar seeker = (SeekBar)mProgress;
                seeker.setOnSeekBarChangeListener(mSeekListener);
            }
            mProgress.setMax(1000);
        }

        // The volume bar uses the same 0..1000 range, scaled to the music stream's level range by
        // setVolumeProgress and mVolumeSeekListener.
        mVolume = (ProgressBar)v.findViewById(R.id.mediacontroller_volume);
        if (mVolume != null) {
            if (mVolume instanceof SeekBar) {
                SeekBar seeker = (SeekBar)mVolume;
                seeker.setOnSeekBarChangeListener(mVolumeSeekListener);
            }
            mVolume.setMax(1000);
        }

        mCurrentTime = (TextView)v.findViewById(R.id.time_current);
        mSkipTimeTextView = (TextView)v.findViewById(R.id.skipTimeTextView);
        if (mSkipTimeTextView != null) {
            mSkipTimeTextView.setVisibility(View.INVISIBLE);
        }
        mTimePickerLayout = (LinearLayout)v.findViewById(R.id.linlaGoTimeView);
        if (mTimePickerLayout != null) {
            mTimePickerLayout.setVisibility(View.INVISIBLE);
        }

        mTimePicker = (TimePicker)v.findViewById(R.id.timePicker);
        if (mTimePicker != null) {
            // The picker uses the 24 hour view, and its inner fields are kept from taking focus.
            mTimePicker.setIs24HourView(true);
            mTimePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
            // Each change of the picked time restarts the 5 second fade-out, so the controller
            // stays up while the user is choosing.
            mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    mHandler.removeMessages(FADE_OUT);
                    mHandler.sendEmptyMessageDelayed(FADE_OUT, sDefaultTimeout);
                }
            });
            // Starts the picker at the current wall clock time taken from UtilsManager.
            updateTimePicker();
        }

        btn = (StatefulImageButton) v.findViewById(R.id.button_closetimepickerview);
        mCloseTimePickerButton = btn;
        if (btn != null) {
            btn.requestFocus();
            btn.setOnClickListener(mCloseTimePickerListener);
        }

        btn = (StatefulImageButton) v.findViewById(R.id.button_gopickedtime);
        mGoPickedTimeButton = btn;
        if (btn != null) {
            btn.requestFocus();
            btn.setOnClickListener(mGoPickedTimeListener);
        }

        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        mActivityCircle = (ProgressBar)v.findViewById(R.id.activitycircle);
        if (mActivityCircle != null) {
            mActivityCircle.setVisibility(View.GONE);
        }

        mChannelList = (ListView)v.findViewById(R.id.channelslist);
        if (mChannelList != null) {
            mChannelList.setAlpha(0.5f);
            // Rows show channel images from ImageAdapter. Tapping a row switches channel, and
            // scrolling restarts the fade-out timer.
            mChannelList.setAdapter(new ImageAdapter());
            mChannelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    doPlayChannel(position);
                }
            });
            mChannelList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                    mHandler.removeMessages(FADE_OUT);
                    mHandler.sendEmptyMessageDelayed(FADE_OUT, sDefaultTimeout);
                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                }
            });

            // Posted so that it runs after layout, when the visible range is known. Subtracting
            // half the visible row count from the current channel's index centres that channel.
            // For example, index 10 with rows 0 to 6 visible gives 10 - 3 = 7, so rows 7 to 13
            // show and 10 sits in the middle; the result never goes below 0.
            mChannelList.post(new Runnable() {
                @Override
                public void run() {
                    int idx = ChannelListManager.getInstance(mContext).getVisibleFavoriteChannelIndex(mChannelName);
                    idx = idx - (mChannelList.getLastVisiblePosition()-mChannelList.getFirstVisiblePosition())/2;
                    if (idx<0) idx = 0;
                    mChannelList.setSelection(idx);
                    channelListFVP = idx;
                }
            });
        }

        // The guide and go-to-time buttons start disabled. setEnabled enables the guide button
        // only when TVGuideManager has data for the channel.
        btn = (StatefulImageButton)v.findViewById(R.id.button_tvguide);
        mTvGuideButton = btn;
        if (btn != null) {
            btn.setEnabled(false);
            btn.setOnClickListener(mTvGuideListener);
        }

        btn = (StatefulImageButton)v.findViewById(R.id.button_gotime);
        mGoTimeButton = btn;
        if (btn != null) {
            btn.setEnabled(false);
            btn.setOnClickListener(mGoTimeListener);
        }

        // Live stays disabled until setCurrentTimeText finds playback more than 90 seconds behind
        // live.
        btn = (StatefulImageButton)v.findViewById(R.id.button_live);
        mLiveButton = btn;
        if (btn != null) {
            btn.setEnabled(false);
            btn.setOnClickListener(mLiveListener);
        }

        btn = (StatefulImageButton)v.findViewById(R.id.button_previous);
        mPreviousButton = btn;
        if (btn != null) {
            // A stored -1 means no previous channel has been recorded, so the button starts
            // disabled.
            int idx = mSharedPreferences.getInt("previouschpos", -1);
            btn.setEnabled(idx != -1);
            btn.setOnClickListener(mPreviousListener);
        }

        btn = (StatefulImageButton)v.findViewById(R.id.button_closetvguide);
        mCloseTVGuideButton = btn;
        if (btn != null) {
            btn.setOnClickListener(mCloseButtonListener);
        }

        mTVGuideList = (ListView)v.findViewById(R.id.tvguidelist);
        if (mTVGuideList != null) {
            mTVGuideList.setAlpha(0.9f);
            mTVGuideList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap on a guide row seeks to that item's duration value divided by 1000 and
                    // negated, which puts it on the player's negative-seconds scale. It works only
                    // for a time-shifting player. The fade-out is cancelled rather than
                    // rescheduled.
                    if (mPlayer.canDoTimeShifting()) {
                        long t = mchannelGuideList.get(position).getDuration()/1000;
                        t *= -1;
                        mPlayer.seekTo((int)t);
                        setProgress();
                        mHandler.removeMessages(FADE_OUT);
                    }
                }
            });
            mTVGuideList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                    mHandler.removeMessages(FADE_OUT);
                    mHandler.sendEmptyMessageDelayed(FADE_OUT, sDefaultTimeout);
                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                }
            });
        }

        // The guide panel starts hidden. mTvGuideListener slides it in and mCloseButtonListener
        // slides it out.
        mTVGuideLayout = (LinearLayout)v.findViewById(R.id.linlaTVGuide);
        if (mTVGuideLayout != null) {
            mTVGuideLayout.setVisibility(View.GONE);
        }

        // These four bars have no null checks later: show() and both guide animations use them
        // directly.
        mControlBarLeftLayout = v.findViewById(R.id.linlaControlBarLeft);
        mControlBarRightLayout = v.findViewById(R.id.linlaControlBarRight);
        mControlBarBottomLayout = v.findViewById(R.id.linlaControlBarBottom);
        mControlBarTopLayout = v.findViewById(R.id.linlaControlBarTop);

        mBannerView = v.findViewById(R.id.image24dvrbanner);
        mIsDVRUsed = isDVRUsed();
        // The animated DVR banner plays only while the seek bar has never been used, and only on
        // the first three builds of this view. Stored counts 0, 1 and 2 pass the check, and each
        // build that passes increments the count.
        if (mBannerView != null && !mIsDVRUsed && dvrBannerShowCount() < 3) {
            mBannerView.setBackgroundResource(R.drawable.banner24dvr);
            AnimationDrawable bannerAnimation = (AnimationDrawable) mBannerView.getBackground();
            bannerAnimation.start();
            incrementDVRBannerShowCount();
        }
        mListLockView = v.findViewById(R.id.imagelistlock);
        if (mListLockView != null) {
            mListLockView.setAlpha(0.7f);
            // Subscribers never see the lock over the channel list.
            if (isSubscribed) {
                mListLockView.setVisibility(View.INVISIBLE);
            }
        }

        // The seek bar lock starts hidden. setEnabled shows it on DVR channels for users who are
        // not subscribers.
        mSeekBarLockView = v.findViewById(R.id.imageseekbarlock);
        if (mSeekBarLockView != null) {
            mSeekBarLockView.setAlpha(0.7f);
            mSeekBarLockView.setVisibility(View.INVISIBLE);
        }

        // Both hint banners start hidden. setEnabled shows them on DVR channels while their
        // feature is still unused.
        mDVRBannerLayout = v.findViewById(R.id.linla24dvrbanner);
        if (mDVRBannerLayout != null) {
            mDVRBannerLayout.setAlpha(0.7f);
            mDVRBannerLayout.setVisibility(View.INVISIBLE);
        }

        mFwdBwdBannerLayout = v.findViewById(R.id.linlafwdbwdbanner);
        mIsFwdBwdUsed = isFwdBwdUsed();
        if (mFwdBwdBannerLayout != null) {
            mFwdBwdBannerLayout.setAlpha(0.7f);
            mFwdBwdBannerLayout.setVisibility(View.INVISIBLE);
        }

        // The HD toggle starts hidden, unchecked and disabled, and setEnabled later sets all three
        // from the player. The listener is attached last, so the setChecked call here does not
        // reach onCheckedChanged.
        mHDToggleButton = v.findViewById(R.id.togglebutton);
        mHDToggleButton.setEnabled(false);
        mHDToggleButton.setChecked(false);
        mHDToggleButton.setVisibility(View.GONE);

        mHDToggleButton.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // This runs for user taps and also for the setChecked call in setEnabled. Quality 1 counts
        // as HD only when the stream offers HQ. Playback restarts only when the toggle disagrees
        // with that state, so setEnabled syncing the toggle never restarts it.
        boolean isHQChecked = (mPlayer.getQuality() == 1) && mPlayer.isHQ();
        if (isHQChecked != b) {
            mPlayer.setQuality(b ? 1 : 0);
            restartPlayChannelWithCurrentTime();
        }
    }

    /**
     * Writes dvrused the first time only. mIsDVRUsed keeps the value read at init, so banner
     * decisions in setEnabled and the guide animations stay the same until the view is built
     * again.
     */
    private void setDVRUsed() {
        if (!mIsDVRUsed) {
            SharedPreferences.Editor spEditor = mSharedPreferences.edit();
            spEditor.putBoolean("dvrused", true);
            spEditor.commit();
        }
    }

    private boolean isDVRUsed() {
        return mSharedPreferences.getBoolean("dvrused", false);
    }

    private int dvrBannerShowCount() {
        return mSharedPreferences.getInt("dvrbannershowcount", 0);
    }

    /**
     * Reads the stored show count, adds one and commits it synchronously.
     */
    private void incrementDVRBannerShowCount() {
        int c = dvrBannerShowCount();
        SharedPreferences.Editor spEditor = mSharedPreferences.edit();
        spEditor.putInt("dvrbannershowcount", ++c);
        spEditor.commit();
    }

    /**
     * Writes fwdbwdused on the first skip press and closes the time picker on every press.
     * mIsFwdBwdUsed keeps the value read at init.
     */
    private void setFwdBwdUsed() {
        if (!mIsFwdBwdUsed) {
            SharedPreferences.Editor spEditor = mSharedPreferences.edit();
            spEditor.putBoolean("fwdbwdused", true);
            spEditor.commit();
        }
        mTimePickerLayout.setVisibility(View.INVISIBLE);
    }

    private boolean isFwdBwdUsed() {
        return mSharedPreferences.getBoolean("fwdbwdused", false);
    }

    @Override
    public void showActivityCircle(boolean show) {
        // Does nothing when the layout has no spinner. Hiding uses GONE, so the spinner takes no
        // space while hidden.
        if (mActivityCircle == null) { return; }
        if (show) {
            mActivityCircle.setVisibility(View.VISIBLE);
        } else {
            mActivityCircle.setVisibility(View.GONE);
        }
    }

    @Override
    public void show() {
        // Restores the list rows saved by saveListPostions.
        show(sDefaultTimeout);
        restoreListPositions();
        // From Android P on, the left, right and top bars get margins equal to the display
        // cutout's safe insets so that their controls clear the cutout. The bottom bar is left as
        // it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = ((Activity)mContext).getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (cutout != null) {
                Log.d(TAG, "DisplayCutout: " + cutout.toString());
                RelativeLayout.LayoutParams leftLayoutParams = (RelativeLayout.LayoutParams) mControlBarLeftLayout.getLayoutParams();
                leftLayoutParams.leftMargin = cutout.getSafeInsetLeft();
                mControlBarLeftLayout.setLayoutParams(leftLayoutParams);
                RelativeLayout.LayoutParams rightLayoutParams = (RelativeLayout.LayoutParams) mControlBarRightLayout.getLayoutParams();
                rightLayoutParams.rightMargin = cutout.getSafeInsetRight();
                mControlBarRightLayout.setLayoutParams(rightLayoutParams);
                RelativeLayout.LayoutParams topLayoutParams = (RelativeLayout.LayoutParams) mControlBarTopLayout.getLayoutParams();
                topLayoutParams.topMargin = cutout.getSafeInsetTop();
                mControlBarTopLayout.setLayoutParams(topLayoutParams);
            }
        }
    }

    @Override
    public void initializeAndShowView() {
        // Sets a loading state: spinner on, Live label, pause icon, all transport controls
        // disabled and the seek bar at max. While mInitializing is true, touches do not hide the
        // controller and trackball events do not show it.
        mInitializing = true;
        showActivityCircle(true);
        mCurrentTime.setText(mContext.getString(R.string.live));
        if (mPauseButton != null) {
            mPauseButton.setImageResource(R.drawable.ic_media_pause);
            mPauseButton.setEnabled(false);
        }
        if (mRewButton != null) {
            mRewButton.setEnabled(false);
        }
        if (mRew5Button != null) {
            mRew5Button.setEnabled(false);
        }
        if (mFfwdButton != null) {
            mFfwdButton.setEnabled(false);
        }
        if (mFfwd5Button != null) {
            mFfwd5Button.setEnabled(false);
        }
        if (mProgress != null) {
            // A full bar marks the live edge, because progress 1000 corresponds to position 0.
            mProgress.setProgress(mProgress.getMax());
            mProgress.setEnabled(false);
        }
        if (mVolume != null) {
            setVolumeProgress();
        }
        // Attaches to the anchor the same way show(int) does, but sets no mShowing flag and
        // schedules no fade-out, so the loading view stays until hidden.
        if (mAnchor != null) {
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);
            ViewGroup current = (ViewGroup) getParent();

            if (current != mAnchor) {
                if (current != null) {
                    current.removeView(this);
                }
                mAnchor.addView(this, frameParams);
            }
        }
    }

    public void seekEnded() {
        // Showing again with the default timeout also replaces any pending fade-out.
        show(sDefaultTimeout);
    }

    /**
     * Only ever disables controls, so it has to run after the blanket enable in setEnabled. Live
     * is always disabled here; setCurrentTimeText re-enables it once playback is behind live. An
     * IncompatibleClassChangeError from the player's methods ends the checks, leaving the
     * remaining buttons unchanged.
     */
    private void disableUnsupportedButtons() {
        if (mPlayer == null) {
            return;
        }

        try {
            if (mPauseButton != null && !mPlayer.canPause()) {
                mPauseButton.setEnabled(false);
            }
            if (mGoTimeButton != null && !mPlayer.canSeekBackward()) {
                mGoTimeButton.setEnabled(false);
            }
            if (mRewButton != null && !mPlayer.canSeekBackward()) {
                mRewButton.setEnabled(false);
            }
            if (mRew5Button != null && !mPlayer.canSeekBackward()) {
                mRew5Button.setEnabled(false);
            }
            if (mFfwdButton != null && !mPlayer.canSeekForward()) {
                mFfwdButton.setEnabled(false);
            }
            if (mFfwd5Button != null && !mPlayer.canSeekForward()) {
                mFfwd5Button.setEnabled(false);
            }
            if (mLiveButton != null) {
                mLiveButton.setEnabled(false);
            }
        } catch (IncompatibleClassChangeError ex) {
        }
    }

    /**
     * Show the controller on screen. It will go away
     * automatically after 'timeout' milliseconds of inactivity.
     *
     * @param timeout The timeout in milliseconds. Use 0 to show
     *                the controller until hide() is called.
     */
    @Override
    public void show(int timeout) {
        // Only the first show after a hide refreshes both bars, disables unsupported buttons and
        // attaches to the anchor. Later calls only refresh the icons, the progress loop and the
        // timer.
        if (!mShowing && mAnchor != null) {
            setProgress();
            setVolumeProgress();
            if (mPauseButton != null) {
                mPauseButton.requestFocus();
            }
            disableUnsupportedButtons();

            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);
            ViewGroup current = (ViewGroup) getParent();

            // Detaches the view from any other parent first, because Android refuses to add a view
            // that still has a parent.
            if (current != mAnchor) {
                if (current != null) {
                    current.removeView(this);
                }
                mAnchor.addView(this, frameParams);
            }
            mShowing = true;
        }
        updatePausePlay();
        updateFullScreen();

        // cause the progress bar to be updated even if mShowing
        // was already true.  This happens, for example, if we're
        // paused with the progress bar showing the user hits play.
        mHandler.sendEmptyMessage(SHOW_PROGRESS);

        if (timeout != 0) {
            // Old fade-outs are removed first, so only the newest timeout can hide the controller.
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_OUT), timeout);
        }
    }


    @Override
    public void hide() {
        if (mAnchor == null) {
            return;
        }

        try {
            // List positions are saved before the view leaves the screen. An
            // IllegalArgumentException from removing the view is logged. mShowing is cleared in
            // either case and the anchor is kept, so show can attach again.
            saveListPostions();
            mAnchor.removeView(this);
            mHandler.removeMessages(SHOW_PROGRESS);
        } catch (IllegalArgumentException ex) {
            Log.w("MediaController", "already removed");
        }
        mShowing = false;
    }

    /**
     * Formats an epoch-millisecond instant as HH:MM:SS wall clock time in the default time zone,
     * for example 14:05:09. The date part is dropped.
     */
    private String stringForTime(long ts) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts);
        int seconds = c.get(Calendar.SECOND);
        int minutes = c.get(Calendar.MINUTE);
        int hours = c.get(Calendar.HOUR_OF_DAY);

        mFormatBuilder.setLength(0);
        return mFormatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
    }

    /**
     * Within 90 seconds of live (position above -90), the label reads Live and the Live button is
     * disabled. Otherwise the label shows the wall clock time of the moment playing, which is now
     * plus the negative offset. For example, position -600 at 20:00:00 shows 19:50:00. The
     * duration argument is not used.
     */
    private void setCurrentTimeText(int duration, int currentPosition) {
        if (mCurrentTime != null) {
            if (currentPosition>-90) {
                mCurrentTime.setText(mContext.getString(R.string.live));
                if (mLiveButton != null) mLiveButton.setEnabled(false);
            } else {
                long t = UtilsManager.currentTimeMillis();
                t += ((long)currentPosition)*1000;
                mCurrentTime.setText(stringForTime(t));
                if (mLiveButton != null) mLiveButton.setEnabled(true);
            }
        }
    }

    /**
     * Maps the position onto the 0..1000 bar. t = duration + position counts seconds from the
     * oldest point that can be reached. For example, duration 3600 with position -900 gives t =
     * 2700 and progress 750, and position 0 gives 1000. The update is skipped while the user drags
     * or the player seeks, so the thumb is not moved under the user.
     */
    private int setProgress() {
        if (mPlayer == null || mDragging || mPlayer.isSeeking()) {
            return 0;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        int t = duration + position;
        if (mProgress != null) {
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * t / duration;
                mProgress.setProgress((int) pos);
            }
            int percent = mPlayer.getBufferPercentage();
            // Buffer percentage (0..100) times 10 fits the bar's 0..1000 range.
            mProgress.setSecondaryProgress(percent * 10);
        }
        setCurrentTimeText(duration, position);
        // Returns the raw position in seconds; the SHOW_PROGRESS handler uses it to time the next
        // refresh.
        return position;
    }

    /**
     * Shows the music stream volume on the 0..1000 bar; volume 7 of max 15 gives 7000 / 15 = 466.
     * mDragging is shared with the seek bar, so dragging either bar freezes both refreshes.
     */
    private int setVolumeProgress() {
        if (mPlayer == null || mDragging) {
            return 0;
        }
        AudioManager aManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int volume = aManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = aManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (mVolume != null && maxVolume > 0) {
            // use long to avoid overflow
            long pos = 1000L * volume / maxVolume;
            mVolume.setProgress((int) pos);
        }
        return volume;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch-down that reaches this view hides the controller unless it is initializing.
        // Returning true consumes every touch, so nothing beneath the controller receives it.
        if (!mInitializing && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            hide();
        }
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        // Trackball movement shows the controller again. Returning false lets the event carry on
        // to other handlers.
        if (!mInitializing) {
            show(sDefaultTimeout);
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With no player, every key is consumed and ignored.
        if (mPlayer == null) {
            return true;
        }

        int keyCode = event.getKeyCode();
        // Only the first down event (repeat count 0) acts, so holding a key does not toggle again.
        // The matching up events are still consumed.
        final boolean uniqueDown = event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                doPauseResume();
                show(sDefaultTimeout);
                if (mPauseButton != null) {
                    mPauseButton.requestFocus();
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (uniqueDown && !mPlayer.isPlaying()) {
                mPlayer.start();
                updatePausePlay();
                show(sDefaultTimeout);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown && mPlayer.isPlaying()) {
                mPlayer.pause();
                updatePausePlay();
                show(sDefaultTimeout);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // don't show the controls for volume adjustment
            return super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            if (uniqueDown) {
                hide();
            }
            return true;
        }

        // Any other key keeps the controller visible and is then dispatched normally.
        show(sDefaultTimeout);
        return super.dispatchKeyEvent(event);
    }

    public void updatePausePlay() {
        if (mRoot == null || mPauseButton == null || mPlayer == null) {
            return;
        }

        // The tag holds the resource id of the drawable currently shown, so the image is replaced
        // only when the state changes. A missing tag counts as 0, which matches neither icon.
        Integer tag = (Integer) mPauseButton.getTag();
        if (tag == null) {
            tag = 0;
        }
        // Seeking counts as playing, so the pause icon stays during a seek.
        if (mPlayer.isPlaying() || mPlayer.isSeeking()) {
            if (tag != R.drawable.ic_media_pause) {
                mPauseButton.setImageResource(R.drawable.ic_media_pause);
                mPauseButton.setTag(R.drawable.ic_media_pause);
            }
        } else {
            if (tag != R.drawable.ic_media_play) {
                mPauseButton.setImageResource(R.drawable.ic_media_play);
                mPauseButton.setTag(R.drawable.ic_media_play);
            }
        }
    }

    public void updateFullScreen() {
        if (mRoot == null || mFullScreenButton == null || mPlayer == null) {
            return;
        }

        // The button shows the target mode: originalscreen while in full screen, fullscreen
        // otherwise.
        if (mPlayer.isFullScreen()) {
            mFullScreenButton.setImageResource(R.drawable.originalscreen);
        } else {
            mFullScreenButton.setImageResource(R.drawable.fullscreen);
        }
    }

    private void doPauseResume() {
        if (mPlayer == null) {
            return;
        }

        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
        updatePausePlay();
    }

    private void doToggleFullscreen() {
        if (mPlayer == null) {
            return;
        }

        mPlayer.toggleFullScreen();
    }

    private void doDone() {
        if (mPlayer == null) {
            return;
        }

        // Removes the pending progress refresh before done() so that no refresh runs after it.
        mHandler.removeMessages(SHOW_PROGRESS);
        mPlayer.done();
    }

    /**
     * Stores the current channel's index among visible favourites as previouschpos and enables the
     * Previous button. doPlayChannel calls this before switching.
     */
    private void savePreviousChannel() {
        ChannelListManager cm = ChannelListManager.getInstance(mContext);
        int idx = cm.getVisibleFavoriteChannelIndex(mChannelName);
        mPreviousButton.setEnabled(true);

        SharedPreferences.Editor spEditor = mSharedPreferences.edit();
        spEditor.putInt("previouschpos", idx);
        spEditor.commit();
    }

    /**
     * Channel switching works only for a time-shifting player. Index -1 skips the bookkeeping and
     * passes null to playChannel. Otherwise getName becomes mChannelName and getChName is what the
     * player receives. FADE_OUT is cancelled without a new timeout.
     */
    private void doPlayChannel(int idx) {
        if (mPlayer == null) {
            return;
        }
        if (mPlayer.canDoTimeShifting()) {
            String cs = null;
            if (idx != -1) {
                savePreviousChannel();
                ChannelListManager cm = ChannelListManager.getInstance(mContext);
                mChannelName = cm.getVisibleChannel(idx).getName();
                cs = cm.getVisibleChannel(idx).getChName();
            }
            mPlayer.playChannel(cs);
            mHandler.removeMessages(FADE_OUT);
        }
    }

    /**
     * Replays the current channel from the same offset: the position goes to setStartTime, then
     * playChannel(null) starts it again. The HD toggle uses this to keep the user's place.
     */
    private void restartPlayChannelWithCurrentTime() {
        if (mPlayer == null) {
            return;
        }
        if (mPlayer.canDoTimeShifting()) {
            int currentPosition = mPlayer.getCurrentPosition();
            mPlayer.setStartTime(currentPosition);
            mPlayer.playChannel(null);
            mHandler.removeMessages(FADE_OUT);
        }
    }

    @Override
    public void setChannelName(String name) {
        mChannelName = name;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Lists are restored when enabling and saved when disabling, matching show and hide.
        if (enabled) {
            restoreListPositions();
        } else {
            saveListPostions();
        }

        // Every transport control and both bars get the flag first. disableUnsupportedButtons at
        // the end then turns off the directions the player cannot seek.
        if (mGoTimeButton != null) {
            mGoTimeButton.setEnabled(enabled);
        }
        if (mPauseButton != null) {
            mPauseButton.setEnabled(enabled);
        }
        if (mFfwdButton != null) {
            mFfwdButton.setEnabled(enabled);
        }
        if (mFfwd5Button != null) {
            mFfwd5Button.setEnabled(enabled);
        }
        if (mRewButton != null) {
            mRewButton.setEnabled(enabled);
        }
        if (mRew5Button != null) {
            mRew5Button.setEnabled(enabled);
        }

        if (mProgress != null) {
            mProgress.setEnabled(enabled);
        }
        if (mVolume != null) {
            mVolume.setEnabled(enabled);
        }

        // mPlayer is used without a null check, so setMediaPlayer has to be called before this.
        boolean isDVR = mPlayer.isDVR();

        if (mProgress != null) {
            // The seek bar and time label appear only for an enabled DVR channel. A player that
            // cannot seek forward is at live, so the bar is pinned to max and the label reads
            // Live.
            if (isDVR && enabled) {
                mProgress.setVisibility(View.VISIBLE);
                if (!mPlayer.canSeekForward()) {
                    mProgress.setProgress(mProgress.getMax());
                }
            } else {
                mProgress.setVisibility(View.INVISIBLE);
            }
        }
        if (mSeekBarLockView != null) {
            // The lock over the seek bar shows on DVR channels for users who are not subscribers,
            // whether or not the controller is enabled.
            if (isDVR && !isSubscribed) {
                mSeekBarLockView.setVisibility(View.VISIBLE);
            } else {
                mSeekBarLockView.setVisibility(View.GONE);
            }
        }


        if (mCurrentTime != null) {
            if (isDVR && enabled) {
                mCurrentTime.setVisibility(View.VISIBLE);
                if (!mPlayer.canSeekForward()) {
                    mCurrentTime.setText(mContext.getString(R.string.live));
                }
            } else {
                mCurrentTime.setVisibility(View.INVISIBLE);
            }
        }

        if (mDVRBannerLayout != null) {
            // Each hint banner shows on DVR channels while its feature has not been used, based on
            // the flags read at init.
            if (isDVR && !mIsDVRUsed) {
                mDVRBannerLayout.setVisibility(View.VISIBLE);
            } else {
                mDVRBannerLayout.setVisibility(View.GONE);
            }
        }
        if (mFwdBwdBannerLayout != null) {
            if (isDVR && !mIsFwdBwdUsed) {
                mFwdBwdBannerLayout.setVisibility(View.VISIBLE);
            } else {
                mFwdBwdBannerLayout.setVisibility(View.GONE);
            }
        }

        // The guide button is enabled only when the guide has entries for the current channel
        // name.
        boolean isTVGuideExist = TVGuideManager.getInstance(mContext, mTVGuideUrl, false).isTVGuideExistForChannel(mChannelName);
        mTvGuideButton.setEnabled(isTVGuideExist);

        // The HD toggle is visible only when the stream has an HQ variant, and enabled only for
        // subscribers on an enabled controller. setChecked fires onCheckedChanged, which restarts
        // nothing because the states match.
        mHDToggleButton.setEnabled(enabled && isSubscribed && mPlayer.isHQ());
        boolean isHQChecked = (mPlayer.getQuality() == 1) && mPlayer.isHQ();
        mHDToggleButton.setChecked(isHQChecked);
        mHDToggleButton.setVisibility(mPlayer.isHQ() ? View.VISIBLE : View.GONE);

        disableUnsupportedButtons();
        updatePausePlay();
        super.setEnabled(enabled);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(VideoControllerView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(VideoControllerView.class.getName());
    }

    private void showSkipTimeView() {
        // The pending skip is shown in minutes with a sign, for example +5 or -3. Zero shows 0.
        mSkipTimeTextView.setVisibility(View.VISIBLE);
        String skipTimeText = (mCurrentSkipTime > 0 ? "+" + mCurrentSkipTime.toString() : mCurrentSkipTime.toString());
        mSkipTimeTextView.setText(skipTimeText);
    }

    private void hideSkipTimeView() {
        // Clears the label and disables all four skip buttons until setEnabled enables them again.
        mSkipTimeTextView.setVisibility(View.INVISIBLE);
        mSkipTimeTextView.setText("0");
        mFfwdButton.setEnabled(false);
        mRewButton.setEnabled(false);
        mFfwd5Button.setEnabled(false);
        mRew5Button.setEnabled(false);
    }

    /**
     * FADE_OUT hides the controller and SKIP_TIME performs the collected skip. Timeouts are in
     * milliseconds: 5 seconds of inactivity before hiding, and a 1 second pause after the last
     * skip press.
     */
    private static final int FADE_OUT = 1;
    private static final int SKIP_TIME = 3;
    private static final int sDefaultTimeout = 5000;
    private static final int sSkipTimeout = 1000;

    /**
     * Created as a field initializer, so it exists before any constructor body runs and before any
     * listener can post to it.
     */
    private Handler mHandler = new MessageHandler(this);

    /**
     * Static, holding the view through a WeakReference, so delayed messages in the queue do not
     * keep the view reachable. Messages for a collected view, or for a view without a player, are
     * dropped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<VideoControllerView> mView;

        MessageHandler(VideoControllerView view) {
            mView = new WeakReference<VideoControllerView>(view);
        }
        @Override
        public void handleMessage(Message msg) {
            VideoControllerView view = mView.get();
            if (view == null || view.mPlayer == null) {
                return;
            }

            int pos;
            switch (msg.what) {
                case FADE_OUT:
                    view.hide();
                    break;
                // Refreshes and posts itself again only while showing, playing and not dragging,
                // so a pause or hide stops the loop until show() sends a new one. The delay is
                // 1000 - pos % 1000 ms, and Java's remainder keeps the sign: pos 0 gives 1000 ms,
                // and pos -1800 gives 1000 - (-800) = 1800 ms.
                case SHOW_PROGRESS:
                    pos = view.setProgress();
                    if (!view.mDragging && view.mShowing && view.mPlayer.isPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
                // Runs 1 second after the last skip press. It converts the collected minutes to
                // seconds and seeks once; for example, position -120 with skip -5 seeks to -120 -
                // 300 = -420.
                case SKIP_TIME:
                    view.hideSkipTimeView();
                    int curpos = view.mPlayer.getCurrentPosition();
                    curpos += view.mCurrentSkipTime * 60;
                    view.mCurrentSkipTime = 0;
                    view.mPlayer.seekTo(curpos);
                    view.setProgress();
            }
        }
    }

    /**
     * Accepts another backward minute only while the pending target is still inside the rewind
     * buffer, checked with the offset before this press. With duration 3600, position -3000 and
     * nothing pending, 3000 < 3600 allows it. Each accepted press restarts the 1 second SKIP_TIME
     * delay, so quick presses add up into one seek.
     */
    private void skipBackInMin(int minutes) {
        if (mPlayer.canDoTimeShifting()) {
            Integer duration = mPlayer.getDuration();
            Integer lastPossibleSkip = (Integer.valueOf(mPlayer.getCurrentPosition()) + mCurrentSkipTime*60) * -1;
            if (lastPossibleSkip < duration) {
                mCurrentSkipTime -= minutes;
                showSkipTimeView();
                mHandler.removeMessages(SKIP_TIME);
                mHandler.sendEmptyMessageDelayed(SKIP_TIME, sSkipTimeout);
            }
            mHandler.removeMessages(FADE_OUT);
        }
    }

    /**
     * Accepts another forward minute only while the pending target is still behind live. At
     * position -120 with +1 pending, -120 + 60 = -60 < 0 allows +2, which targets 0, and a further
     * press is refused.
     */
    private void skipForwardInMin(int minutes) {
        if (mPlayer.canDoTimeShifting()) {
            Integer lastPossibleSkip = (Integer.valueOf(mPlayer.getCurrentPosition()) + mCurrentSkipTime*60);
            if (lastPossibleSkip < 0) {
                mCurrentSkipTime += minutes;
                showSkipTimeView();
                mHandler.removeMessages(SKIP_TIME);
                mHandler.sendEmptyMessageDelayed(SKIP_TIME, sSkipTimeout);
            }
            mHandler.removeMessages(FADE_OUT);
        }
    }

    /**
     * Sets the picker to now. setHour and setMinute are used from Android M on, and the older
     * setters before that.
     */
    private void updateTimePicker() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(UtilsManager.currentTimeMillis());
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTimePicker.setHour(h);
            mTimePicker.setMinute(m);
        } else {
            mTimePicker.setCurrentHour(h);
            mTimePicker.setCurrentMinute(m);
        }
    }

    private View.OnClickListener mDoneListener = new View.OnClickListener() {
        public void onClick(View v) {
            doDone();
        }
    };

    private View.OnClickListener mPauseListener = new View.OnClickListener() {
        // Toggles playback, then resets the fade-out.
        public void onClick(View v) {
            doPauseResume();
            show(sDefaultTimeout);
        }
    };

    private View.OnClickListener mFullScreenListener = new View.OnClickListener() {
        public void onClick(View v) {
            doToggleFullscreen();
            show(sDefaultTimeout);
        }
    };

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            if (mPlayer.canDoTimeShifting()) {
                long t = mPlayer.getDuration();
                long newposition = (t * mProgress.getProgress()) / 1000L;
                newposition -= t;
                mPlayer.seekTo((int) newposition);
                setCurrentTimeText((int)t, (int)newposition);
            } else {
                mProgress.setProgress(mProgress.getMax());
                mCurrentTime.setText(mContext.getString(R.string.live));
            }
            setDVRUsed();
            mDragging = false;
            // The fade-out is scheduled again only once the drag ends.
            show(sDefaultTimeout);
        }
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            show(sDefaultTimeout);
            mHandler.removeMessages(FADE_OUT);
            mDragging = true;
            mHandler.removeMessages(SHOW_PROGRESS);
        }
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (mPlayer == null) {
                return;
            }
            if (fromuser==false) {
                return;
            }
            long t = mPlayer.getDuration();
            long newposition = (t * progress) / 1000L;
            newposition -= t;

            setCurrentTimeText((int)t, (int)newposition);
        }
    };

    private SeekBar.OnSeekBarChangeListener mVolumeSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // Re-reads the real stream volume after the drag, so the thumb matches the whole-step
            // level the stream actually took.
            mDragging = false;
            setVolumeProgress();
        }
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            mDragging = true;
        }
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (mPlayer == null) {
                return;
            }
            if (fromuser==false) {
                return;
            }
            AudioManager aManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            int volume = aManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * progress / 1000;
            aManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
    };

    /**
     * The four skip listeners differ only in direction and step (1 or 5 minutes). Each press also
     * records skip use and closes the time picker.
     */
    private View.OnClickListener mRewListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mPlayer == null) {
                return;
            }
            skipBackInMin(1);
            setFwdBwdUsed();
        }
    };

    private View.OnClickListener mRew5Listener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mPlayer == null) {
                return;
            }
            skipBackInMin(5);
            setFwdBwdUsed();
        }
    };

    private View.OnClickListener mFfwdListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mPlayer == null) {
                return;
            }
            skipForwardInMin(1);
            setFwdBwdUsed();
        }
    };

    private View.OnClickListener mFfwd5Listener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mPlayer == null) {
                return;
            }
            skipForwardInMin(5);
            setFwdBwdUsed();
        }
    };

    private View.OnClickListener mTvGuideListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Opening the guide slides the banners and the left, right and bottom control bars
            // off-screen and slides the guide in. mCloseButtonListener plays the reverse.
            mTimePickerLayout.setVisibility(View.INVISIBLE);
            // Each banner is moved only when its feature is unused, that is, only when it may be
            // showing.
            if (!mIsDVRUsed) {
                // RELATIVE_TO_SELF -2 moves the view up by twice its own height; the next banner
                // uses 2 to move down.
                TranslateAnimation an = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, -2f);
                an.setDuration(1000);

                mDVRBannerLayout.startAnimation(an);
                mDVRBannerLayout.setVisibility(View.GONE);
            }
            if (!mIsFwdBwdUsed) {
                TranslateAnimation an = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 2f);
                an.setDuration(1200);

                mFwdBwdBannerLayout.startAnimation(an);
                mFwdBwdBannerLayout.setVisibility(View.GONE);
            }

            // The right bar leaves by two of its widths to the right, the left bar two widths to
            // the left and the bottom bar two heights down. The guide then enters from two widths
            // to the left.
            TranslateAnimation an = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 2f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f);
            an.setDuration(1000);

            mControlBarRightLayout.startAnimation(an);
            mControlBarRightLayout.setVisibility(View.GONE);

            an = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, -2f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f);
            an.setDuration(1000);

            mControlBarLeftLayout.startAnimation(an);
            mControlBarLeftLayout.setVisibility(View.GONE);

            an = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 2f);
            an.setDuration(1000);

            mControlBarBottomLayout.startAnimation(an);
            mControlBarBottomLayout.setVisibility(View.GONE);

            an = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, -2f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f);
            an.setDuration(1000);

            mTVGuideLayout.startAnimation(an);
            mTVGuideLayout.setVisibility(View.VISIBLE);

            TVGuideManager tvm = TVGuideManager.getInstance(mContext, mTVGuideUrl, false);
            // The player's duration is in seconds and the guide takes milliseconds; the long
            // multiply keeps long durations from overflowing int.
            mchannelGuideList = tvm.getGuideItemsListForChannel(mChannelName, mPlayer.getDuration()*1000L);
            // Saved for the adapter's isEnabled and for mCloseButtonListener, so both use the DVR
            // state from when the guide opened.
            isChannelDVR = mPlayer.isDVR();

            mTVGuideList.setAdapter(new TVGuideArrayAdapter(mContext, mchannelGuideList));
            // Delayed 100 ms so the list has laid out its rows. Scrolling to the current item plus
            // half the visible count brings the current programme near the middle. For example,
            // item 5 with rows 0 to 8 visible targets 5 + 4 = 9, and a target past the end falls
            // back to 5.
            mTVGuideList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TVGuideManager tvm = TVGuideManager.getInstance(mContext, mTVGuideUrl, false);
                    int idx = tvm.getCurrentItemIndex(mchannelGuideList);
                    int sidx = (mTVGuideList.getLastVisiblePosition()-mTVGuideList.getFirstVisiblePosition())/2 + idx;
                    if (sidx >= mchannelGuideList.size() || sidx < idx) sidx = idx;
                    mTVGuideList.smoothScrollToPosition(sidx);
                }
            }, 100);

            mHandler.removeMessages(FADE_OUT);
            mHandler.sendEmptyMessageDelayed(FADE_OUT, sDefaultTimeout);
        }
    };

    private View.OnClickListener mCloseTimePickerListener = new View.OnClickListener() {
        // Closes the picker and restarts the fade-out.
        public void onClick(View v) {
            mTimePickerLayout.setVisibility(View.INVISIBLE);
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendEmptyMessageDelayed(FADE_OUT, sDefaultTimeout);
        }
    };

    private View.OnClickListener mGoPickedTimeListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (!mPlayer.canDoTimeShifting()) return;

            // Both times are counted in seconds from midnight with seconds ignored, so d is how
            // far back the most recent occurrence of the picked time lies.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(UtilsManager.currentTimeMillis());
            int h = c.get(Calendar.HOUR_OF_DAY);
            int m = c.get(Calendar.MINUTE);
            int sd = h*3600+m*60;

            int td;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                h = mTimePicker.getHour();
                m = mTimePicker.getMinute();
            } else {
                h = mTimePicker.getCurrentHour();
                m = mTimePicker.getCurrentMinute();
            }
            td = h*3600+m*60;

            // seconds between the picked time and now, wrapping over midnight
            Integer d = sd-td;
            // For example, at 00:10 with 23:50 picked, sd=600 and td=85800, so d=-85200, and
            // adding 86400 gives 1200 seconds back.
            if (d < 0) d += 24*3600;
            // Picking the current minute (d equal to 0) seeks nothing and leaves the picker open.
            // A target older than the buffer is clamped to the full duration; for example, 3 hours
            // back with a 1 hour buffer seeks to -3600.
            if (d != 0) {
                Integer duration = mPlayer.getDuration();
                if (d > duration) d = duration;
                mPlayer.seekTo(d*-1);
                setProgress();
                mTimePickerLayout.setVisibility(View.INVISIBLE);
            }

            mHandler.removeMessages(FADE_OUT);
            mHandler.sendEmptyMessageDelayed(FADE_OUT, sDefaultTimeout);
        }
    };

    private View.OnClickListener mGoTimeListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mPlayer == null) {
                return;
            }
            // Toggles the picker and resets it to the current time each time it opens.
            if (mTimePickerLayout.getVisibility() == View.VISIBLE) {
                mTimePickerLayout.setVisibility(View.INVISIBLE);
            } else {
                updateTimePicker();
                mTimePickerLayout.setVisibility(View.VISIBLE);
            }
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendEmptyMessageDelayed(FADE_OUT, sDefaultTimeout);
        }
    };

    private View.OnClickListener mLiveListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mPlayer == null) {
                return;
            }
            // Returns to live and closes the picker. The Live label and button follow on the next
            // setProgress.
            mPlayer.goLive();
            mTimePickerLayout.setVisibility(View.INVISIBLE);
        }
    };

    private View.OnClickListener mPreviousListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mPlayer == null) {
                return;
            }
            // Plays the stored index. doPlayChannel first stores the channel being left, so
            // repeated presses swap between two channels. With nothing stored, -1 reaches
            // doPlayChannel and playChannel receives null.
            int idx = mSharedPreferences.getInt("previouschpos", -1);
            doPlayChannel(idx);
            mTimePickerLayout.setVisibility(View.INVISIBLE);
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendEmptyMessageDelayed(FADE_OUT, sDefaultTimeout);
        }
    };

    private View.OnClickListener mCloseButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Reverses mTvGuideListener, and each view returns from where it went. The banners use
            // the isChannelDVR value captured when the guide opened.
            if (isChannelDVR && !mIsDVRUsed) {
                TranslateAnimation an = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, -2f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f);
                an.setDuration(1000);

                // The banners are brought back only on a DVR channel while their feature is still
                // unused, as setEnabled shows them.
                mDVRBannerLayout.startAnimation(an);
                mDVRBannerLayout.setVisibility(View.VISIBLE);
            }
            if (isChannelDVR && !mIsFwdBwdUsed) {
                TranslateAnimation an = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 2f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f);
                an.setDuration(900);

                mFwdBwdBannerLayout.startAnimation(an);
                mFwdBwdBannerLayout.setVisibility(View.VISIBLE);
            }

            // The bars slide back from two widths right, two widths left and two heights below.
            // The guide leaves two widths to the left.
            TranslateAnimation an = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 2f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f);
            an.setDuration(1000);

            mControlBarRightLayout.startAnimation(an);
            mControlBarRightLayout.setVisibility(View.VISIBLE);

            an = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -2f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f);
            an.setDuration(1000);

            mControlBarLeftLayout.startAnimation(an);
            mControlBarLeftLayout.setVisibility(View.VISIBLE);

            an = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 2f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f);
            an.setDuration(1000);

            mControlBarBottomLayout.startAnimation(an);
            mControlBarBottomLayout.setVisibility(View.VISIBLE);

            an = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, -2f);
            an.setDuration(1000);

            mTVGuideLayout.startAnimation(an);
            mTVGuideLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Feeds the channel list from ChannelListManager's visible channels. Rows are identified only
     * by position, and getItem returns null.
     */
    public class ImageAdapter extends BaseAdapter {
        private ChannelListManager clm;
        public ImageAdapter(){
            clm = ChannelListManager.getInstance(mContext);
        }

        @Override
        public int getCount() {

            return clm.visibleChannelsCount();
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
            StatefulImageView imageView;
            // Reuses the recycled row view when one is passed in, and inflates a new one
            // otherwise.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                imageView = (StatefulImageView) inflater.inflate(R.layout.item_list_image, null);
            } else {
                imageView = (StatefulImageView) convertView;
            }
            String imagePath = clm.getVisibleChannel(position).getImage();
            // The image base address is rebuilt for every row from the msip preference and the
            // base_image_url format. ImageLoader then fills the row from that base and the
            // channel's image path.
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("com.calritec.uyaniktv.defaults", Context.MODE_PRIVATE);
            String baseImageUrl = String.format(mContext.getString(R.string.base_image_url), sharedPreferences.getString("msip", ""));
            ImageLoader.getInstance(mContext).displayImage(baseImageUrl, imagePath, imageView);
            return imageView;
        }
    }

    /**
     * Guide items for the current channel, loaded when the guide opens. The row tap and the scroll
     * runnable read it by position.
     */
    private ArrayList<TVGuideManager.GuideItem> mchannelGuideList = null;
    private boolean isChannelDVR;

    /**
     * Each GuideItem builds its own row and reports its row type. getViewTypeCount returns the
     * number of RowType values so that row recycling keeps the types apart.
     */
    public class TVGuideArrayAdapter extends ArrayAdapter<TVGuideManager.GuideItem> {
        private List<TVGuideManager.GuideItem> items;
        private LayoutInflater mInflater;

        public TVGuideArrayAdapter(Context context, List<TVGuideManager.GuideItem> objects) {
            super(context, 0, objects);
            items = objects;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount() {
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
            // Rows can be clicked only for a DVR channel, and then only as the item itself allows.
            if (isChannelDVR) {
                return items.get(position).isEnabled();
            } else {
                return false;
            }
        }
    }

    /**
     * Called from hide and from setEnabled(false). Both lists are used without null checks.
     */
    void saveListPostions() {
        channelListFVP = mChannelList.getFirstVisiblePosition();
        tvGuideFVP = mTVGuideList.getFirstVisiblePosition();
    }

    /**
     * Called from show and from setEnabled(true). setSelection jumps to the saved row without
     * animation.
     */
    void restoreListPositions() {
        mChannelList.setSelection(channelListFVP);
        mTVGuideList.setSelection(tvGuideFVP);
    }
}
