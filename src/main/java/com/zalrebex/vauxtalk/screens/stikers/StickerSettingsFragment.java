/*
 * Shows the installed sticker packs as a multiple-choice list whose rows refresh rebuilds from the
 * packs list. The click listener copies a row's checked state into its Bucket, the long-click
 * listener records the dragged position, and the touch listener moves that Bucket within packs as
 * the finger moves, rebuilding the rows each time. onPause writes each pack's index as its sort id
 * and saves every pack, so the list order on leaving becomes the tab order.
 */
package com.zalrebex.vauxtalk.screens.stikers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.core.model.sticker.Bucket;
import com.zalrebex.zangi.core.service.StickerService;

import java.util.List;

/**
 * Sticker pack settings: the installed packs in their tab order; a tap shows or hides a pack's
 * tab, a long press picks a pack up and moving the finger drags it to another place. The order
 * and visibility are saved when the screen is left.
 */
public class StickerSettingsFragment extends Fragment {
    private List<Bucket> packs;
    private ArrayAdapter<String> adapter;
    private ListView listView;
    /**
     * Position of the pack being dragged, or INVALID_POSITION when no drag is under way; while
     * set, the touch listener consumes every event.
     */
    private int dragged = ListView.INVALID_POSITION;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        packs = getStickers().getStickerPacks();
        listView = new ListView(getActivity());
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice);
        listView.setAdapter(adapter);
        refresh();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list toggles the row's check before calling this listener, so isItemChecked
                // already gives the new state.
                packs.get(position).setShow(listView.isItemChecked(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                dragged = position;
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (dragged == ListView.INVALID_POSITION) {
                    // With no drag under way the event is left to the ListView, so scrolling and
                    // taps work as usual.
                    return false;
                }
                int over = listView.pointToPosition((int) event.getX(), (int) event.getY());
                if (event.getAction() == MotionEvent.ACTION_MOVE && over != ListView.INVALID_POSITION && over != dragged) {
                    // Removing and then inserting at over shifts the packs in between: dragging
                    // index 0 over index 2 turns [A, B, C] into [B, C, A].
                    packs.add(over, packs.remove(dragged));
                    // The dragged pack now sits at over, so the next move is measured from its new
                    // place.
                    dragged = over;
                    refresh();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Lifting or cancelling ends the drag; the order reached so far is kept.
                    dragged = ListView.INVALID_POSITION;
                }
                return true;
            }
        });
        return listView;
    }

    private void refresh() {
        // Check marks are held by position in the ListView, not in the adapter, so after a move
        // each index gets its pack's isShow again.
        adapter.clear();
        for (int i = 0; i < packs.size(); i++) {
            adapter.add(packs.get(i).getTitle());
            listView.setItemChecked(i, packs.get(i).isShow());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause and saves every pack even when nothing changed; the sort id is the
        // current index, so the pack in row 2 gets sort id 2.
        for (int i = 0; i < packs.size(); i++) {
            packs.get(i).setSortId(i);
            getStickers().updateBucket(packs.get(i));
        }
    }

    private static StickerService getStickers() {
        return ServiceEngine.getInstance().getStickerService();
    }
}
