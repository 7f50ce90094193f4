package com.zalrebex.vauxtalk;

import android.os.Bundle;

import com.zalrebex.vauxtalk.screens.settings.WhyZangiFragment;

/**
 * Hosts the "why VauxTalk" introduction pager opened from the More tab; its close button
 * finishes this activity.
 */
public class WhyZangiFragmentActivity extends AbstractZangiActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_info_activity);
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout_general, new WhyZangiFragment()).commit();
		}
	}
}
