/*
 * Guide overview screen that sends the user either to the DVR player or to the detailed guide
 * screen, each time passing the channel URL, display name and guide name under the same three
 * extra keys; only the detailed screen later adds a start time.
 */
package com.calritec.uyaniktv;

import android.content.Intent;

import com.calritec.uyaniktvmobillib.TVGuideViewActivity;

public class GoogleTVGuideViewActivity extends TVGuideViewActivity {
    @Override
    protected void startDVRPlayerActivity(String url, String name, String tvGuideName) {
        Intent intent = new Intent(this, GoogleDVRPlayerActivity.class);
        intent.putExtra("com.calritec.uyaniktv.CHANNEL_URL", url);
        intent.putExtra("com.calritec.uyaniktv.CHANNEL_NAME", name);
        intent.putExtra("com.calritec.uyaniktv.CHANNEL_TVGUIDE_NAME", tvGuideName);
        startActivity(intent);
    }

    @Override
    protected void startTVGuideDetailedViewActivity(String url, String name, String tvGuideName) {
        Intent intent = new Intent(this, GoogleTVGuideDetailedViewActivity.class);
        intent.putExtra("com.calritec.uyaniktv.CHANNEL_URL", url);
        intent.putExtra("com.calritec.uyaniktv.CHANNEL_NAME", name);
        intent.putExtra("com.calritec.uyaniktv.CHANNEL_TVGUIDE_NAME", tvGuideName);
        startActivity(intent);
    }
}
