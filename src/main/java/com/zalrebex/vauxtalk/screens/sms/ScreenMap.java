/*
 * Shows a shared location on a map. In onResume it reads latitude and longitude from float extras
 * of the launching intent (0 when absent) and asks the Geocoder for the first address line at that
 * point. It then adds a marker at the point with that text and moves the camera there at zoom 15.
 */
package com.zalrebex.vauxtalk.screens.sms;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;

import com.zalrebex.vauxtalk.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ScreenMap extends ChatSubActivity {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_map);
		
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map));
		GoogleMap mMap = mapFragment.getMap();
		
		float lat = getIntent().getFloatExtra("latitude", 0);
		float lon = getIntent().getFloatExtra("longitude", 0);
		
		// Stays empty when the lookup throws or finds nothing, so the marker is still added,
		// carrying an empty string.
		String address = "";
		Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(this, Locale.getDefault());

        try {
            // 1 is the maximum number of results to return
            addresses = geocoder.getFromLocation(lat, lon, 1);

        	if (addresses != null && addresses.size() > 0) {
	            String addressStr = addresses.get(0).getAddressLine(0) + " ";
	            address = addressStr;
        	}

        } catch (IOException e) {
            e.printStackTrace();
        }
		
		// When the fragment returns no map, nothing is drawn.
		if (mMap != null) {
			
			LatLng coordinates = new LatLng(lat, lon);

			MarkerOptions marker = new MarkerOptions();
			marker.a(address);
			marker.position(coordinates);
			mMap.addMarker(marker);

			mMap.a(CameraUpdateFactory.newLatLngZoom(
					new LatLng(lat, lon), 15));

		}
	}
	
	

}
