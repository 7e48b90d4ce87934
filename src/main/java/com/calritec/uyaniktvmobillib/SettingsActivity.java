/*
 * Shows one toggle bound to the "serveroptimizationv2" flag in the preferences file shared with
 * the account screen. The toggle starts from the stored value, true when none is stored, and each
 * change is written back at once.
 */
package com.calritec.uyaniktvmobillib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

public class SettingsActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

	private ToggleButton mOptimizationButton;
	
	@Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.ac_settings );
        setTitle( getString( R.string.settings_title ));
        SharedPreferences sharedPreferences = getSharedPreferences( "com.calritec.uyaniktv.defaults", 0 );
	    boolean isOptimizated = sharedPreferences.getBoolean( "serveroptimizationv2", true );
        mOptimizationButton = (ToggleButton)findViewById( R.id.toggleOptimizationButton );
		mOptimizationButton.setEnabled( true );
		mOptimizationButton.setChecked( isOptimizated );
	    // The listener is attached after setChecked, so showing the stored value does not trigger
	    // a write.
	    mOptimizationButton.setOnCheckedChangeListener( this );
	}

	@Override
	public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) 
	{
		// Whenever the checked state change we update preferences
		SharedPreferences sharedPreferences = getSharedPreferences( "com.calritec.uyaniktv.defaults", 0 );
		// commit writes synchronously, so the next reader of the file sees the new value.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean( "serveroptimizationv2", isChecked);
		editor.commit();
	}	
}
