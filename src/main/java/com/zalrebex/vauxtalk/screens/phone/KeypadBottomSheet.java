/*
 * Bottom-sheet dial pad used during a call: each key both appends its symbol to a read-only number
 * field and sends the matching DTMF tone to the active AvSession when there is one. The hang-up
 * listener is stored through setHangUpListener and attached to the hang-up button when the view is
 * created, so it must be set before the sheet is shown.
 */
package com.zalrebex.vauxtalk.screens.phone;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.util.ViewHelper;
import com.zalrebex.zangi.core.signal.AvSession;

/**
 * Dial keypad view as a bottom sheet that appears at the bottom of the screen.
 */

public class KeypadBottomSheet extends BottomSheetDialogFragment {
    private EditText numberField;
    private RelativeLayout closeButtonLayout;

    /**
     * Read once in onCreateView; setting it after the view exists does not change the button.
     */
    private View.OnClickListener hangUpListener;

    private final View.OnClickListener keyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The key's tag is parsed as an integer: 10 maps to "*", 11 to "#", and any other
            // value to its decimal string, for example tag 7 gives "7".
            int keyNumber = Integer.parseInt(v.getTag().toString());
            String code = null;
            if (keyNumber == 10) {
                code = "*";
            } else if (keyNumber == 11) {
                code = "#";
            } else {
                code = Integer.toString(keyNumber);
            }

            // The digit is appended even when no session is active; the tone is sent only when
            // AvSession reports an active session.
            appendDigit(code);
            if (AvSession.getActiveSession() != null)
                AvSession.getActiveSession().sendDtmf(code);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.keypad_bottom_sheet_layout, container, false);

        numberField = (EditText) view.findViewById(R.id.screen_tab_dialer_editText_number);

        // The field cannot take focus, so its text changes only through appendDigit.
        numberField.setFocusable(false);
        numberField.setFocusableInTouchMode(false);
        closeButtonLayout = (RelativeLayout) view.findViewById(R.id.close_button_layout);



        ViewHelper.setChildTagAndClick(view, R.id.button0, "0", "+", 0,
                keyClickListener);
        ViewHelper.setChildTagAndClick(view, R.id.button1, "1", "", 1,
                keyClickListener);
        ViewHelper.setChildTagAndClick(view, R.id.button2, "2", "ABC", 2,
                keyClickListener);
        ViewHelper.setChildTagAndClick(view, R.id.button3, "3", "DEF", 3,
                keyClickListener);
        ViewHelper.setChildTagAndClick(view, R.id.button4, "4", "GHI", 4,
                keyClickListener);
        ViewHelper.setChildTagAndClick(view, R.id.button5, "5", "JKL", 5,
                keyClickListener);
        ViewHelper.setChildTagAndClick(view, R.id.button6, "6", "MNO", 6,
                keyClickListener);
        ViewHelper.setChildTagAndClick(view, R.id.button7, "7", "PQRS", 7,
                keyClickListener);
        ViewHelper.setChildTagAndClick(view, R.id.button8, "8", "TUV", 8,
                keyClickListener);
        ViewHelper.setChildTagAndClick(view, R.id.button9, "9", "WXYZ", 9,
                keyClickListener);
        // The hash and star keys get 10 and 11, the values keyClickListener maps to "#" and "*".
        ViewHelper.setChildTagAndClick(view, R.id.button_shape, "#", "", 11,
                keyClickListener);
        ViewHelper.setChildTagAndClick(view, R.id.button_star, "*", "", 10,
                keyClickListener);

        ImageView hangImageButton = (ImageView)view.findViewById(R.id.view_call_trying_imageButton_hang);
        // Attaches whatever listener was stored before this point, which may be null if
        // setHangUpListener was never called.
        hangImageButton.setOnClickListener(hangUpListener);

        closeButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                   dismiss();
            }
        });
        return view;
    }

    public void setHangUpListener(View.OnClickListener listener){
        this.hangUpListener = listener;
    }

    /**
     * Inserts the key's text at the cursor and moves the cursor one place right, since every key
     * code is a single character. Example: text "12" with cursor at 2, pressing 3 gives "123" and
     * cursor 3. Once the field holds 15 characters further keys leave it unchanged, though the
     * DTMF tone is still sent.
     */
    private void appendDigit(String text) {
        int cursorPos = numberField.getSelectionStart();
        StringBuilder builder = new StringBuilder(numberField.getText().toString());
        if (numberField.length() < 15) {
            builder.insert(cursorPos, text);
            numberField.setText(builder.toString());
            numberField.setSelection(cursorPos + 1);
        }
    }
}
