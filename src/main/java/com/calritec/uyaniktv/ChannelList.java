/*
 * Channel list screen that plugs concrete activities into the shared base list: a tapped row's
 * visible channel is looked up and handed to the DVR player as address, display name and guide
 * name extras, while the store and TV guide actions open their own activities. When a subscription
 * reminder is needed, a dialog fragment shows the member message and its OK button leads to the
 * store manager.
 */
package com.calritec.uyaniktv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.calritec.uyaniktvlib.ChannelListManager;
import com.calritec.uyaniktvlib.ChannelsSAXParser;
import com.calritec.uyaniktvmobillib.BaseChannelList;

public class ChannelList extends BaseChannelList {

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        // Assigned before super.onCreate so the value is already set while the base class runs its
        // own creation steps.
        appType = getString(R.string.app_type);
        super.onCreate(pSavedInstanceState);
        // Shows the Up arrow and lets the home icon be tapped.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void startDVRPlayerActivity(int rowPosition) {
        ChannelListManager channelManager = ChannelListManager.getInstance(this);
        try {
            // rowPosition indexes the currently visible channels; any exception from the lookup or
            // the launch is logged and no player starts.
            ChannelsSAXParser.Channel channel = channelManager.getVisibleChannel(rowPosition) ;
            Intent channelList2DVRPlayerIntent = new Intent(this, GoogleDVRPlayerActivity.class);
            // The three extra keys match those sent by both guide screens, so the player receives
            // the same fields whichever screen starts it.
            channelList2DVRPlayerIntent.putExtra("com.calritec.uyaniktv.CHANNEL_URL", channel.getAddress());
            channelList2DVRPlayerIntent.putExtra("com.calritec.uyaniktv.CHANNEL_NAME", channel.getChName());
            channelList2DVRPlayerIntent.putExtra("com.calritec.uyaniktv.CHANNEL_TVGUIDE_NAME", channel.getName());
            startActivity(channelList2DVRPlayerIntent);
        } catch (Exception e) {
            Log.e("ChannelList", "startDVRPlayerActivity Exception", e);
        }
    }

    @Override
    protected void showSubscriptionAlert(String memberHTML) {
        // Committed with state loss allowed, so the dialog can still be added after the activity
        // has saved its state; in that case it is not restored if the activity is recreated.
        DialogFragment dialogFragment = SubscriptionAlertDialogFragment.newInstance(memberHTML);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialogFragment, null);
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void openStoreManager() {
        startActivity(new Intent(this, GoogleStoreManagerActivity.class));
    }

    @Override
    protected void startTVGuideViewActivity() {
        startActivity(new Intent(this, GoogleTVGuideViewActivity.class));
    }

    public static class SubscriptionAlertDialogFragment extends DialogFragment {

        /**
         * Keeps the message in the fragment arguments rather than in a field, so it survives the
         * fragment being recreated by the system.
         */
        public static SubscriptionAlertDialogFragment newInstance(String memberHTML) {
            SubscriptionAlertDialogFragment frag = new SubscriptionAlertDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", memberHTML);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Puts a fixed placeholder entry into the saved state before the superclass writes its
            // own; nothing in this class reads it back.
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
                    "WORKAROUND_FOR_BUG_19917_VALUE");
            super.onSaveInstanceState(outState);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            String message = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.usermessage_dialog_reminder)
                    .setMessage(message)
                    .setNeutralButton(R.string.usermessage_dialog_ok,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton)
                                {
                                    // The neutral OK button opens the store manager; AlertDialog
                                    // dismisses itself after the click.
                                    Intent store = new Intent(mActivity, GoogleStoreManagerActivity.class);
                                    startActivity(store);
                                }
                            })
                    .setNegativeButton(R.string.usermessage_dialog_no,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton)
                                {
                                    dialog.cancel();
                                }
                            })
                    .create();
        }
    }
}
