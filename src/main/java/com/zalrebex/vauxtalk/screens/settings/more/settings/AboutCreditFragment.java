/*
 * Shows the about-credit settings screen. The constructor tags the fragment with the ABOUT_CREDIT
 * screen type. onCreateView inflates the layout, looks up its text views and sets right-to-left
 * text direction on them through ViewUtils.
 */
package com.zalrebex.vauxtalk.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.util.ViewUtils;

public class AboutCreditFragment extends ZangiBaseFragment {

	TextView aboutCreditText;
	TextView aboutZangiOutText;
	TextView aboutCreditExtraText;

	public AboutCreditFragment() {
		setCurrentScreen(ScreenType.ABOUT_CREDIT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.about_credit_layout, container, false);

		aboutCreditText = (TextView) rootView.findViewById(R.id.about_credit_text);
		aboutZangiOutText = (TextView) rootView.findViewById(R.id.about_zangi_out_text);
		ViewUtils.setRtlTextDirection(aboutCreditText);
		ViewUtils.setRtlTextDirection(aboutZangiOutText);
		ViewUtils.setRtlTextDirection(aboutCreditExtraText);
		return rootView;
	}
}
