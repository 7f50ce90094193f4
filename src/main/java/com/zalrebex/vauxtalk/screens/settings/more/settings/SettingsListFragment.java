/*
 * ListFragment that lists feature flags from AppConstants as switch rows through
 * FunctionalitySwitchAdapter. onViewCreated builds 24 CheckedItem entries, each labelled with a
 * flag name and checked from that flag's current value, with two entries fixed to false. The
 * adapter gets the list and is attached to the fragment's ListView. The save button only shows a
 * restart toast.
 */
package com.zalrebex.vauxtalk.screens.settings.more.settings;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.adapter.FunctionalitySwitchAdapter;
import com.zalrebex.vauxtalk.model.CheckedItem;
import com.zalrebex.zangi.core.util.AppConstants;

import java.util.ArrayList;
import java.util.List;

public class SettingsListFragment extends ListFragment {
    /**
     * Null until onViewCreated runs. The save handler checks for both null and empty.
     */
    List<CheckedItem> switchItems;

    /**
     * Created with this fragment as well as a context and given its items through setItems.
     */
    FunctionalitySwitchAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Because onCreateView is overridden, ListFragment's getListView only works if this layout
        // holds a ListView with the id android.R.id.list.
        View view =inflater.inflate(R.layout.app_functionality_switcher, container,false);

