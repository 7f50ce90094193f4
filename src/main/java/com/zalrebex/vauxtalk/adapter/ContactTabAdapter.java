/*
 * Renders a mixed contact screen in a ListView from a list of ContactWrapper rows. getView reads
 * each row's type from its wrapper and hands it to a per-type get/build/fill group: the get method
 * inflates a layout once, caches a holder in the view's tag and then has the fill method rebind it
 * on every reuse. update replaces the rows, the search key and the section labels together, then
 * calls notifyDataSetChanged. Clicks on invite, add-favorite, favorite and header rows are passed
 * to the owning ContactsFragment. The forChat flag given at construction hides zangiIcon and the
 * header's two filter buttons.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.contacts.ContactsFragment;
import com.zalrebex.vauxtalk.screens.image.ContactAvatarLoader;
import com.zalrebex.vauxtalk.screens.image.ContactViewHolder;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.util.ViewUtils;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.util.ContactHelper;

import java.util.ArrayList;
import java.util.List;

public class ContactTabAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * getViewTypeCount returns this plus one, which is 9. ListView requires every value from
     * getItemViewType to lie in 0..count-1, so each ContactWrapper type constant used here must be
     * below 9.
     */
    private final int TYPE_MAX_COUNT = 8;
    private final Context context;
    private final LayoutInflater mInflater;
    /**
     * update assigns the caller's list here directly, and getCount, getItem and getView all index
     * into it. It starts empty so that the count is 0 before the first update.
     */
    private List<ContactWrapper> mItems = new ArrayList<ContactWrapper>();
    private ContactsFragment listFragment;
    private Resources res;
    private String searchKey;
    /**
     * Holds one label per row, taken from the wrapper's getName. It is rebuilt by update and stays
     * null until the first update, so getSections returns null until then.
     */
    String[] sections;
    /**
     * Fixed at construction. When true, fillContactView and fillFavoriteView hide zangiIcon, and
     * fillHeaderView hides both filter buttons.
     */
    private boolean mIsForChat = false;
    boolean mIsAnyFavorites;
    /**
     * Created once in the constructor and shared by contact and favorite rows to load avatars
     * asynchronously into their ImageViews.
     */
    private ContactAvatarLoader avatarInitialLoader = null;

    /**
     * Used by both the invite rows and the add-favorite rows, which inflate the same sublist
     * layout but are filled differently.
     */
    public class SubListHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;

        public SubListHolder(View v) {
            super(v);
            this.icon = (ImageView) v.findViewById(R.id.sub_list_icon);
            this.title = (TextView) v.findViewById(R.id.sub_list_title);
        }
    }

    /**
     * Adds the group letter to ContactViewHolder. It is shared by contact rows and not-found rows,
     * which use the same item layout.
     */
    public class ContactHolder extends ContactViewHolder {
        public TextView letter;

        public ContactHolder(View v) {
            super(v);
            this.letter = (TextView) v.findViewById(R.id.abc_letter);
        }
    }

    private class AbcHolder {
        public TextView abcLetter;
    }

    private class FavoriteHolder {
        public TextView contactName;
        public ImageView avatarIcon;
        public TextView zangiIcon;
        public TextView number;
    }

    private class HeaderHolder {
        public TextView allContacts;
        public TextView zangiContacts;
    }

    /**
     * ListView passes back only a convertView that was created for the same view type, so the tag
     * cast to ContactHolder matches what this method stored when it inflated the view.
     */
    private View getContactView(int position, View convertView, ContactWrapper item) {
        ContactHolder contactHolder = null;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.contact_tab_adapter_item, null);
            contactHolder = new ContactHolder(convertView);
            convertView.setTag(contactHolder);
        } else {
            contactHolder = (ContactHolder) convertView.getTag();
        }

        fillContactView(item, contactHolder, position);
        return convertView;
    }

    /**
     * Every view property is set in both branches because the row may be a recycled view. Without
     * the explicit default avatar, a row with no ext id would keep the previous contact's picture.
     */
    private void fillContactView(final ContactWrapper item, final ContactHolder holder, int position) {
        if (item.getContactObj().getExtId() != null) {
            avatarInitialLoader.loadImage(item.getContactObj(), holder.avatarView, R.drawable.chat_default_avatar);
        } else {
            holder.avatarView.setImageResource(R.drawable.chat_default_avatar);
        }

        if (!mIsForChat && item.getContactObj().isZangi()) {
            holder.zangiIcon.setVisibility(View.VISIBLE);
        } else {
            holder.zangiIcon.setVisibility(View.GONE);
        }
        // The first row of a group shows the letter header and the divider. The header text is the
        // wrapper's own name, while the main text below uses the contact's name.
        if (item.isFirstInGroup()) {
            holder.letter.setVisibility(View.VISIBLE);
            holder.dividerView.setVisibility(View.VISIBLE);
            holder.letter.setText(item.getName());
        } else {
            holder.letter.setVisibility(View.GONE);
            holder.dividerView.setVisibility(View.GONE);
        }

        // Highlights searchKey inside the contact's name. The SPANNABLE buffer type lets the
        // highlight spans be applied to the text.
        AppUtils.setHighlightedText(holder.nameText, item.getContactObj().getName(), searchKey, TextView.BufferType.SPANNABLE);
    }


    private View getInviteView(int position, View convertView, final ContactWrapper item,
                               ViewGroup parent) {
        SubListHolder holder = null;
        if (null == convertView) {
            convertView = mInflater.inflate(R.layout.tab_contacts_sublist_item, null);
            holder = new SubListHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SubListHolder) convertView.getTag();
        }
        // The listener is reattached on every bind. It does not depend on the item, so it always
        // asks the fragment to start inviting contacts.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listFragment.inviteContacts();
            }
        });
        fillInviteView(item, holder, position);

        return convertView;
    }

    /**
     * Sets only the title. The icon is not touched here, so it keeps whatever the inflated layout
     * defines.
     */
    private void fillInviteView(ContactWrapper item, SubListHolder holder, int position) {
        holder.title.setText(context.getString(R.string.title_invite_to_zangi));

    }

    private View getAddFavoriteView(int position, View convertView, final ContactWrapper item,
                                    ViewGroup parent) {
        SubListHolder holder = null;
        if (null == convertView) {
            convertView = mInflater.inflate(R.layout.tab_contacts_sublist_item, null);
            holder = new SubListHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SubListHolder) convertView.getTag();
        }
        // Each click on this row asks the fragment to open the add-to-favorites screen.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listFragment.openAddFavorites();
            }

        });

        fillAddFavoriteView(item, holder, position);
        return convertView;
    }

    private void fillAddFavoriteView(ContactWrapper item, SubListHolder holder, int position) {
        holder.title.setText(context.getString(R.string.add_to_favorites));
        holder.icon.setImageResource(R.drawable.favorites_btn);
    }

    private View getFavoriteView(final int position, View convertView,
                                 final ContactWrapper item, ViewGroup parent) {
        FavoriteHolder holder = null;
        if (convertView == null) {
            holder = new FavoriteHolder();
            convertView = buildFavoriteView(position, item, holder);
            convertView.setTag(holder);
        } else {
            holder = (FavoriteHolder) convertView.getTag();
        }
        // Both listeners capture the current item, so they are replaced on every bind; otherwise a
        // recycled row would act on the favorite it showed before. Returning true from the long
        // click consumes it, so the plain click does not also fire.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listFragment.getFavoriteListener().onRemove(item.getFavoriteObj());
                return true;
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listFragment.getFavoriteListener().onOpen(item.getFavoriteObj());
            }
        });
        fillFavoriteView(item, holder, position);
        return convertView;
    }

    /**
     * Runs only when a view is first inflated. The RTL text direction is set once here and then
     * carried over to every reuse of this view.
     */
    private View buildFavoriteView(int position, ContactWrapper item,
                                   FavoriteHolder holder) {
        View view = mInflater.inflate(R.layout.favorite_contact_tab_adapter_item, null);
        holder.contactName = (TextView) view.findViewById(R.id.contact_name);
        holder.number = (TextView) view.findViewById(R.id.number);

        ViewUtils.setRtlTextDirection(holder.contactName);
        holder.avatarIcon = (ImageView) view.findViewById(R.id.avatar_icon);
        holder.zangiIcon = (TextView) view.findViewById(R.id.zangi_icon);
        return view;
    }

    /**
     * Starts from the name and number stored in the favorite. If the contact service finds a
     * contact for the favorite's ext id, that contact is refreshed through ContactHelper and its
     * name replaces the stored one. The default avatar is set first, so it stays when no contact
     * is found or the found contact has no ext id.
     */
    private void fillFavoriteView(ContactWrapper item, FavoriteHolder holder, int position) {
        ZangiFavoriteNumber fav = item.getFavoriteObj();
        String name = fav.getContactName();
        String number = fav.getNumber();
        ZangiContact contact = NotificationController.getInstance2().getContactService().getContactById(Long.valueOf(fav.getContactExtId()));
        holder.avatarIcon.setImageResource(R.drawable.chat_default_avatar);
        if (contact != null) {
            ContactHelper.updateContact(contact, ContactHelper.getContactKey(contact), contact.getPpUriSuffix());
            name = contact.getName();
            if (contact.getExtId() != null) {
                avatarInitialLoader.loadImage(Long.valueOf(fav.getContactExtId()), holder.avatarIcon, R.drawable.chat_default_avatar);
            }
        }
        // The badge follows the favorite's own isZangi flag, not the contact that was looked up,
        // and it is always hidden in chat mode.
        if (!mIsForChat && fav.isZangi()) {
            holder.zangiIcon.setVisibility(View.VISIBLE);
        } else {
            holder.zangiIcon.setVisibility(View.GONE);
        }
        holder.contactName.setText(name);
        // Only the displayed text is formatted by AppUtils; the number stored in the favorite is
        // left unchanged.
        String num = AppUtils.formatPhoneNumber(number);
        holder.number.setText(num);
    }

    private View getHeaderView(final int position, View convertView, final ContactWrapper item,
                               ViewGroup parent) {
        HeaderHolder holder = null;
        if (null == convertView) {
            holder = new HeaderHolder();
            convertView = buildHeaderView(position, item, holder);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }
        fillHeaderView(item, holder, position);
        return convertView;
    }

    private View buildHeaderView(int position, ContactWrapper item,
                                 HeaderHolder holder) {
        View view = mInflater.inflate(R.layout.favor_all_zangi_item, null);
        holder.allContacts = (TextView) view.findViewById(R.id.all_contacts);
        holder.zangiContacts = (TextView) view.findViewById(R.id.zangi_contacts);
        return view;
    }

    /**
     * Each click recolors the two buttons at once and then asks the fragment to switch the list,
     * so the highlight changes before the fragment redraws anything.
     */
    private void fillHeaderView(final ContactWrapper item, final HeaderHolder holder,
                                int position) {
        // filter 0 means "all contacts" is the selected section
        setSectionTextColor(holder, listFragment.getMode() == 0);

        // In chat mode both filter buttons are hidden, and neither gets a listener.
        if (!mIsForChat) {
            holder.allContacts.setVisibility(View.VISIBLE);
            holder.zangiContacts.setVisibility(View.VISIBLE);
            holder.allContacts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSectionTextColor(holder, true);
                    listFragment.showAllContacts();
                }
            });
            holder.zangiContacts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSectionTextColor(holder, false);
                    listFragment.showZangiContacts();
                }
            });
        } else {
            holder.allContacts.setVisibility(View.GONE);
            holder.zangiContacts.setVisibility(View.GONE);
        }
    }

    /**
     * Passing true marks all-contacts as selected: white text on the enabled background, with
     * zangi-contacts grey on the disabled background. Passing false swaps the two. Both buttons
     * are set in each branch, so a recycled header always matches the current choice.
     */
    public void setSectionTextColor(HeaderHolder holder, boolean allContactsClicked) {
        if (allContactsClicked == true) {
            holder.allContacts.setTextColor(context.getResources().getColor(R.color.color_white));
            holder.zangiContacts.setTextColor(context.getResources().getColor(R.color.app_gray_2));
            holder.allContacts.setBackgroundResource(R.drawable.rounded_corners_enabled);
            holder.zangiContacts.setBackgroundResource(R.drawable.rounded_corners_disabled);
        } else {
            holder.allContacts.setTextColor(context.getResources().getColor(R.color.app_gray_2));
            holder.zangiContacts.setTextColor(context.getResources().getColor(R.color.color_white));
            holder.zangiContacts.setBackgroundResource(R.drawable.rounded_corners_enabled);
            holder.allContacts.setBackgroundResource(R.drawable.rounded_corners_disabled);
        }
    }

    /**
     * getView sends both HEADER_ABC_TYPE and HEADER_FAVORITE_TYPE rows here. Because they are
     * separate view types, each one recycles its own views.
     */
    private View getABCView(int position, View convertView, ContactWrapper item, ViewGroup parent) {
        AbcHolder holder = null;
        if (convertView == null) {
            holder = new AbcHolder();
            convertView = buildABCView(position, item, holder);
            convertView.setTag(holder);
        } else {
            holder = (AbcHolder) convertView.getTag();
        }
        fillABCView(item, holder, position);
        return convertView;
    }

    private View buildABCView(int position, ContactWrapper item, AbcHolder holder) {
        View view = mInflater.inflate(R.layout.contact_abc_item, null);
        holder.abcLetter = (TextView) view.findViewById(R.id.abc);
        return view;
    }

    /**
     * The label comes from the wrapper's type, not its name. Any type other than the two header
     * types gets an empty label.
     */
    private void fillABCView(ContactWrapper item, AbcHolder holder, int position) {
        switch (item.getItemViewType()) {
            case ContactWrapper.HEADER_ABC_TYPE:
                holder.abcLetter.setText(context.getString(R.string.indicator_contacts));
                break;
            case ContactWrapper.HEADER_FAVORITE_TYPE:
                holder.abcLetter.setText(context.getString(R.string.favorites));
                break;
            default:
                holder.abcLetter.setText("");
                break;
        }
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    /**
     * This is the identity mapping, because sections holds one entry per row: section 5 is row 5,
     * and fast scroll shows that row's wrapper name.
     */
    @Override
    public int getPositionForSection(int section) {
        return section;
    }

    @Override
    public int getSectionForPosition(int position) {
        return position;
    }

    /**
     * forChat cannot change after construction. sections stays null until update is called.
     */
    public ContactTabAdapter(ContactsFragment contactFragment, Context context, boolean forChat) {
        this.context = context;
        this.mInflater = LayoutInflater.from(this.context);
        this.listFragment = contactFragment;
        this.mIsForChat = forChat;

        this.res = context.getResources();
        this.avatarInitialLoader = new ContactAvatarLoader(context, R.drawable.chat_default_avatar);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable across updates.
        return position;
    }

    /**
     * This does not notify the list. The new key shows only when rows are next bound.
     */
    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactWrapper item = mItems.get(position);
        int type = getItemViewType(position);
        switch (type) {
            case ContactWrapper.HEADER_TYPE:
                return getHeaderView(position, convertView, item, parent);
            case ContactWrapper.CONTACT_TYPE:
                return getContactView(position, convertView, item);
            case ContactWrapper.HEADER_ABC_TYPE:
                return getABCView(position, convertView, item, parent);
            case ContactWrapper.NO_FINDED_CONTACT:
                return notFoundedContact(position, convertView, item, parent);
            case ContactWrapper.SUB_LIST_ADD_FAVORITE_TYPE:
                return getAddFavoriteView(position, convertView, item, parent);
            case ContactWrapper.SUB_LIST_INVITE_TYPE:
                return getInviteView(position, convertView, item, parent);
            case ContactWrapper.FAVOR_TYPE:
                return getFavoriteView(position, convertView, item, parent);
            case ContactWrapper.HEADER_FAVORITE_TYPE:
                return getABCView(position, convertView, item, parent);
            default:
                throw new NullPointerException("No Strict message type: " + type + " builder in switch");
        }
    }

    /**
     * Reuses the contact row layout and holder. It shows the default avatar and no badge, with the
     * wrapper's not-found text as the name and the first character of that text as the letter.
     */
    private View notFoundedContact(int position, View convertView, ContactWrapper item, ViewGroup parent) {
        ContactHolder contactHolder = null;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.contact_tab_adapter_item, null);
            contactHolder = new ContactHolder(convertView);
            convertView.setTag(contactHolder);
        } else {
            contactHolder = (ContactHolder) convertView.getTag();
        }

        contactHolder.avatarView.setImageResource(R.drawable.chat_default_avatar);
        contactHolder.nameText.setText(item.getNotFindedObj());
        contactHolder.zangiIcon.setVisibility(View.GONE);
        contactHolder.letter.setVisibility(View.VISIBLE);
        String firstLetter = "";
        // For example "Anna" gives "A". When the text is null or empty, the letter is the empty
        // string.
        if (item.getNotFindedObj() != null && !item.getNotFindedObj().isEmpty()) {
            firstLetter = item.getNotFindedObj().substring(0, 1);
        }
        contactHolder.letter.setText(firstLetter);
        return convertView;
    }

    /**
     * Synchronized so that two updates cannot interleave. The caller's list is stored itself, not
     * copied. sections is rebuilt with one wrapper name per row before the list is notified, so
     * getSections matches the new rows.
     */
    public synchronized void update(List<ContactWrapper> contacts, String search, boolean isAnyFavorites) {
        searchKey = search;
        mIsAnyFavorites = isAnyFavorites;
        if (mItems != null) {
            mItems = contacts;
            this.sections = new String[mItems.size()];
            for (int i = 0; i < mItems.size(); i++) {
                sections[i] = mItems.get(i).getName();
            }
            notifyDataSetChanged();
        }
    }

    /**
     * A linear scan that returns the first index whose wrapper ext id equals extId, or -1 if none
     * matches. equals compares Long values, so a different Long instance with the same value still
     * matches.
     */
    public int getItemPosition(Long extId) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getExtId().equals(extId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The type comes from each wrapper. getView dispatches on this same value, and ListView uses
     * it to choose which recycled views to pass back.
     */
    @Override
    public int getItemViewType(int position) {
        ContactWrapper wrapper = mItems.get(position);
        return wrapper.getItemViewType();
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT + 1;
    }
}
