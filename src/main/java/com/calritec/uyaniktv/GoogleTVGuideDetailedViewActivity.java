/*
 * Detailed guide screen that opens the DVR player with the channel URL, name and guide name plus a
 * long start time extra, using the same keys as the channel list.
 */
package com.calritec.uyaniktv;

import android.content.Intent;

import com.calritec.uyaniktvmobillib.TVGuideDetailedViewActivity;

public class GoogleTVGuideDetailedViewActivity extends TVGuideDetailedViewActivity {
    @Override
    protected void startDVRPlayerActivity(String url, String name, String tvGuideName, long channelStartTime) {
        Intent intent = new Intent(this, GoogleDVRPlayerActivity.class);
        intent.putExtra("com.calritec.uyaniktv.CHANNEL_URL", url);
        intent.putExtra("com.calritec.uyaniktv.CHANNEL_NAME", name);
        intent.putExtra("com.calritec.uyaniktv.CHANNEL_TVGUIDE_NAME", tvGuideName);
        intent.putExtra("com.calritec.uyaniktv.CHANNEL_START_TIME", channelStartTime);
        startActivity(intent);
    }
}
