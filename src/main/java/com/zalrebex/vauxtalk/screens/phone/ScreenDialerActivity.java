package com.zalrebex.vauxtalk.screens.phone;

import android.os.Bundle;
import android.view.View;

import com.zalrebex.vauxtalk.AbstractZangiActivity;
import com.zalrebex.vauxtalk.R;

/**
 * Hosts the dialer (DialerFragment), opened from the recents tab button and from tel: links.
 */
public class ScreenDialerActivity extends AbstractZangiActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_fragment_activity);
        findViewById(R.id.layout_top).setVisibility(View.GONE);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.main_layout_general, new DialerFragment()).commit();
        }
    }
}
