package com.calritec.uyaniktvmobillib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Base of the player's controller: holds the player, the anchor it is shown on and the shared
 * state, and leaves the widgets to the subclass.
 */
public abstract class BaseControllerView extends FrameLayout {

    public interface MediaPlayerControl {
        void start();
        void pause();
        int getDuration();
        int getCurrentPosition();
        void seekTo(int pos);
        boolean isPlaying();
        int getBufferPercentage();
        boolean isSeeking();
        boolean canPause();
        boolean canSeekBackward();
        boolean canSeekForward();
        boolean canDoTimeShifting();
        boolean isDVR();
        boolean isHQ();
        int getQuality();
        void setQuality(int quality);
        boolean isFullScreen();
        void toggleFullScreen();
        void done();
        void setStartTime(int startTime);
        void playChannel(String channel);
        void goLive();
    }

    protected MediaPlayerControl mPlayer;
    protected Context mContext;
    protected ViewGroup mAnchor;
    protected View mRoot;
    protected boolean mShowing;
    protected boolean mDragging;
    protected boolean mInitializing;
    protected boolean mUseFastForward;
    protected boolean mFromXml;
    protected String mChannelName;

    public BaseControllerView(Context context) {
        super(context);
    }

    public BaseControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void setMediaPlayer(MediaPlayerControl player);
    protected abstract View makeControllerView();
    protected abstract void initControllerView(View v);
    public abstract void showActivityCircle(boolean show);
    public abstract void show();
    public abstract void show(int timeout);
    public abstract void hide();
    public abstract void initializeAndShowView();
    public abstract void setChannelName(String name);

    /**
     * Keeps the view the controller is shown on and fills this view with a new controller.
     */
    public void setAnchorView(ViewGroup view) {
        mAnchor = view;
        removeAllViews();
        addView(makeControllerView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The player is ready: touches work again and the controller shows with its timeout.
     */
    public void initializationDone() {
        mInitializing = false;
        show();
    }

    /**
     * Rebuilds the controller for the channel now set, as when the player first showed it.
     */
    public void updateChannelController() {
        setAnchorView(mAnchor);
        initializeAndShowView();
    }
}
