/*
 * Lists the stickers of one pack in a ListView, grouped by box. The pack id comes from the
 * arguments written by newInstance, and the field value is the fallback. onCreateView fetches the
 * pack and its boxes from the sticker service and turns each box's images into a list of
 * StickerItem. It then gives the list of groups to StickersAdapter.
 */
package com.zalrebex.vauxtalk.screens.stikers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.adapter.StickersAdapter;
import com.zalrebex.zangi.core.model.sticker.BoxImage;
import com.zalrebex.zangi.core.model.sticker.Bucket;
import com.zalrebex.zangi.core.model.sticker.BucketBox;

import java.util.ArrayList;
import java.util.List;

public class StickerPackFragment extends Fragment {

    private static final String logTag = StickerPackFragment.class.getSimpleName();
    private ListView stickersList;
    private int packId;
    private StickerItem currentSticker;
    private ArrayList<StickerItem> currentStickers;
    private ArrayList<ArrayList<StickerItem>> stickerGroups;
    private StickersAdapter adapter;
    public static StickerPackFragment newInstance(int id){
        StickerPackFragment pack = new StickerPackFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        pack.setArguments(args);
        // The field is set directly as well as in the arguments; only the arguments survive
        // re-creation of the fragment by the system.
        pack.packId = id;
        return pack;
    }

    public StickerPackFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sticker_extended_view, container, false);

        stickersList = (ListView) view.findViewById(R.id.stickers_list_view);
        if (getArguments() != null) {
            // The argument value wins, and the field is used only when the key is absent.
            packId = getArguments().getInt("id", packId);
        }

        final Bucket b = NotificationController.getInstance().getStickerService().getStickerPack(packId);

        stickerGroups = new ArrayList<ArrayList<StickerItem>>();
        // An unknown pack leaves stickerGroups empty, so the adapter gets no rows.
        if (b != null){
            List<BucketBox> boxes = NotificationController.getInstance().getStickerService().getStickerItems(b.getId());
            for (int i = 0; i < boxes.size(); i++){
                List<BoxImage> boxImages = boxes.get(i).getImages();
                currentStickers = new ArrayList<StickerItem>();
                // A box with no images never reaches the completion check, so it adds no group.
                for (int j = 0; j < boxImages.size(); j++){
                    currentSticker = new StickerItem();
                    currentSticker.setName(boxImages.get(j).getName());
                    // Image coordinates go into fields with other names: y position into position,
                    // y count into fileSize, x count into version and x position into stickerId.
                    currentSticker.setPosition(boxImages.get(j).getYPosition());
                    currentSticker.setFileSize(boxImages.get(j).getYCount());
                    currentSticker.setVersion(boxImages.get(j).getXCount());
                    currentSticker.setStickerId(boxImages.get(j).getXPosition());
                    currentStickers.add(currentSticker);
                    // a group is complete once every image of the box has been added
                    if (currentStickers.size() == boxImages.size()){
                        stickerGroups.add(currentStickers);
                    }
                }

            }

        }
        // The adapter gets both the application context and the activity, along with the pack id.
        adapter = new StickersAdapter(ZangiMainApplication.getContext(), stickerGroups, getActivity(), packId);
        stickersList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        return view;
    }
}
