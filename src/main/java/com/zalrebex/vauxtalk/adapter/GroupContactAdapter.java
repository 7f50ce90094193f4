/*
 * Shows contacts as rows with a name, an avatar, a marker for contacts whose isZangi() is true and
 * a checkbox image for those added to the group. It extends ContactsAdapter but keeps its own
 * contacts list, which update replaces as a whole and which may also set the search key used when
 * showing names. getView recycles rows through the RowViews kept in each row's tag, sizes the
 * avatar view once per newly inflated row from the default avatar bitmap, and loads avatars by
 * external id through one shared ContactAvatarLoader.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.contacts.ContactListFragment;
import com.zalrebex.vauxtalk.screens.image.ContactAvatarLoader;
import com.zalrebex.vauxtalk.screens.image.RowViews;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GroupContactAdapter extends ContactsAdapter {
	private final Context context;                                               
    private final LayoutInflater mInflater;
	/**
	 * Only stored and returned here; update with a search key resets it to false.
	 */
	private boolean flingingScroll;                                                
    private ContactListFragment listFragment;
    private Resources res;                                                         
    private String searchKey;
	/**
	 * Starts empty, so getCount is 0 until the first update.
	 */
	private List<ZangiContact> contacts = new ArrayList<ZangiContact>();
    private final static String TAG = GroupContactAdapter.class.getCanonicalName();    
    private ContactAvatarLoader avatarInitialLoader = null;                            
                                                                                           
    public GroupContactAdapter(ContactListFragment listFragment, Context context) {
    	super(listFragment, context);
        this.context = context;
        this.mInflater = LayoutInflater.from(context);                             
        this.listFragment = listFragment;
        res = context.getResources();                                                  
        avatarInitialLoader = new ContactAvatarLoader(context, R.drawable.chat_default_avatar);          
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int pos) {
        return contacts.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    /**
     * Linear search for the first contact whose external id equals extId; returns -1 when none
     * does.
     */
    @Override
    public int getItemPosition(Long extId) {
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).getExtId().equals(extId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
    	
        ZangiContact contact = (ZangiContact) getItem(pos);
        // A recycled view is reused only if it carries a tag; a missing view or tag means a fresh
        // row is inflated.
        RowViews rowViews = (RowViews) (convertView != null ? convertView.getTag() : null);

        if (rowViews == null)
        {
        	convertView = mInflater.inflate(R.layout.group_list_item, null);

        	rowViews = new RowViews();
            rowViews.titleText = (TextView) convertView.findViewById(R.id.contact_name);
            rowViews.firstImage = (ImageView) convertView.findViewById(R.id.zangi_icon);
            rowViews.thirdImage = (ImageView) convertView.findViewById(R.id.avatar_icon);
            rowViews.secondImage = (ImageView) convertView.findViewById(R.id.group_chat_image_view);
            
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Decoding at DENSITY_DEFAULT (160 dpi) makes the bitmap's pixel size equal its size
            // in dp, so the values read next can be treated as dp.
            opt.inTargetDensity =  DisplayMetrics.DENSITY_DEFAULT; 
            Bitmap bmp = BitmapFactory.decodeResource(res,R.drawable.chat_default_avatar, opt);
            int h_in_px = bmp.getWidth();
            int w_in_px = bmp.getHeight();
        	// Those dp counts are converted to screen pixels and then multiplied by 3/2, giving an
        	// avatar view one and a half times the default avatar's on-screen size. For example, a
        	// 40-pixel bitmap on a 2.0-density screen becomes 80 px and then 120 px; the cast
        	// truncates before the integer math, so 81.5 becomes 81 and then 121.
        	float height= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h_in_px, res.getDisplayMetrics());
        	float width= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w_in_px, res.getDisplayMetrics());
        	int A = (int) height * 3 / 2;
            int B = (int) width * 3 / 2;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(A, B);
        	rowViews.thirdImage.setLayoutParams(layoutParams);
            convertView.setTag(rowViews);
        }

        // Load the contact's avatar
        avatarInitialLoader.loadImage(contact.getExtId(), rowViews.thirdImage, R.drawable.chat_default_avatar);

        //Check is a zangi contact
        if (contact.isZangi())
            rowViews.firstImage.setVisibility(View.VISIBLE);
        else
            rowViews.firstImage.setVisibility(View.GONE);
        
        // The checkbox image follows isAddGroup and is set on every bind, so recycled rows show
        // the current contact's state.
        if (contact.isAddGroup())
        	rowViews.secondImage.setBackgroundResource(R.drawable.check_box_checked);
        else 
        	rowViews.secondImage.setBackgroundResource(R.drawable.check_box);

        // Uses whatever search key is current, so a new key reaches a row only when that row is
        // bound again.
        AppUtils.setHighlightedText(rowViews.titleText, contact.getName(), searchKey, TextView.BufferType.SPANNABLE);

        return convertView;
    }


    public boolean isFlingingScroll() {
        return this.flingingScroll;
    }

    public void setFlingingScroll(boolean flingingScroll) {
        this.flingingScroll = flingingScroll;
    }                                                          
                                                                                           
    public void setSearchKey(String searchKey) {                                           
        this.searchKey = searchKey;                                    
    }                                                                                      
                                                                                           
    /**
     * A null collection is ignored and the old contents stay. A List is kept by reference, so the
     * caller's later changes to it show here; any other collection is copied into a new ArrayList
     * in its iteration order.
     */
    public void update(Collection<ZangiContact> cs) {
    	
        if (cs == null) {
            return;
        }
        
        if (cs instanceof List)
            this.contacts = (List<ZangiContact>) cs;
        else {
            List<ZangiContact> newContacts = new ArrayList<ZangiContact>(cs.size());
            newContacts.addAll(cs);
            this.contacts = newContacts;
        }
                
        notifyDataSetChanged();
    }
    /**
     * Resets flinging and stores the key before delegating, so both take effect even when cs is
     * null and the list stays as it was.
     */
    public void update(Collection<ZangiContact> cs, String searchKey) {
        this.flingingScroll = false;
        this.searchKey = searchKey;
        this.update(cs);
    }

	
}