        view.findViewById(R.id.save_configurations).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchItems != null && !switchItems.isEmpty()){
                }

                // The toast appears on every tap, whether or not any items exist.
                Toast.makeText(getActivity(), "Please Restart Application", Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
         // Built here rather than in onCreateView because getListView, used at the end, needs the
         // created view.
         adapter = new FunctionalitySwitchAdapter(this, getContext());
        // Insertion order below is the display order on screen.
        switchItems = new ArrayList<>();

        CheckedItem checkedItem1 = new CheckedItem();
        // Each checked state copies the AppConstants value at the moment the view is created.
        // Later changes to the constants do not update an existing row.
        checkedItem1.setChecked(AppConstants.IS_STICKER_MARKET_ENABLED);
        checkedItem1.setText("IS_STICKER_MARKET_ENABLED");
        switchItems.add(checkedItem1);

        CheckedItem checkedItem2 = new CheckedItem();
        checkedItem2.setChecked(AppConstants.IS_CALL_FORWARDING_ENABLED);
        checkedItem2.setText("IS_CALL_FORWARDING_ENABLED");
        switchItems.add(checkedItem2);

        CheckedItem checkedItem3 = new CheckedItem();
        checkedItem3.setChecked(AppConstants.IS_MY_FREE_MINUTES_ENABLED);
        checkedItem3.setText("IS_MY_FREE_MINUTES_ENABLED");
        switchItems.add(checkedItem3);

        CheckedItem checkedItem4 = new CheckedItem();
        checkedItem4.setChecked(AppConstants.IS_GET_FREE_STICKERS);
        checkedItem4.setText("IS_GET_FREE_STICKERS");
        switchItems.add(checkedItem4);

        CheckedItem checkedItem5 = new CheckedItem();
        checkedItem5.setChecked(AppConstants.IS_CALL_HISTORY_ON);
        checkedItem5.setText("IS_CALL_HISTORY_ON");
        switchItems.add(checkedItem5);

        CheckedItem checkedItem6 = new CheckedItem();
        checkedItem6.setChecked(AppConstants.IS_VIDEO_ENABLED);
        checkedItem6.setText("IS_VIDEO_ENABLED");
        switchItems.add(checkedItem6);

        CheckedItem checkedItem7 = new CheckedItem();
        checkedItem7.setChecked(AppConstants.IS_CALL_BACK_ENABLED);
        checkedItem7.setText("IS_CALL_BACK_ENABLED");
        switchItems.add(checkedItem7);

        CheckedItem checkedItem8 = new CheckedItem();
        checkedItem8.setChecked(AppConstants.IS_CALL_OUT_ENABLED);
        checkedItem8.setText("IS_CALL_OUT_ENABLED");
        switchItems.add(checkedItem8);

        CheckedItem checkedItem9 = new CheckedItem();
        checkedItem9.setChecked(AppConstants.IS_LOW_BANDWIDTH_ENABLED);
        checkedItem9.setText("IS_LOW_BANDWIDTH_ENABLED");
        switchItems.add(checkedItem9);

        CheckedItem checkedItem10 = new CheckedItem();
        // This row does not read a constant and always starts unchecked.
        checkedItem10.setChecked(false);
        checkedItem10.setText("IS_VOIP_BLOCKING_ENABLED");
        switchItems.add(checkedItem10);

        CheckedItem checkedItem11 = new CheckedItem();
        checkedItem11.setChecked(AppConstants.IS_GETTING_STARTED_ENABLED);
        checkedItem11.setText("IS_GETTING_STARTED_ENABLED");
        switchItems.add(checkedItem11);

        CheckedItem checkedItem12 = new CheckedItem();
        checkedItem12.setChecked(AppConstants.IS_WHY_APP_ENABLED);
        checkedItem12.setText("IS_WHY_APP_ENABLED");
        switchItems.add(checkedItem12);

        CheckedItem checkedItem13 = new CheckedItem();
        checkedItem13.setChecked(AppConstants.SEND_REQUEST_BY_APP_PATH);
        // The label does not match the constant: the row reads SEND_REQUEST_BY_ZANGI_PATH but
        // reflects AppConstants.SEND_REQUEST_BY_APP_PATH.
        checkedItem13.setText("SEND_REQUEST_BY_ZANGI_PATH");
        switchItems.add(checkedItem13);

        CheckedItem checkedItem14 = new CheckedItem();
        checkedItem14.setChecked(AppConstants.IS_RATES_INFO);
        checkedItem14.setText("IS_RATES_INFO");
        switchItems.add(checkedItem14);

        CheckedItem checkedItem15 = new CheckedItem();
        checkedItem15.setChecked(AppConstants.IS_RATES_INFO_ACTIVITY);
        checkedItem15.setText("IS_RATES_INFO_ACTIVITY");
        switchItems.add(checkedItem15);

        CheckedItem checkedItem16 = new CheckedItem();
        checkedItem16.setChecked(AppConstants.IS_LANGUAGE);
        checkedItem16.setText("IS_LANGUAGE");
        switchItems.add(checkedItem16);

        CheckedItem checkedItem17 = new CheckedItem();
        checkedItem17.setChecked(AppConstants.IS_ASK_FOR_INVITE);
        checkedItem17.setText("IS_ASK_FOR_INVITE");
        switchItems.add(checkedItem17);

        CheckedItem checkedItem18 = new CheckedItem();
        checkedItem18.setChecked(AppConstants.IS_AUDIO_PIN);
        checkedItem18.setText("IS_AUDIO_PIN");
        switchItems.add(checkedItem18);

        CheckedItem checkedItem19 = new CheckedItem();
        checkedItem19.setChecked(AppConstants.IS_FB);
        checkedItem19.setText("IS_FB");
        switchItems.add(checkedItem19);

        CheckedItem checkedItem20 = new CheckedItem();
        checkedItem20.setChecked(AppConstants.CAN_DELETE_REFERRAL);
        checkedItem20.setText("CAN_DELETE_REFERRAL");
        switchItems.add(checkedItem20);

        CheckedItem checkedItem21 = new CheckedItem();
        // Like IS_VOIP_BLOCKING_ENABLED, this row has no backing constant and always starts
        // unchecked.
        checkedItem21.setChecked(false);
        checkedItem21.setText("IS_REFERRAL");
        switchItems.add(checkedItem21);

        CheckedItem checkedItem22 = new CheckedItem();
        checkedItem22.setChecked(AppConstants.IS_PASSWORD_ENABLE);
        checkedItem22.setText("IS_PASSWORD_ENABLE");
        switchItems.add(checkedItem22);

        CheckedItem checkedItem23 = new CheckedItem();
        checkedItem23.setChecked(AppConstants.IS_PROMO_CODE);
        checkedItem23.setText("IS_PROMO_CODE");
        switchItems.add(checkedItem23);


        CheckedItem checkedItem24 = new CheckedItem();
        checkedItem24.setChecked(AppConstants.IS_NOTIFY_WHO_JOINS);
        checkedItem24.setText("IS_NOTIFY_WHO_JOINS");
        switchItems.add(checkedItem24);

        // Items are handed over before the adapter is attached, so the list shows all 24 rows on
        // its first layout.
        adapter.setItems(switchItems);


        // Targets the ListView inflated from app_functionality_switcher and found through
        // android.R.id.list.
        getListView().setAdapter(adapter);
    }
}
