/*
 * Runs the verification-code step of registration: it asks the server to send a code by SMS or
 * audio, counts down the wait, and registers the user once a 4-character code is typed. PinState
 * values drive both startTimer and updateUi, which switch the info text, the timer text and the
 * audio-pin link on and off. onCreateView must build the display strings and find the views before
 * it calls requestPin or startTimer, because both of those reach updateUi. Typing the fourth
 * character triggers verifyPin. On success verifyPin calls submitPin, which registers the user ID,
 * host-stored password and code, then moves the host to HTTP_REGISTRATION_OK.
 */
package com.zalrebex.vauxtalk.screens.register;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.VerifyCountDownTimer;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.util.DateTimeUtils;
import com.zalrebex.vauxtalk.util.DialogUtils;
import com.zalrebex.vauxtalk.util.ProgressDialogHelper;
import com.zalrebex.vauxtalk.util.ViewUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.callback.AsyncCallback;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.util.Logger;

import java.util.Locale;

public class EnterPinFragment extends ZangiBaseFragment {

    // region View variables
    private EditText pinEditText;
    private TextView infoText;
    private TextView timerText;
    private View audioPinView;
    private RegistrationHost navigator;
    // endregion View variables

    private CountDownTimer countDownTimer2;

    private final String TAG = EnterPinFragment.class.getCanonicalName();
    /**
     * Info strings are formatted with the user ID in onCreateView. The waiting strings stay format
     * patterns whose placeholder updateUi fills with the mm:ss time. spannablePart is the piece of
     * the info text that becomes clickable.
     */
    private String smsInfoText;
    private String smsWaitingText;
    private String spannablePart;
    private String smsInfoTextWithoutChange;
    private String audioInfoText;
    private String audioInfoTextWithoutChange;
    private String audioWaitingText;

    /**
     * The null check covers calls made before any countdown exists, such as the first requestPin,
     * or onDestroyView when no timer was ever started.
     */
    private void cancelTimer() {
        if (countDownTimer2 != null) {
            countDownTimer2.cancel();
        }
    }

