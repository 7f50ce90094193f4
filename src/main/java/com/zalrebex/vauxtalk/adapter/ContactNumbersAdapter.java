/*
 * Shows one contact's phone numbers in a ListView. Each row has a type label, the formatted
 * number, markers for Zangi and favorite numbers, and a rates button. The number list starts empty
 * and is filled by setZangiContact or update, and update also resizes the ListView before it
 * notifies. getView sets fresh listeners on every bind: a tap broadcasts a call request, a long
 * press opens a copy dialog, and the rates button opens RatesInfoActivity when the media service
 * is online or shows a toast otherwise. setRecentNumber picks which number is drawn in the
 * last-call color.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.RatesInfoActivity;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.util.DialogUtils;
import com.zalrebex.vauxtalk.util.ViewUtils;
import com.zalrebex.zangi.core.service.ContactService;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactNumbersAdapter extends BaseAdapter {

    /**
     * Compared with each row's raw, unformatted number to choose its color. While it is null,
     * equals never matches, so no row gets the last-call color.
     */
    private String recentNumber;

    private static final String TAG = ContactNumbersAdapter.class.getCanonicalName();

    protected ContactService getContactService() {
        return NotificationController.getInstance().getContactService();
    }

    /**
     * Empty until setZangiContact or update supplies a list.
     */
    private List<ZangiNumber> zangiNumbers = new ArrayList<ZangiNumber>();
    private Context context;
    private final LayoutInflater inflater;
    /**
     * Read once from AppConstants.ratesInfoEnabled when the adapter is built, so a later change to
     * that flag does not reach an existing adapter.
     */
    private boolean isRatesInfoActivityEnabled;

    private ZangiContact zangiContact;

    private ZangiBaseFragment mBaseScreen;
    private ListView listView;


    /**
     * The contact is stored but its numbers are not read here, so the list stays empty until
     * setZangiContact or update is called.
     */
    public ContactNumbersAdapter(Context context, ListView listView, ZangiContact zangiContact, ZangiBaseFragment baseScreen) {
        this.context = context;
        this.listView = listView;
        this.zangiContact = zangiContact;
        this.mBaseScreen = baseScreen;
        inflater = LayoutInflater.from(context);
        isRatesInfoActivityEnabled = AppConstants.ratesInfoEnabled;
    }

    /**
     * Builds a one-item dialog titled with the number. Choosing item 0 puts the number on the
     * system clipboard as plain text labeled "phone_number". Back and a touch outside both close
     * the dialog, and styling is applied after it is shown.
     */
    private void menuDialogForTextMessage(final String number) {
        AlertDialog.Builder alertDialog = DialogUtils.createAlertDialogBuilder(context);
        final String[] items = {context.getString(R.string.copy_title_message)};
        alertDialog.setCancelable(true);
        alertDialog.setTitle(number);
        alertDialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("phone_number", number));
                }
            }
        });
        AlertDialog create = alertDialog.create();
        create.setCanceledOnTouchOutside(true);
        create.show();
        DialogUtils.styleDialog(create);
    }

    @Override
    public int getCount() {
        return zangiNumbers.size();
    }

    @Override
    public Object getItem(int i) {
        return zangiNumbers.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * No row counts as enabled, so the ListView's own item clicks do not fire. Taps reach only the
     * listeners that getView sets on each row view.
     */
    @Override
    public boolean isEnabled(int i) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactNumberHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contact_number_info_item, parent, false);

            holder = new ContactNumberHolder();
            holder.labelText = (TextView) convertView.findViewById(R.id.contact_number_label);
            holder.ratesButton = (AppCompatButton) convertView.findViewById(R.id.rates_info_activity);
            // The tint is applied only when the row view is first created; recycled rows keep it.
            ViewUtils.applyPressedTint(holder.ratesButton, context, R.color.color_white, R.color.app_gray_3);
            holder.numberText = (TextView) convertView.findViewById(R.id.contact_number);
            holder.zangiBadge = (TextView) convertView.findViewById(R.id.number_is_zangi);
            holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.recent_is_favorite);

            convertView.setTag(holder);
        } else {
            holder = (ContactNumberHolder) convertView.getTag();
        }

        ZangiNumber zNumber = zangiNumbers.get(position);
        // A null entry skips all binding and returns the row as it was inflated or recycled.
        if (zNumber != null) {
            String label = AppUtils.getPhoneTypeLabel(zNumber.getLabel(), context);
            holder.labelText.setText(label);

            String number = AppUtils.formatPhoneNumber(zNumber.getNumber());
            holder.numberText.setText(number);

            if (zangiNumbers.get(position).isZangi()) {
                holder.zangiBadge.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the badge's space, so numbers line up whether
                // or not it shows.
                holder.zangiBadge.setVisibility(View.INVISIBLE);
            }

            if (zangiNumbers.get(position).isFavorite()) {
                holder.favoriteIcon.setVisibility(View.VISIBLE);
            } else {
                holder.favoriteIcon.setVisibility(View.INVISIBLE);
            }

            // This is the formatted text read back from the view, not the raw number. It feeds the
            // rates lookup, the call broadcast and the copy dialog.
            final String displayNumber = holder.numberText.getText().toString();

            // The prefix is read from the config service under a fixed key, using the given
            // default when unset, and getNumberDigits applies it to the displayed number. A null
            // result hides the rates button.
            String prefix = NotificationController.getInstance().getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
            String num = PhoneNumberUtils.getNumberDigits(displayNumber, prefix);

            // The button is visible only when a digit string was found and rates info is enabled;
            // otherwise GONE removes its space.
            if (num != null && isRatesInfoActivityEnabled) {
                holder.ratesButton.setVisibility(View.VISIBLE);
            } else {
                holder.ratesButton.setVisibility(View.GONE);
            }
            // A new listener is set on each bind, so a recycled row always opens rates for the
            // number it now shows.
            holder.ratesButton.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             if (NotificationController.getInstance().getMediaService().isOnline()) {
                                 // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is
                                 // called on the application context rather than an Activity.
                                 // SINGLE_TOP reuses a RatesInfoActivity already at the top
                                 // instead of stacking another.
                                 Intent showProfile = new Intent(ZangiMainApplication.getContext(), RatesInfoActivity.class);
                                 showProfile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                 showProfile.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                 showProfile.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                 showProfile.putExtra(AppConstants.getRatesInfoNumberAction, displayNumber);
                                 ZangiMainApplication.getContext().startActivity(showProfile);
                             } else {
                                 showCustomAlert(R.string.not_connected);
                             }
                         }
                     }
            );
            // getNumber() must be non-null here. When it equals recentNumber the text uses
            // last_call_number_color, otherwise def_text_color; both branches set a color, so
            // recycled rows are reset.
            if (zNumber.getNumber().equals(recentNumber)) {
                holder.numberText.setTextColor(context.getResources().getColor(R.color.last_call_number_color));
            } else {
                holder.numberText.setTextColor(context.getResources().getColor(R.color.def_text_color));
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Asks whichever of the app's receivers handles the "makeCall" action to dial;
                    // the "number" extra holds the formatted number.
                    context.sendBroadcast(new Intent("makeCall").putExtra("number", displayNumber), AppConstants.MAKE_CALL_PERMISSION);
                }
            });

            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    menuDialogForTextMessage(displayNumber);
                    // Returning true consumes the long press so the row click does not fire.
                    return true;
                }
            });

        }

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void setRecentNumber(String recentNumber) {
        this.recentNumber = recentNumber;
    }

    /**
     * Replaces the contact and its numbers without notifying the list. A caller must call
     * notifyDataSetChanged afterward, or use update, for the rows to change.
     */
    public void setZangiContact(ZangiContact newContact) {
        zangiContact = newContact;
        zangiNumbers = newContact.getNumbers();
    }

    /**
     * Inflates toast_layout with the application context, puts the string resource into its text
     * view, and shows it as a long custom toast.
     */
    public void showCustomAlert(int text) {
        Context context = ZangiMainApplication.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.toast_layout, null);
        TextView alertText = (TextView) layout.findViewById(R.id.toast_layout_text);
        alertText.setText(text);
        Toast toast1 = null;
        if (toast1 != null) {
            toast1.cancel();
        }
        toast1 = new Toast(context);
        toast1.setView(layout);
        toast1.setDuration(Toast.LENGTH_LONG);
        toast1.show();
    }

    /**
     * Swaps in the new list, then calls fitListViewHeight on the ListView, and only after that
     * notifies observers.
     */
    public void update(List<ZangiNumber> newNumbers) {
        zangiNumbers = newNumbers;
        ViewUtils.fitListViewHeight(listView);
        notifyDataSetChanged();

    }

    /**
     * Caches a row's five child views; the rates button's tint is applied once, when the holder is
     * created.
     */
    private class ContactNumberHolder {
        public TextView labelText;
        public AppCompatButton ratesButton;
        public TextView numberText;
        public TextView zangiBadge;
        public ImageView favoriteIcon;
    }
}
