/*
 * Shows a non-cancelable alert with a message, an error or info title and icon, and one OK button
 * that can finish the calling activity. The factory methods store the activity, title, icon and
 * return flag in static fields shared by all instances. onCreateDialog and the click handler
 * therefore use whatever the most recent factory call set, so a factory call must come before the
 * dialog is created.
 */
package com.calritec.uyaniktvlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class UserAlertDialogFragment extends DialogFragment {

	private static Activity mActivity;
	private static boolean isReturning;
	private static String title;
	private static int icon;
	
	/**
	 * Builds a dialog whose OK button only dismisses it.
	 */
	public static UserAlertDialogFragment newInstance(final String alert, Activity activity, Boolean isError) {
		isReturning = false;
		return newBaseInstance(alert, activity, isError);
	}
	
	/**
	 * Builds a dialog whose OK button also finishes the activity passed in.
	 */
	public static UserAlertDialogFragment newReturningInstance(final String alert, Activity activity, Boolean isError) {
		isReturning = true;
		return newBaseInstance(alert, activity, isError);
	}
	
	/**
	 * The message travels in the fragment arguments, while the title and icon are resolved here
	 * from the activity's strings; isError is unboxed, so it must not be null.
	 */
	private static UserAlertDialogFragment newBaseInstance(final String alert, Activity activity, Boolean isError) {
		UserAlertDialogFragment frag = new UserAlertDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", alert);
		frag.setArguments(args);
		frag.setCancelable(false);
		mActivity = activity;
		if (isError) {
			title = mActivity.getString(R.string.usermessage_dialog_error);
			icon = android.R.drawable.ic_dialog_alert;
		} else {
			title = mActivity.getString(R.string.usermessage_dialog_info);
			icon = android.R.drawable.ic_dialog_info;	
		}
		return frag;
	}
	
	/**
	 * Reads the static flag at click time, so a later factory call changes what an already open
	 * dialog's OK button does.
	 */
	DialogInterface.OnClickListener mDialogClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (isReturning) {
				mActivity.finish();
			}
		};
	};
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String message = getArguments().getString("message");
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setIcon(icon);
		alertDialogBuilder.setTitle(title); 
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setNeutralButton(R.string.usermessage_dialog_ok, mDialogClickListener);
		
		return alertDialogBuilder.create();
	}
	
	/**
	 * Commits with state loss allowed, so showing the dialog after the activity has saved its
	 * state does not fail on that check; any IllegalStateException from the transaction is only
	 * logged, and the dialog is then not shown.
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
		try {
			FragmentTransaction ft = manager.beginTransaction();
			ft.add(this, tag);
			ft.commitAllowingStateLoss();
		} catch (IllegalStateException ise) {
			Log.d("UserAlertDialogFragment", "Exception", ise);
		}
	}

}
