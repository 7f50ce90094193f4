/*
 * Shows the per-minute price for calling one phone number and lets the user place that call as a
 * call-out or a callback. onCreateView binds the views and reads the number from the hosting
 * activity's intent. It then wires the close, callback and call-out buttons, normalizes the number
 * and starts loadCallBalance. loadCallBalance fetches the price off the main thread and fills in
 * the flag and price views when the fetch returns. Each call button is shown only when its feature
 * flag is set, and both buttons act on the number exactly as read from the intent.
 */
package com.zalrebex.vauxtalk.screens.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.model.country.CountryNameResolver;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiUserBalance;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;

import java.io.IOException;

public class CallRateInfoFragment extends ZangiBaseFragment { 	
	
	private final String TAG = CallRateInfoFragment.class.getCanonicalName();
	private TextView closeButton;
	private TextView contactPhoneView;
	private ImageView flagImageView; 
	private TextView countryNameView;
	private TextView callOutPriceView;
	/**
	 * Read once per instance from AppConstants; when it is false, onCreateView hides the call-out
	 * button and attaches no click handler. callBackEnabled below works the same way for the
	 * callback button.
	 */
	private boolean callOutEnabled = AppConstants.featureFlagF;
	private boolean callBackEnabled = AppConstants.featureFlagG;
	private TextView callBackPriceView;
	private View rootView;
	private RelativeLayout progressLayout;
	private ProgressBar progressBar;
	private FrameLayout loaderFrame;
	
	/**
	 * Shows the loader frame, then asks ZangiHttpService for the call price on a background
	 * thread; the view updates run in onPostExecute on the UI thread. The number passed in is the
	 * normalized form from onCreateView and is sent on as it is, even when normalization returned
	 * null.
	 */
	private void loadCallBalance(final String contactCallNumber) {
		loaderFrame.setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, ServiceResult<ZangiUserBalance>>() {
			
			@Override
			protected ServiceResult<ZangiUserBalance> doInBackground(Void... params) {
				ServiceResult<ZangiUserBalance> serviceResult = null;
				try {
					serviceResult = ZangiHttpService.getInstance().getCallPrice(contactCallNumber, true);
				} catch (IOException e) {
					e.printStackTrace();
				}				
				return serviceResult;
			}
			protected void onPostExecute(ServiceResult<ZangiUserBalance> result) {
				super.onPostExecute(result);
				// The loader is hidden before the checks below, so it does not stay visible when
				// the request fails.
				loaderFrame.setVisibility(View.GONE);				
				if(result == null) {
					showToast(R.string.not_connected_server_error);
					return;
				}
				if(result.getBody() == null) {
					showToast(R.string.not_connected_server_error);
					return;
				}
				// The flag is chosen from the country name resolved from the response's currency
				// code, not from the phone number.
				String countryName =  CountryNameResolver.getInstance().getCountryName(result.getBody().getCurrencyCode());
				flagImageView.setImageBitmap(AppUtils.loadFlagBitmap(countryName));				
				// Formats with the default locale, so the decimal separator can vary; for example,
				// a balance of 0.057 becomes "0.06" and is shown as "0.06 " plus the currency code
				// and the per-minute suffix string.
				String balanceString1 = String.format("%.2f", result.getBody().getBalance().doubleValue());
				if(callOutPriceView != null)
					callOutPriceView.setText(balanceString1 + (" " + result.getBody().getCurrencyCode() + ZangiMainApplication.getContext().getString(R.string.value_minute)));
			}
		}.execute();		
	}
	
	 protected void hideProgress() {
		 progressLayout.setVisibility(View.GONE);
	 }
	 
	/**
	 * Normalizes the number with the user's zip code; an unparsable number or an unregistered
	 * audio service ends in a toast and no call. Otherwise it sets the CALL_OUT_ACTION config flag
	 * before starting the call. Only when startCall returns non-null does it store the raw number
	 * under the given config key.
	 */
	public void callOut(String nuber) {	
		String phoneNumber = PhoneNumberUtils.getNumberDigits(nuber, getZipCode());
		if(phoneNumber == null) {
			showToast(R.string.invalid_number);
			return;
		}	
		if(!getAudioService().isRegistered()) {
			showToast(R.string.not_connected_system_error);
			return;
		}
		NotificationController.getInstance().getConfigurationService().putBoolean("CALL_OUT_ACTION", true);
		if(startCall(nuber, phoneNumber, true) != null) {
			getConfigService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", nuber, true);			
		}
	}
	
	/**
	 * Shows the progress overlay first and hands the same views to makeCallBack; a false return
	 * hides the overlay again at once.
	 */
	public void callBack(String nuber) {	
		showProgress(progressLayout, rootView, progressBar);
		if (!makeCallBack(nuber, progressLayout, rootView)) {
			 hideProgress();
        }
	}
	
 	@Override
 	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
 		rootView = inflater.inflate(R.layout.rate_layout_info_call, container, false);
 		closeButton = (TextView) rootView.findViewById(R.id.close_rate_screen);
 		contactPhoneView = (TextView) rootView.findViewById(R.id.contact_phone_number);
 		flagImageView = ((ImageView) rootView.findViewById(R.id.flage_image_view));
 		countryNameView = (TextView) rootView.findViewById(R.id.country_name_code);
 		callOutPriceView = (TextView) rootView.findViewById(R.id.call_out_price);
 		callBackPriceView = (TextView) rootView.findViewById(R.id.call_back_price);
 		LinearLayout callOutLayout = (LinearLayout) rootView.findViewById(R.id.call_out_button);
 		LinearLayout callbackLayout = (LinearLayout) rootView.findViewById(R.id.callback_button);
 		loaderFrame = (FrameLayout) rootView.findViewById(R.id.pogress_loader);
 		
 		progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        progressBar.setProgress(0);
 		// Assumes the hosting activity was started with extras holding the number under
 		// getRatesInfoNumberAction; if the extras bundle is missing, this line throws.
 		Bundle bundle = getActivity().getIntent().getExtras();
 		final String phoneNumber = bundle.getString(AppConstants.getRatesInfoNumberAction);
 		contactPhoneView.setText(phoneNumber);

 		closeButton.setOnClickListener(new View.OnClickListener() {

 			@Override
 			public void onClick(View v) {
 				getActivity().finish();
 			}
 		});
 		
 		if(callBackEnabled) {
 			callbackLayout.setVisibility(View.VISIBLE);
 			callbackLayout.setOnClickListener(new View.OnClickListener() {
 				@Override
 				public void onClick(View v) {
 					callBack(phoneNumber);
 				}
 			});
 		} else
 			callbackLayout.setVisibility(View.GONE);
 		
 		if(callOutEnabled) {
 			callOutLayout.setVisibility(View.VISIBLE);
 			callOutLayout.setOnClickListener(new View.OnClickListener() {
 				@Override
 				public void onClick(View v) {
 					callOut(phoneNumber);
 				}
 			});
 		} else
 			callOutLayout.setVisibility(View.GONE);
 		
 		// The price lookup uses the digits-only form, while the label and both buttons keep the
 		// raw string.
 		final String cellCallNumber = PhoneNumberUtils.getNumberDigits(phoneNumber, getZipCode());
 		loadCallBalance(cellCallNumber);
 		return rootView;
 	}	
}