    private void requestPin(final PinState state) {
        final String id = getNavigator3().getUserID();
        // Any state other than PIN_SMS asks for an audio code. The audio link's PIN_AUDIO_TIME
        // request is therefore audio, while the PIN_SMS request from onCreateView is not.
        final boolean isAudioPin = !state.equals(PinState.PIN_SMS);
        final String lang = Locale.getDefault().getLanguage();
        getRegistrationService().requestVerificationCode(id, lang, isAudioPin, new AsyncCallback() {
            @Override
            public Object onPreExecute() {
                // Disabling the audio link while the request runs stops a second tap from sending
                // another request.
                audioPinView.setEnabled(false);
                String message = "";
                // getResources throws IllegalStateException when the fragment is detached; the
                // progress dialog then shows with an empty message instead of failing.
                try {
                    message = getResources().getString(R.string.progress_text_get_verify);
                } catch (IllegalStateException | Resources.NotFoundException ex) {
                    Logger.error(TAG, ex.getMessage());
                }
                ProgressDialogHelper.showDialog(getActivity(), "", message, true);
                // Any running countdown is stopped before the new request, so an old timer cannot
                // switch the UI while the new code is pending.
                cancelTimer();
                Logger.d(TAG, "REGISTRATION getVerify() onPreExecute");
                return null;
            }

            @Override
            public Object onPostExecute(ServiceResult<?> result) {
                Logger.d(TAG, "REGISTRATION getVerify() onPostExecute");
                audioPinView.setEnabled(true);
                ProgressDialogHelper.dismissDialog();
                if (result != null) {
                    if (result.isOk()) {
                        // Success restarts the countdown for the requested state: 90 s for
                        // PIN_SMS, 20 s for PIN_AUDIO_TIME.
                        startTimer(state);
                    } else {
                        // The daily limit hides the info, timer and audio link. Any other failure
                        // shows an error and the audio link, so another code can be requested.
                        if (result.getMessage() != null && result.getMessage().equalsIgnoreCase("daily limit reached")) {
                            updateUi(PinState.PIN_LIMIT_REACHED, 0);
                            DialogUtils.showAlertDialog(getActivity(), R.string.audio_pin_limit_title,
                                    R.string.audio_pin_limit_message, R.string.close, null, false);
                        } else {
                            updateUi(PinState.PIN_AUDIO_INFO, 0);
                            showErrorDialog(R.string.not_connected_server_error);
                        }
                    }
                } else {
                    // A null result gets a retry dialog whose button repeats the request with the
                    // same state, for example PIN_SMS again.
                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPin(state);
                        }
                    };
                    DialogUtils.showAlertDialog(getActivity(), R.string.titel_zangi, R.string.not_connected, R.string.button_try_again, okListener, true);
                }
                return null;
            }
        });
    }

    /**
     * Time is shown as zero-padded mm:ss, so 20000 ms becomes "00:20" and 90000 ms "01:30". The info and
     * waiting strings used here are built in onCreateView, so this must not run before them.
     */
    private void updateUi(final PinState pinState, final long millisUntilFinished) {
        String time = DateTimeUtils.formatDuration(millisUntilFinished);
        switch (pinState) {
            case PIN_SMS: {

                // In manual-password mode the info text has no change link. Otherwise
                // spannablePart inside smsInfoText is made clickable and wired to
                // changeNumberSpan.
                if (getNavigator3().isPasswordManuallyMode()) {
                    infoText.setText(smsInfoTextWithoutChange);
                } else {
                    ViewUtils.setClickableSpan(infoText, smsInfoText, spannablePart, changeNumberSpan);
                }
                timerText.setText(String.format(smsWaitingText, time));

                infoText.setVisibility(View.VISIBLE);
                timerText.setVisibility(View.VISIBLE);
                audioPinView.setVisibility(View.GONE);
                break;
            }
            case PIN_AUDIO_TIME: {
                timerText.setText(String.format(audioWaitingText, time));
                infoText.setVisibility(View.GONE);
                timerText.setVisibility(View.VISIBLE);
                audioPinView.setVisibility(View.GONE);
                break;
            }
            case PIN_AUDIO_INFO: {
                if (getNavigator3().isPasswordManuallyMode()) {
                    infoText.setText(audioInfoTextWithoutChange);
                } else {
                    ViewUtils.setClickableSpan(infoText, audioInfoText, spannablePart, changeNumberSpan);
                }
                timerText.setText("");
                infoText.setVisibility(View.VISIBLE);
                timerText.setVisibility(View.GONE);
                audioPinView.setVisibility(View.VISIBLE);
                break;
            }
            // This state only hides the three views and leaves their text as it was.
            case PIN_LIMIT_REACHED: {
                infoText.setVisibility(View.GONE);
                timerText.setVisibility(View.GONE);
                audioPinView.setVisibility(View.GONE);
                break;
            }
        }

        Logger.d(TAG, "TIMER_TEXT = " + timerText.getText().toString());
    }

    /**
     * Builds a countdown for the given state. It starts from 20000 ms with an empty waiting
     * string. PIN_SMS switches to 90000 ms and the SMS waiting text; PIN_AUDIO_TIME keeps 20000 ms
     * with the audio waiting text. Any other state keeps the 20000 ms default.
     */
    private void startTimer(final PinState state) {
        cancelTimer();
        long initialTime = 20 * 1000;
        String waitingInfo = "";
        switch (state) {
            case PIN_SMS:
                initialTime = 90 * 1000;
                waitingInfo = smsWaitingText;
                audioPinView.setVisibility(View.VISIBLE);
                break;
            case PIN_AUDIO_TIME:
                waitingInfo = audioWaitingText;
                break;
            case PIN_AUDIO_INFO:
                break;
        }

        // Paints the starting time once before the countdown begins, for example "01:30" for
        // PIN_SMS.
        updateUi(state, initialTime);

        countDownTimer2 = new VerifyCountDownTimer(state, initialTime, 1000, timerText, waitingInfo) {
            @Override
            public void onCountdownDone(Object object) {
                cancel();
                // When the countdown ends, both SMS and audio waits fall back to PIN_AUDIO_INFO,
                // which shows the audio link so another audio code can be requested. An object
                // that is not a PinState changes nothing and only logs.
                if (object instanceof PinState) {
                    PinState obState = (PinState) object;
                    switch (obState) {
                        case PIN_SMS: {
                            updateUi(PinState.PIN_AUDIO_INFO, 0);
                            break;
                        }
                        case PIN_AUDIO_TIME:
                        case PIN_AUDIO_INFO: {
                            updateUi(PinState.PIN_AUDIO_INFO, 0);
                            break;
                        }
                    }
                }
                Logger.d(TAG, "REGISTRATION countDownTimer finalDialog()");
            }
        };
        countDownTimer2.start();
        // The keyboard opens on the code field so the code can be typed while the countdown runs.
        showKeyboard(pinEditText);
    }

    /**
     * First server check of the typed code. An ok result with the message "ERROR: invalide
     * verifycode", or a failed result with "Pin code is not valid", shows the verification-failed
     * dialog. Other failures show the server error, and only an accepted code goes on to
     * submitPin.
     */
    private void verifyPin(final String pin) {
        getRegistrationService().registerWithoutPassword(getNavigator3().getUserID(), pin, new AsyncCallback() {
            @Override
            public Object onPreExecute() {
                // The field is disabled during the call so further edits cannot start a second
                // verification.
                pinEditText.setEnabled(false);
                String msgText = "";
                try {
                    msgText = getResources().getString(R.string.progress_text_set_verify);
                } catch (IllegalStateException | Resources.NotFoundException ex) {
                    Logger.error(TAG, ex.getMessage());
                }
                ProgressDialogHelper.showDialog(getActivity(), "", msgText, true);

                return null;
            }

            @Override
            public Object onPostExecute(ServiceResult<?> result) {
                pinEditText.setEnabled(true);
                ProgressDialogHelper.dismissDialog();
                if (result != null) {
                    if (result.isOk()) {
                        if (result.getMessage() != null) {
                            if (result.getMessage().equals("ERROR: invalide verifycode")) {
                                DialogUtils.showAlertDialog(getActivity(), R.string.verification_failed_title, R.string.verification_failed_message,
                                        R.string.button_try_again, null, true);
                            } else {
                                submitPin(pin);
                            }
                        } else {
                            submitPin(pin);
                        }
                    } else {
                        if (result.getMessage() != null && result.getMessage().equals("Pin code is not valid")) {
                            DialogUtils.showAlertDialog(getActivity(), R.string.verification_failed_title, R.string.verification_failed_message,
                                    R.string.button_try_again, null, true);
                        } else {
                            showErrorDialog(R.string.not_connected_server_error);
                        }
                    }
                } else {
                    // A null result only shows a toast. The code stays in the field, which was
                    // enabled again above, so it can be edited and resubmitted.
                    showToast(R.string.not_connected_server_error);
                }
                return null;
            }
        });
    }

    /**
     * Second server call, which registers the user ID, the password stored on the host and the
     * code together. It uses the same message checks as verifyPin, and success moves the host to
     * HTTP_REGISTRATION_OK.
     */
    private void submitPin(final String pin) {
        final String userId = getNavigator3().getUserID();
        final String password = getNavigator3().getPassword();
        getRegistrationService().registerNumber(userId, password, pin, new AsyncCallback() {
            @Override
            public Object onPreExecute() {
                String dropText = "";
                try {
                    dropText = getResources().getString(R.string.progress_text_set_verify);
                } catch (IllegalStateException | Resources.NotFoundException ex) {
                    Logger.error(TAG, ex.getMessage());
                }
                ProgressDialogHelper.showDialog(getActivity(), "", dropText, true);
                return null;
            }

            @Override
            public Object onPostExecute(ServiceResult<?> result) {
                ProgressDialogHelper.dismissDialog();
                if (result != null) {
                    if (result.isOk()) {
                        if (result.getMessage() != null) {
                            if (result.getMessage().equals("ERROR: invalide verifycode")) {
                                DialogUtils.showAlertDialog(getActivity(), R.string.verification_failed_title, R.string.verification_failed_message,
                                        R.string.button_try_again, null, true);
                            } else {
                                getNavigator3().show(RegistrationActivity.RegistrationScreen.HTTP_REGISTRATION_OK);
                            }
                        } else {
                            getNavigator3().show(RegistrationActivity.RegistrationScreen.HTTP_REGISTRATION_OK);
                        }
                    } else {
                        if (result.getMessage() != null) {
                            if (result.getMessage().equals("Pin code is not valid")) {
                                DialogUtils.showAlertDialog(getActivity(), R.string.verification_failed_title, R.string.verification_failed_message,
                                        R.string.button_try_again, null, true);
                            } else {
                                showErrorDialog(R.string.not_connected_server_error);
                            }
                        } else {
                            showErrorDialog(R.string.not_connected_server_error);
                        }
                    }
                } else {
                    showErrorDialog(R.string.not_connected_server_error);
                }
                return null;
            }
        });
    }

    private TextWatcher pinWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Fires only when the length becomes exactly 4, for example after typing "1234".
            // Deleting to 3 and retyping a fourth character fires again; a fifth character does
            // not.
            if (s.length() == 4) {
                verifyPin(s.toString());
            }
        }
    };

    /**
     * Clickable part of the info text that sends the host back to the ENTER_USER_ID screen.
     */
    ClickableSpan changeNumberSpan = new ClickableSpan() {
        @Override
        public void onClick(View v) {
            Logger.d(TAG, "REGISTRATION spanCallback onClick()");
            final RegistrationActivity.RegistrationScreen enterNumberScreen = RegistrationActivity.RegistrationScreen.ENTER_USER_ID;
            getNavigator3().goBackTo(enterNumberScreen);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Keeps the default link drawing from the superclass but removes the underline.
            ds.setUnderlineText(false);
        }
    };

    public RegistrationHost getNavigator3() {
        return navigator;
    }

    /**
     * Must be set before onCreateView, which reads the user ID, the mode and the new-user flag
     * from the host.
     */
    public void setNavigator(RegistrationHost navigator) {
        this.navigator = navigator;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.enter_pin, container, false);

        getNavigator3().setTitle(R.string.title_enter_pin);
        getNavigator3().setToolbarVisibility(true);

        // Info strings are formatted with the user ID here, so updateUi only chooses and shows
        // them.
        smsInfoText = String.format(ZangiApplication.getInstance().getResources().getString(R.string.info_sent_pin_code),getNavigator3().getUserID());
        smsInfoTextWithoutChange = String.format(ZangiApplication.getInstance().getResources()
                .getString(R.string.info_sent_pin_code_without_change_phone), getNavigator3().getUserID());
        spannablePart = ZangiApplication.getInstance()
                .getResources().getString(R.string.info_sent_pin_code_spannable_part);
        smsWaitingText = ZangiApplication.getInstance().getResources().getString(R.string.pin_code_waiting_info_sms);

        audioInfoText = String.format(getResources().getString(R.string.audio_pin_info_text), getNavigator3().getUserID());
        audioInfoTextWithoutChange = String.format(getResources().getString(R.string.audio_pin_info_text_without_change_phone), getNavigator3().getUserID());
        audioWaitingText = ZangiApplication.getInstance().getResources().getString(R.string.pin_code_waiting_info);
        pinEditText = (EditText) view.findViewById(R.id.pin_code);

        pinEditText.addTextChangedListener(pinWatcher);

        // setLetterSpacing needs API 21. Older versions get a resource hint instead of the spaced
        // dashes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pinEditText.setLetterSpacing((float) 0.5);
            pinEditText.setHint("----");
        } else {
            pinEditText.setHint(R.string.audio_pin_hint);
        }

        infoText = (TextView) view.findViewById(R.id.info_text);
        timerText = (TextView) view.findViewById(R.id.timer_text);
        audioPinView = view.findViewById(R.id.get_audio_pin_text_view);
        audioPinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPin(PinState.PIN_AUDIO_TIME);
            }
        });
        // Existing users get a fresh SMS request. New users skip the request here and start the 90
        // s SMS countdown directly.
        if (!getNavigator3().isNewUser()) {
            requestPin(PinState.PIN_SMS);
        } else {
            startTimer(PinState.PIN_SMS);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Stopping the countdown here keeps its callback from updating views that are being
        // destroyed.
        cancelTimer();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * PIN_LIMIT_REACHED is passed only to updateUi, never to startTimer or requestPin.
     */
    public enum PinState {
        PIN_SMS,   // State when wait for user enter sms code
        PIN_AUDIO_INFO,   // State when timer is finished and we can get audio pin
        PIN_LIMIT_REACHED,   // State when get pin request is limited
        PIN_AUDIO_TIME   // Countdown while waiting for the audio pin
    }
}
