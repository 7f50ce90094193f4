/*
 * Runs a phone keypad screen. Key presses play DTMF tones and insert characters at the cursor of a
 * number field, and after every edit the text size is stepped down or up to fit the field's width.
 * A separate action button does one of two things: it recalls the last dialed number into an empty
 * field, or it opens a bottom sheet whose three rows start an audio call, a message or a call-out.
 * The account manager holds shared state: the last dialed number is stored under one key and read
 * back on empty action presses and on return from the call screen (FROM_CALL_ACTIVITY). onCreate
 * must load the menu labels and icons before onCreateView builds the sheet adapter from them.
 */
package com.zalrebex.vauxtalk.screens.phone;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.adapter.BottomSheetAdapter;
import com.zalrebex.vauxtalk.listeners.PositionListener;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.screens.contacts.CallTypeBottomSheet;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.util.ViewHelper;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;
import com.zalrebex.zangi.core.util.StringUtils;

public class DialerFragment extends ZangiBaseFragment {

	private final String logTag = DialerFragment.class.getCanonicalName();
	private EditText numberField;
	private View mainDialerLayout;
	private RelativeLayout progressLayout;
	/**
	 * Scratch copy of the field text, refreshed at the start of every keypad click.
	 */
	private String numberText;
	private String callFromText;
	private String callOutText;
	private String videoCallText;
	private String messageFromText;
	private String callBackFromText;
	/**
	 * Ceiling for fitTextSize. It stays 0 until onCreateView records the layout's starting text
	 * size, so any earlier fitTextSize call returns at its range check, because the field's real
	 * size is above 0.
	 */
	private float maxTextSize = 0;
	private FragmentActivity hostActivity;
	
	private ProgressBar progressBar;
	private FrameLayout addButtonLayout;
	
	private FrameLayout deleteButtonLayout;
	private AudioManager audioManager;
	Animation zoomInAnimation;
	Animation zoomIn2Animation;
	
    private int audioCallIcon;
    private int videoCallIcon;
    private int messageIcon;
    private int zangiOutIcon;
    private int callBackIcon;

    private CallTypeBottomSheet actionDialog;

    /**
     * Number captured when the action sheet opens. It is handed to handleAction when a sheet row
     * is picked.
     */
    private String pendingNumber;

    /**
     * Parallel arrays for the sheet rows: index 0 is audio call, 1 is message, 2 is call-out,
     * matching the cases in handleAction. Both are filled in onCreate.
     */
    private String[] menuLabels = null;
    private int[] menuIcons = null;
    
    
    private boolean callOutEnabled;

