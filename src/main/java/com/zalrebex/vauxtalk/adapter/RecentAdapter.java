/*
 * Shows the grouped call history as list rows and starts a call when a row is tapped. update swaps
 * in a new group list and calls notifyDataSetChanged, whose override redraws and then starts a
 * thread. That thread finds a contact or profile for each group, stores it with the matching
 * service and posts it through updateOnUiThread to updateItem, which renames the row if it is on
 * screen. Numbers with no contact and no Zangi entry are sent together to checkZangiNumbers. Both
 * makeCall variants stop at blocked numbers with an unblock prompt and check connection and
 * registration before the activity places the call.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.vauxtalk.AbstractZangiActivity;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.screens.image.ContactAvatarLoader;
import com.zalrebex.vauxtalk.screens.recent.ChatFragment;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.util.ConnectionToastManager;
import com.zalrebex.vauxtalk.util.DialogUtils;
import com.zalrebex.vauxtalk.util.ViewUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.ProfileManager;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.recent.RecentGroup;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RecentAdapter extends BaseAdapter {

    private static final String TAG = RecentAdapter.class.getSimpleName();

    /**
     * Loads row avatars, falling back to the default chat avatar drawable.
     */
    private ContactAvatarLoader avatarInitialLoader = null;

    private final LayoutInflater inflater;
    private Context mContext;

    /**
     * Read once from the configuration service at construction; the background lookup and zangiOut
     * use it to reduce numbers to digits.
     */
    private String zipCode;

    private List<RecentGroup> zangiRecentGroups = new ArrayList<RecentGroup>();

    private ChatFragment listFragment;
    private FragmentActivity mActivity;

    /**
     * These text colours are resolved once in the constructor so getView does not look them up for
     * every row.
     */
    private int color_red;
    private int color_black_sub;
    private int zangiOutTextColor;

    public RecentAdapter(ChatFragment chatFragment, Context applicationContext, FragmentActivity activity) {
        inflater = LayoutInflater.from(applicationContext);
        listFragment = chatFragment;
        this.mContext = applicationContext;
        this.mActivity = activity;
        color_red = applicationContext.getResources().getColor(R.color.app_red_1);
        color_black_sub = applicationContext.getResources().getColor(R.color.color_black_sub_text_color);
        zangiOutTextColor = applicationContext.getResources().getColor(R.color.zangi_out_text_color_in_recent_list);
        avatarInitialLoader = new ContactAvatarLoader(applicationContext, R.drawable.chat_default_avatar);

        zipCode = NotificationController.getInstance().getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
    }

    @Override
    public int getCount() {
        return zangiRecentGroups.size();
    }

    @Override
    public Object getItem(int position) {
        return zangiRecentGroups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecentViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recent_history_item, parent, false);
            viewHolder = new RecentViewHolder();
            viewHolder.info = (LinearLayout) convertView.findViewById(R.id.recent_info);
            viewHolder.displayNumber = (TextView) convertView.findViewById(R.id.recent_display_number);
            viewHolder.date = (TextView) convertView.findViewById(R.id.recent_date);
            viewHolder.callCount = (TextView) convertView.findViewById(R.id.recent_call_count);
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar_image);
            ViewUtils.setRtlTextDirection(viewHolder.displayNumber);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RecentViewHolder) convertView.getTag();
        }

        final RecentGroup recentGroup = zangiRecentGroups.get(position);

        // The listener is set on every bind so that a recycled row calls the group it now shows,
        // which is captured as recentGroup.
        viewHolder.info.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping any row resets the missed-calls counter to 0 and broadcasts the
                // recent-badge intent before dialing.
                NotificationController.getInstance().getConfigurationService().putInt(AppConstants.missedCallsTitle, 0);
                ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.vauxtalk.ScreenRecent.badge"));

                String number = recentGroup.getNumber();
                // ZANGI_OUT groups go through zangiOut. Every other type stores the video flag as
                // false, tries an ordinary call and records the number as the call number even
                // when makeCall returns false.
                switch (recentGroup.getType()) {
                    case ZANGI_OUT:
                        zangiOut(number);
                        break;
                    default:
                        callVideo(false);
                        makeCall(number);
                        NotificationController.getInstance().getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
                }
            }
        });

        // The count appears only for groups of more than one call. For example, a group of 3 shows
        // (3), and a single call shows nothing.
        if (recentGroup.getCount() > 1) {
            viewHolder.callCount.setText(String.format(Locale.getDefault(), "(%d)", recentGroup.getCount()));
        } else {
            viewHolder.callCount.setText("");
        }
        viewHolder.date.setText(recentGroup.getFormattedDate());
        // Each listed type sets both the text colour and the status icon to the left of the count;
        // any other type changes neither.
        switch (recentGroup.getType()) {
            case ZANGI_OUT:
                viewHolder.callCount.setTextColor(zangiOutTextColor);
                viewHolder.callCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.zangi_out_status, 0, 0, 0);
                break;
            case MISSED:
                viewHolder.callCount.setTextColor(color_red);
                viewHolder.callCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.missed_status, 0, 0, 0);
                break;
            case OUTGOING:
                viewHolder.callCount.setTextColor(color_black_sub);
                viewHolder.callCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.outgoing_status, 0, 0, 0);
                break;
            case INCOMING:
                viewHolder.callCount.setTextColor(color_black_sub);
                viewHolder.callCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.incoming_status, 0, 0, 0);
                break;
            default:
                break;
        }

        String displayName;
        // A saved contact supplies the name and the avatar. Without one, ProfileManager resolves a
        // name from the profile and the number, and the avatar is loaded by number.
        ZangiContact c = NotificationController.getInstance().getContactService().getContactByNumber(recentGroup.getNumber());
        if (c != null) {
            displayName = c.getName();
            avatarInitialLoader.loadImage(c, viewHolder.avatar, R.drawable.chat_default_avatar);
        } else {
            Profile p = NotificationController.getInstance().getProfileService().getProfileByNumber(recentGroup.getNumber());
            displayName = ProfileManager.resolveDisplayName(p, recentGroup.getNumber());
            avatarInitialLoader.loadImage(recentGroup.getNumber(), viewHolder.avatar, R.drawable.chat_default_avatar);
        }
        // Contact names and resolved profile names both pass through the same phone formatting
        // before they are shown.
        displayName = AppUtils.formatPhoneNumber(displayName);
        
        viewHolder.displayNumber.setText(displayName);
        return convertView;
    }

    // Resolves contacts and profiles of the recents off the UI thread and refreshes the visible rows
    private void backgroundTask(final List<RecentGroup> recentGroups) {
        // A new thread is started on every call, so each notifyDataSetChanged launches another
        // full pass over the list.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> unknownNumbers = new ArrayList<String>();
                for (RecentGroup c : recentGroups) {
                    try {
                        String phoneNumber = c.getNumber();
                        // getContactByNumber is tried first and getPhoneContactInfo second. A
                        // profile is fetched, by the digit form of the number, only when both
                        // return null.
                        ZangiContact zc = NotificationController.getInstance().getContactService().getContactByNumber(phoneNumber);
                        if (zc == null) {
                            zc = NotificationController.getInstance().getContactService().getPhoneContactInfo(phoneNumber);
                        }
                        String number = PhoneNumberUtils.getNumberDigits(phoneNumber, zipCode);
                        Profile p = null;
                        if (zc != null) {
                            // Whatever was found is stored under the raw phone number, which is
                            // the key getView passes to getContactByNumber and getProfileByNumber.
                            NotificationController.getInstance().getContactService().putContact(phoneNumber, zc);
                        } else {
                            p = NotificationController.getInstance().getProfileService().getProfileByNumber(number);
                            NotificationController.getInstance().getProfileService().putProfile(phoneNumber, p);
                        }
                        // A number is queued at most once, and only when it has no contact and
                        // storage holds no Zangi entry for it. For example, two groups for the
                        // same unknown number add it a single time.
                        if (!unknownNumbers.contains(number)) {
                            ZangiNumber zn = NotificationController.getInstance().getStorageService().getNumber(number);
                            if (zc == null && (zn == null || !zn.isZangi())) {
                                unknownNumbers.add(number);
                            }
                        }
                        // The row position is the group's index plus one; a group that is no
                        // longer in the current list gives indexOf -1 and so position 0.
                        updateOnUiThread(zangiRecentGroups.indexOf(c) + 1, zc, p, c.getNumber());
                    } catch (Exception e) {
                        Logger.error(TAG, e.getMessage());
                    }
                }

                // All unknown numbers go to checkZangiNumbers in one call after the loop, and no
                // call is made when there are none.
                if (!unknownNumbers.isEmpty()) {
                    NotificationController.getInstance().getContactService().checkZangiNumbers(unknownNumbers);
                }
            }
        }).start();
    }

    /**
     * Offers to unblock the number. The positive button reduces it to digits with the configured
     * zip code and unblocks that single number, while cancel just closes the dialog.
     */
    private void blockedContactCallOrSendMessageAlert(final String number) {
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(mContext);
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(R.string.block_contact_call_or_send_message_text);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.unbloc_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                List<String> numbersToUnblock = new ArrayList<String>();
                numbersToUnblock.add(PhoneNumberUtils.getNumberDigits(number, NotificationController.getInstance().getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "")));
                NotificationController.getInstance().getBlockService().unblockNumbers(numbersToUnblock, NotificationController.getInstance().getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        DialogUtils.styleDialog(alert);
    }

    private class RecentViewHolder {
        LinearLayout info;
        TextView displayNumber;
        TextView date;
        TextView callCount;
        ImageView avatar;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        backgroundTask(zangiRecentGroups);
    }

    private void updateOnUiThread(final int position, final ZangiContact c, final Profile p, final String number) {
        // Nothing is posted once the fragment is missing or destroyed, since there is no list left
        // to update.
        if (listFragment == null || listFragment.isDestroyed()) {
            return;
        }
        listFragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateItem(position, c, p, number);
            }
        });
    }

    public void callVideo(boolean video) {
        // The choice is written to a private preferences file with commit, which saves
        // synchronously, so it is stored before makeCall runs.
        SharedPreferences settings = ZangiMainApplication.getContext().getSharedPreferences(AppConstants.callVideoActionKey, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(AppConstants.callVideoKey, video);
        editor.commit();
    }

    /**
     * Returns true only when the activity accepted the call. A blocked number shows the unblock
     * prompt, and being offline shows an error toast. An online service that is neither registered
     * nor in the first check phase only shows the connecting toast.
     */
    public boolean makeCall(String number) {
        if (mActivity == null) {
            return false;
        }

        boolean makeCall = false;

        if (NotificationController.getInstance().getBlockService().getBlockedNumber(number) != null) {
            blockedContactCallOrSendMessageAlert(number);
            return false;
        }

        if (!NotificationController.getInstance().getAudioService().isOnline()) {
            showInfoMessage(R.string.not_connected_system_error);
        } else if (NotificationController.getInstance().getAudioService().isRegistered() || NotificationController.getInstance().getAudioService().isFirstCheckPhaseEnabled()) {
            makeCall = ((AbstractZangiActivity) mActivity).makeCall(number);
        } else {
            ConnectionToastManager.setConnectingToastVisible(true);
        }
        return makeCall;
    }

    /**
     * Shows a long custom toast. Any earlier toast held in ZangiBaseFragment.currentToast is
     * cancelled first, so only the newest message stays on screen.
     */
    public void showInfoMessage(int messageId) {
        Context context = ZangiMainApplication.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.toast_layout, null);

        TextView text = (TextView) layout.findViewById(R.id.toast_layout_text);
        text.setText(messageId);

        if (ZangiBaseFragment.currentToast != null) {
            ZangiBaseFragment.currentToast.cancel();
        }
        ZangiBaseFragment.currentToast = new Toast(context);
        ZangiBaseFragment.currentToast.setView(layout);
        ZangiBaseFragment.currentToast.setDuration(Toast.LENGTH_LONG);
        ZangiBaseFragment.currentToast.show();
    }

    /**
     * Runs the same checks as the other makeCall, but the blocked check uses displayNumber. A
     * session is returned only when the activity is an AbstractZangiActivity; otherwise the result
     * is null.
     */
    public AvSession makeCall(String resolvedNumber, String displayNumber, boolean isZangiOut) {
        AvSession boundSession = null;
        if (NotificationController.getInstance().getBlockService().getBlockedNumber(displayNumber) != null) {
            blockedContactCallOrSendMessageAlert(displayNumber);
            return null;
        }

        if (!NotificationController.getInstance().getAudioService().isOnline()) {
            showInfoMessage(R.string.not_connected_system_error);
        } else if (NotificationController.getInstance().getAudioService().isRegistered() || NotificationController.getInstance().getAudioService().isFirstCheckPhaseEnabled()) {
            if (mActivity instanceof AbstractZangiActivity) {
                boundSession = ((AbstractZangiActivity) mActivity).makeCall(resolvedNumber, displayNumber, isZangiOut);
            }
        } else {
            ConnectionToastManager.setConnectingToastVisible(true);
        }
        return boundSession;
    }

    private void zangiOut(String number) {
        if (mActivity == null) {
            return;
        }
        // A number that cannot be reduced to digits is rejected as invalid before any call is
        // tried.
        String num = PhoneNumberUtils.getNumberDigits(number, zipCode);
        if (num == null) {
            showInfoMessage(R.string.invalid_number);
            return;
        }
        // Unlike makeCall, this path requires registration outright; the first check phase does
        // not count.
        if (!NotificationController.getInstance().getAudioService().isRegistered()) {
            showInfoMessage(R.string.not_connected_system_error);
            return;
        }

        // The call-out flag is set before the call, and the number is recorded only when a session
        // was created. The raw number goes in as resolvedNumber and the digits go in as
        // displayNumber.
        NotificationController.getInstance().getConfigurationService().putBoolean("CALL_OUT_ACTION", true);
        AvSession session = makeCall(number, num, true);
        if (session != null) {
            NotificationController.getInstance().getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
        }
    }

    /**
     * Synchronized with updateItem. The new list reference replaces the old one, and the redraw
     * starts a fresh background lookup.
     */
    public synchronized void update(List<RecentGroup> groups) {
        this.zangiRecentGroups = groups;
        this.notifyDataSetChanged();
    }

    public synchronized void updateItem(int position, ZangiContact c, Profile p, String number) {
        try {
            if (listFragment == null || listFragment.isDestroyed()) {
                return;
            }

            // ListView children exist only for on-screen rows, so the position is shifted by the
            // first visible position. For example, position 5 with first visible position 3 reads
            // child 2; an off-screen row gives a null child and is skipped.
            int tmpPosition = position - listFragment.getListView().getFirstVisiblePosition();
            View v = listFragment.getListView().getChildAt(tmpPosition);

            if ((v != null) && (v.getTag() instanceof RecentViewHolder)) {
                RecentViewHolder holderView = (RecentViewHolder) v.getTag();
                // Only the name text is rewritten; the avatar, date and count stay as getView set
                // them.
                String displayName = c != null ? c.getName() : ProfileManager.resolveDisplayName(p, number);
                displayName = AppUtils.formatPhoneNumber(displayName);
                holderView.displayNumber.setText(displayName);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

}
