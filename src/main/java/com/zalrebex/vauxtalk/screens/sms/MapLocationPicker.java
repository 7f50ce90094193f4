/*
 * Lets the user send a location from a conversation. Each resume looks up the newest last-known
 * fix among the enabled providers, stores it in the location field and marks it on the map
 * fragment. The send button reads that field, so it sends whatever fix the latest resume found;
 * with none it shows the GPS alert and stays open. No location updates are requested, so the fix
 * changes only when the screen resumes.
 */
package com.zalrebex.vauxtalk.screens.sms;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import com.zalrebex.vauxtalk.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalrebex.zangi.core.util.Logger;

/**
 * Picks the location to send in a chat: the device's last known position, shown with a marker.
 * Send returns it to the conversation as double extras "latitude" and "longitude".
 */
public class MapLocationPicker extends ChatSubActivity {

    private static final String TAG = MapLocationPicker.class.getCanonicalName();
    /**
     * Null until onResume finds a fix, and null again if a later resume finds none; the send
     * button depends on it.
     */
    private Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_location_picker);
        findViewById(R.id.send_location_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (location == null) {
                    showCustomAlert(R.string.GPS_text);
                    return;
                }
                Intent result = new Intent();
                result.putExtra("latitude", location.getLatitude());
                result.putExtra("longitude", location.getLongitude());
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Looked up again on every resume, not once in onCreate.
        location = findLastLocation();
        GoogleMap map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // With no map or no fix nothing is drawn, yet a fix that was found can still be sent.
        if (map != null && location != null) {
            LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
            map.addMarker(new MarkerOptions().position(point));
            map.a(CameraUpdateFactory.newLatLngZoom(point, 15));
        }
    }

    /**
     * The newest fix any provider has.
     */
    private Location findLastLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // getProviders(true) lists only enabled providers; the fix with the largest getTime
            // wins, so a fix at time 5000 replaces one at 3000 whatever provider each came from.
            for (String provider : manager.getProviders(true)) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        return best;
    }
}
