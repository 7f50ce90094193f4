/*
 * Hosts a single CallRateInfoFragment in the rate info layout and closes the activity when the
 * back key is pressed.
 */
package com.zalrebex.vauxtalk;

import android.os.Bundle;
import android.view.KeyEvent;

import com.zalrebex.vauxtalk.screens.settings.CallRateInfoFragment;

public class RatesInfoActivity extends AbstractZangiActivity {
	
	private final String TAG = RatesInfoActivity.class.getCanonicalName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_info_activity);
		// On recreation the fragment manager restores the fragment added earlier, so returning
		// here avoids adding a second copy.
		if (savedInstanceState != null) return;
		
		CallRateInfoFragment fragment = new CallRateInfoFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.main_layout_general, fragment).commitAllowingStateLoss();
		// Runs the add at once, so the fragment is attached before onCreate returns.
		getSupportFragmentManager().executePendingTransactions();
	}
	
	@Override
	public boolean processKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				
				return true;
		}
		return false;
	}
}