	private final View.OnClickListener keyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The view tag is the key code set in onCreateView: 0–9 are digits, 10 is star, 11 is
			// hash and 15 is delete. A tag that does not parse as an integer throws
			// NumberFormatException.
			int value = Integer.parseInt(v.getTag().toString());
			numberText = numberField.getText().toString();
			// Code 12 clears the field, but only while registered and when the field already holds
			// text.
			if (value == 12) {
				if (getSignalState().isRegistered() && !StringUtils.isEmpty(numberText)) {
					setNumber(StringUtils.emptyString());
				}
			} else if (value == 15) {
				// delete key: removes the character before the cursor, or the last one
				int start = numberField.getSelectionStart();
				// A cursor at position 0 is treated as being at the end. With "123" and the cursor
				// at 0, start becomes 3, so the "3" is removed and the cursor lands at 2.
				if (start == 0) {
					start = numberField.length();
				}
				
				// The delete sound plays even when the field is empty and nothing gets removed.
				getPlaybackService().setSoundResource(R.raw.delete);
				getPlaybackService().playSound();
				// start is still 0 only for an empty field; then the text is left untouched.
				if (start > 0) {
					StringBuffer b = new StringBuffer(numberText);
					b.delete(start - 1, start);
					setNumber(b.toString());

					numberField.setSelection(start - 1);

					
				}
			} else {
				getPlaybackService().playDtmfTone(value);
				// Maps the code to its character: 10 gives "*", 11 gives "#", and anything else
				// gives the digit itself.
				String limitedNumber = value == 10 ? "*" : value == 11 ? "#" : Integer.toString(value);
				limitedNumber = AppUtils.formatPhoneNumber(limitedNumber);
				appendDigit(limitedNumber);
			}
		}
	};

	private void loadStrings() {
        callFromText = getString(R.string.call_from_message);
        videoCallText = getString(R.string.video_call);
        messageFromText = getString(R.string.message_from_message);
        callOutText = getString(R.string.call_out);
        callBackFromText = getString(R.string.call_back_from_message);
        menuLabels = new String[]{callFromText, messageFromText, callOutText};
    }

    private void loadIcons() {
        audioCallIcon = R.drawable.numpad_audiocall;
        videoCallIcon = R.drawable.numpad_videocall;
        messageIcon = R.drawable.numpad_message;
        zangiOutIcon = R.drawable.numpad_zangi_out;
        callBackIcon = R.drawable.numpad_callback;
        menuIcons = new int[]{audioCallIcon, messageIcon, zangiOutIcon};
    }

    /**
     * For an empty field, the stored last number is put back instead of dialing, or a prompt
     * appears if none is stored. For a non-empty field, the text is saved as the last number
     * before the registration check, so it is kept even when the call cannot start.
     */
    private void placeCall() {
        if (numberField.length() > 0) {
            // A null result from getNumberDigits marks the entry invalid. Here the result is used
            // only as that null test; it is computed again for startCall.
            String str = PhoneNumberUtils.getNumberDigits(numberField.getText().toString(), loadFavoriteContacts());
            if (str != null) {
                getAccountManager().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", numberField.getText().toString(), true);
                if (getSignalState().isRegistered()) {
                    // Marks the attempt as a call-out before startCall runs, matching sheet row 2.
                    getAccountManager().putBoolean("CALL_OUT_ACTION", true);
                    startCall(numberField.getText().toString(),
                            PhoneNumberUtils.getNumberDigits(numberField.getText().toString(), loadFavoriteContacts()), true);
                } else {
                    showToast(R.string.not_connected_system_error);
                }
            } else {
                showToast(R.string.invalid_number);
            }
        } else {
            if (getAccountManager().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "").length() > 0) {
                setNumber(getAccountManager().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
            } else {
                showToast(R.string.please_enter_calling_number);
            }
            
        }
    }
	
    // shrinks or grows the number text by 2px steps so that it fits the field width
    private void fitTextSize(String text, boolean isDeleted) {
        Paint p = new Paint();
        Rect bounds = new Rect();

        p.setTextAlign(Paint.Align.CENTER);
        
        p.setTextSize(numberField.getTextSize());

        p.getTextBounds(text, 0, text.length(), bounds);
        
        int width = Math.abs(bounds.left + bounds.right);
        // The target width is 7/8 of the measured field width; for example, an 800px field allows
        // 700px of text.
        int availableWidth = numberField.getMeasuredWidth() - numberField.getMeasuredWidth() / 8;
        
        if (availableWidth < 0) {
        	return;
        }
    	
        float textSize = numberField.getTextSize();
        // Only sizes from 2px up to maxTextSize are adjusted. A grow step can land just above
        // maxTextSize, and the next recursive call then stops here.
        if (textSize < 2 || textSize > maxTextSize) {
        	return;
        }
        
        // The flag is true when the edit added characters (see onTextChanged). Then the size only
        // drops, 2px per recursive call, until the text fits or the size reaches 2px. Example:
        // text 750px wide at 40px in a 700px slot drops to 38px and is measured again.
        if (isDeleted) {
        	if (width > availableWidth && textSize > 2) {
        		numberField.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 2);
                fitTextSize(text, true);
        	}
        	return;
        }
        
        // Otherwise the size only grows, 2px per call, while it is below maxTextSize and the text
        // is narrower than the slot.
        if (numberField.getTextSize() < maxTextSize && width < availableWidth) {
        	numberField.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 2);
            fitTextSize(text, false); 
        }
    }
    
	/**
	 * The field receives the raw string; the formatted version is only written to the log. Every
	 * setText fires the TextWatcher, which resizes the text.
	 */
	private void setNumber(String number) {
		String temp_number = AppUtils.formatPhoneNumber(number);
		Logger.info(logTag, "LOCALE_ number = " + number + " temp_number = " + temp_number);
		numberField.setText(number);
	}

	private void appendDigit(String digit) {
		int start = numberField.getSelectionStart();
		StringBuilder builder = new StringBuilder(numberField.getText().toString());
		// Input stops at 15 characters, and longer entries are dropped without notice. The
		// character goes in at the cursor and the cursor moves one place past it.
		if (numberField.length() < 15) {
			builder.insert(start, digit);
			setNumber(builder.toString());

			numberField.setSelection(start + 1);
		}
	}

    /**
     * Starts a call by number, stores that number as the last one dialed, then clears the field.
     */
    private void restoreNumber(String number) {
        setFavoritesOnly(false);
        startCallByNumber(number);
        getAccountManager().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
        setNumber("");
    }

    /**
     * index is the picked sheet row: 0 calls, 1 opens a conversation, 2 runs placeCall. Any other
     * value does nothing.
     */
    public void handleAction(int index, String number) {
        switch (index) {
            case 0:
                restoreNumber(number);
                break;
            case 1:
                startConversation(number, number, null, false);
                break;
            case 2:
                placeCall();
                break;
        }
    }

    public void showActionDialog(String number, Context context) {
        // The sheet is labelled with the field text, not the number argument. pendingNumber keeps
        // that text for handleAction after the user picks a row.
        pendingNumber = numberField.getText().toString();

        // Skipped while the sheet is already added, so repeated taps do not show the same fragment
        // instance again.
        if (!actionDialog.isAdded()) {
            actionDialog.setContactName(AppUtils.formatPhoneNumber(pendingNumber));
            actionDialog.show(hostActivity.getSupportFragmentManager(), "asd");
        }
    }
    
	private final View.OnClickListener videoCallListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With text present, the action sheet opens. With an empty field, the stored last
			// number is recalled and the cursor is put at its end, so the next key press appends
			// to it.
			if (numberField.length() > 0) {
                showActionDialog(numberField.getText().toString(), getActivity());
            } else {
				String number = getAccountManager().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "");
				setNumber(number);
				numberField.setSelection(numberField.length());
			}
		}
	};
	private InputMode inputMode;
	
	/**
	 * Sets the screen identity and starts in Numbers input mode, the mode in which onTextChanged
	 * toggles focusability.
	 */
	public DialerFragment() {
		this.setJid(logTag);
		this.setCurrentScreen(ScreenType.DIALER_T);
        callOutEnabled = AppConstants.DIALER_CALL_OUT;
		
		inputMode = InputMode.Numbers;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before onCreateView, which builds the sheet adapter from menuLabels and
		// menuIcons.
		loadIcons();
        loadStrings();
    }

	@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                       Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.screen_tab_dialer,
                                                                container, false);
        
        audioManager = (AudioManager) getActivity().getSystemService(android.content.Context.AUDIO_SERVICE);
        
        numberField = (EditText) view.findViewById(R.id.screen_tab_dialer_editText_number);
        buttonsMenu = (LinearLayout) view.findViewById(R.id.buttons_menu);

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
        	numberField.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        }
		zoomInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
		zoomIn2Animation = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in2);

        ViewHelper.setChildTagAndClick(view, R.id.button0, "0", "+", 0, keyListener);
        ViewHelper.setChildTagAndClick(view, R.id.button1, "1", "", 1, keyListener);
        ViewHelper.setChildTagAndClick(view, R.id.button2, "2", "ABC", 2, keyListener);
        ViewHelper.setChildTagAndClick(view, R.id.button3, "3", "DEF", 3, keyListener);
        ViewHelper.setChildTagAndClick(view, R.id.button4, "4", "GHI", 4, keyListener);
        ViewHelper.setChildTagAndClick(view, R.id.button5, "5", "JKL", 5, keyListener);
        ViewHelper.setChildTagAndClick(view, R.id.button6, "6", "MNO", 6, keyListener);
        ViewHelper.setChildTagAndClick(view, R.id.button7, "7", "PQRS", 7, keyListener);
        ViewHelper.setChildTagAndClick(view, R.id.button8, "8", "TUV", 8, keyListener);
        ViewHelper.setChildTagAndClick(view, R.id.button9, "9", "WXYZ", 9, keyListener);
        ViewHelper.setChildTagAndClick(view, R.id.button_shape, "#", "", 11, keyListener);
        ViewHelper.setChildTagAndClick(view, R.id.button_star, "*", "", 10, keyListener);

        ViewHelper.setViewTagAndClick(view, R.id.screen_tab_dialer_button_del_layout, 15, keyListener);

        ViewHelper.setViewTagAndClick(view, R.id.screen_tab_dialer_button_video, 13, videoCallListener);

        addButtonLayout = (FrameLayout) view.findViewById(R.id.screen_tab_dialer_button_add);
        deleteButtonLayout = (FrameLayout) view.findViewById(R.id.screen_tab_dialer_button_del_layout);
        mainDialerLayout = view.findViewById(R.id.main_dialer_layout);
        progressLayout = (RelativeLayout) view.findViewById(R.id.progress_layout);
        
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        progressBar.setProgress(0);
        
        // The field starts unfocusable; onTextChanged makes it focusable once an edit inserts
        // text.
        numberField.setFocusable(false);
        numberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters this edit inserted, not the text length. A
                // single-character deletion therefore reports 0 and takes the INVISIBLE branch.
                if(count > 0){
                	addButtonLayout.setVisibility(View.VISIBLE);
                    deleteButtonLayout.setVisibility(View.VISIBLE);
                } else {
                	addButtonLayout.setVisibility(View.INVISIBLE);
                	deleteButtonLayout.setVisibility(View.INVISIBLE);
                }
                
                if(inputMode == InputMode.Numbers) {
	                numberField.setFocusableInTouchMode(count > 0);
	                numberField.setFocusable(count > 0);
                }
                
                // The watcher is detached while fitTextSize runs and reattached afterwards. The
                // flag passed in is true when more characters were inserted than replaced.
                numberField.removeTextChangedListener(this);
                fitTextSize(s.toString(), count - before > 0);
                numberField.addTextChangedListener(this);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Long-pressing 0 inserts "+" at the cursor, still subject to the 15-character limit.
        view.findViewById(R.id.button0).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				appendDigit("+");
				return true;
			}
		});
        
      
        // Long-pressing delete clears the whole field in one step.
        deleteButtonLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				setNumber("");
				return true;
			}
		});

        addButtonLayout.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Acts only when text is present. The cast requires the host activity to be
				// ScreenDialerActivity; any other host throws ClassCastException.
				if(numberField.length() > 0){
					((ScreenDialerActivity)getActivity()).startNativeContactActivity(true, numberField.getText().toString());
				}
			}
		});
        
        // When returning from the call screen, the field is refilled with the stored last number.
        // onResume later clears the flag.
        if(getAccountManager().getBoolean("FROM_CALL_ACTIVITY", false)){
    		setNumber(getAccountManager().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
        }
        // Read after inflation, so the layout's starting text size becomes the ceiling for
        // fitTextSize.
        maxTextSize = numberField.getTextSize();
        hostActivity = getActivity();
        final BottomSheetAdapter sheetAdapter = new BottomSheetAdapter(getContext(), menuLabels, menuIcons);
        actionDialog = new CallTypeBottomSheet();
        // A row click in the sheet is routed to handleAction together with the number captured in
        // showActionDialog.
        actionDialog.setListener(new PositionListener() {
            @Override
            public void onPositionChanged(int position) {
                handleAction(position, pendingNumber);
            }
        });
        actionDialog.setAdapter(sheetAdapter);

        return view;
    }


	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void onPause() {
		Logger.d(logTag, "!!! onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		hideKeyboard(numberField);
		// The flag is consumed once here. Text longer than one character is cleared, and the
		// stored number is set 10 ms later through a Handler on the current thread's looper.
		if(getAccountManager().getBoolean("FROM_CALL_ACTIVITY", false)){
			getAccountManager().putBoolean("FROM_CALL_ACTIVITY", false);
			if(numberField.getText().length() > 1){
				numberField.getText().clear();
			}
			
        	new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
		    		setNumber(getAccountManager().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));	
				}
			}, 10);
        	
		}
	}
	

	@Override
	public void onStop() {
        super.onStop();
	}
	
	/**
	 * Only Numbers is ever assigned in this class; in that mode onTextChanged ties focusability to
	 * inserted text.
	 */
	enum InputMode {
	    Numbers,
	    Text
	}

    private LinearLayout buttonsMenu;
}
