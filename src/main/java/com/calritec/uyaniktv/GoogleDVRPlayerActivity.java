/*
 * Player activity that differs from its base only in how the subscription reminder is shown: a
 * dialog fragment carries the member message, its OK button closes the player and opens the store
 * manager, and its No button just cancels the dialog.
 */
package com.calritec.uyaniktv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import com.calritec.uyaniktvmobillib.DVRPlayerActivity;

public class GoogleDVRPlayerActivity extends DVRPlayerActivity {

    private static final String TAG = "GoogleDVRPlayerActivity";

    public static class SubscriptionAlertDialogFragment extends DialogFragment {

        /**
         * The message travels in the arguments bundle so it is still there if the fragment is
         * recreated.
         */
        public static SubscriptionAlertDialogFragment newInstance(String memberHTML) {
            SubscriptionAlertDialogFragment frag = new SubscriptionAlertDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", memberHTML);
            frag.setArguments(args);
            return frag;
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
                                    // The player is finished first so that it is not left under
                                    // the store screen; the store is still started through this
                                    // fragment.
                                    getActivity().finish();
                                    Intent store = new Intent(getActivity(), GoogleStoreManagerActivity.class);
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

    @Override
    protected void showSubscriptionAlert(String memberHTML) {
        // show() commits normally, so it can throw if the activity has already saved its state;
        // any exception is logged and the reminder is skipped.
        try {
            DialogFragment dialogFragment = SubscriptionAlertDialogFragment.newInstance(memberHTML);
            dialogFragment.show(getSupportFragmentManager(), "dialog");
        } catch (Exception e) {
            Log.e(TAG, "showSubscriptionAlertDialog", e);
        }
    }
}
