/*
 * Shows a grid of smileys that edits the message input of the chat fragment. Tapping a smiley
 * appends its text label, drawn as its image, and the delete button sends a backspace. Both
 * listeners reach the input through getConversationFragment, which casts the host activity to
 * ChatActivity.
 */
package com.zalrebex.vauxtalk.screens.sms;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.adapter.SmileImageAdapter;
import com.zalrebex.vauxtalk.extended.DrawableImageSpan;
import com.zalrebex.vauxtalk.model.IndexedLabel;
import com.zalrebex.vauxtalk.screens.ChatActivity;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.util.SmileyList;

public class SmileGridFragment extends ZangiBaseFragment {
    private static final String TAG = SmileGridFragment.class.getSimpleName();
    private SmileImageAdapter adapter;

    public SmileGridFragment() {
        setJid(TAG);
        setCurrentScreen(ScreenType.SMILE_GRID);
    }

    // Sends a backspace to the message input.
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only a key-down event is sent; the input handles KEYCODE_DEL like a backspace and
            // removes the character or span before the cursor.
            getConversationFragment().messageInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        }
    };

    private ConversationFragment getConversationFragment(){
        return ((ChatActivity)getActivity()).getChatFragment();
    }

    // Appends the smiley's text code, shown as its image at two thirds of its size.
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int idx, long l) {
            IndexedLabel item = adapter.getItem(idx);

            SpannableString span = new SpannableString(item.getLabel());

            // The item's index is used as a drawable resource id.
            Drawable d = getResources().getDrawable(item.getIndex());
            // Divides before multiplying, so a 90×60 image becomes 60×40, and a width of 100
            // becomes 33 × 2 = 66.
            d.setBounds(0, 0, (d.getIntrinsicWidth()/3) * 2, (d.getIntrinsicHeight()/3) * 2);
            // The span covers the whole label, so the text stays the smiley code while the input
            // displays the image in its place.
            span.setSpan(new DrawableImageSpan(d, item.getLabel()), 0, item.getLabel().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            getConversationFragment().messageInput.append(span);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.smile_grid_fragment, container, false);

        ImageView deleteButton = (ImageView)view.findViewById(R.id.delete_button);

        // Builds the grid's items from a fresh SmileyList each time the view is created.
        adapter = new SmileImageAdapter(getActivity(), new SmileyList());
        GridView gridView = (GridView)view.findViewById(R.id.chat_smile_grid);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setTranscriptMode(GridView.TRANSCRIPT_MODE_DISABLED);
        gridView.setAdapter(adapter);

        deleteButton.setOnClickListener(deleteClickListener);
        return view;
    }

}
