/*
 * Container activity that shows one sticker-related fragment at a time below a toolbar set as the
 * action bar, with an up arrow. replaceFragment picks the fragment and the action bar state from
 * the shared screen-state int. It runs on create and again on each new intent. The up button's
 * behaviour depends on the same int, so the stored state governs both what is shown and how up
 * navigation leaves it.
 */
package com.zalrebex.vauxtalk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.zalrebex.vauxtalk.screens.sms.ChatSubActivity;
import com.zalrebex.vauxtalk.screens.stikers.InviteContactsFragment;
import com.zalrebex.vauxtalk.screens.stikers.ShareGetFreeStickersFragment;
import com.zalrebex.vauxtalk.screens.stikers.StickerPreviewFragment;
import com.zalrebex.vauxtalk.screens.stikers.StickerListFragment;
import com.zalrebex.vauxtalk.screens.stikers.StickerSettingsFragment;
import com.zalrebex.zangi.core.util.Logger;

/**
 * The sticker screen shown is chosen by the int under "com.zalrebex.vauxtalk.STICKERS_SCREEN_STATE"
 * in MainZangiActivity's shared arguments. It is read again on create and on each new intent, so
 * callers set it before starting this activity.
 */
public class StickerMarketActivity extends ChatSubActivity {

	/**
	 * Also serves as the fragment tag in every replace transaction, so the fragment currently
	 * shown always carries this tag.
	 */
	private static String TAG = StickerMarketActivity.class.getCanonicalName();
	
	/**
	 * Values matched against the stored screen state; any other value leaves the screen unchanged.
	 */
	public static final int DEFAULT_STATE = 0;
	public static final int STATE_STICKERS_LIST = 1;
	public static final int STATE_STICKERS_SETTINGS = 2;
	public static final int STATE_STICKERS_BUCKET_PREVIEW = 3;
	public static final int STATE_STICKERS_FREE_GET_PREVIEW = 4;
	public static final int STATE_STICKERS_INVITE_FRAGMENT = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Logger.debug(TAG, "!!!!!onCreate");
		setContentView(R.layout.sticker_market_activity);
        
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // With animation off, the hide() and show() calls in replaceFragment take effect
        // immediately.
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        
        replaceFragment();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent is not called, because the state comes from the shared arguments rather than
		// from this intent.
		replaceFragment();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up maps to onBackPressed for the default, bucket-preview, free-get and invite
			// states, and to finish() for settings. The list state and unknown values do nothing
			// extra. Example: with state 2 stored, up closes the activity.
			switch (MainZangiActivity.getArguments().getInt("com.zalrebex.vauxtalk.STICKERS_SCREEN_STATE", 0)) {
			case DEFAULT_STATE:
				onBackPressed();
				break;
			case STATE_STICKERS_LIST:
				break;
			case STATE_STICKERS_SETTINGS:
				finish();
				break;
			case STATE_STICKERS_BUCKET_PREVIEW:
				onBackPressed();
				break;
			case STATE_STICKERS_FREE_GET_PREVIEW:
				onBackPressed();
				break;
			case STATE_STICKERS_INVITE_FRAGMENT:
				onBackPressed();
				break;
			default:
				break;
			}
			break;
		}
		
		// super is still called for every item, including after up has been handled above.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Each call builds a new fragment, even when the state has not changed, and replace removes
	 * whatever the container held before.
	 */
	@SuppressWarnings("deprecation")
	public void replaceFragment() {
		// The default and bucket-preview states both show StickerPreviewFragment. The list state
		// hides the action bar, while the other branches show it and set a title.
		switch (MainZangiActivity.getArguments().getInt("com.zalrebex.vauxtalk.STICKERS_SCREEN_STATE", 0)) {
		case DEFAULT_STATE:{
			getSupportActionBar().show();
			getSupportActionBar().setTitle(R.string.sticker_pac);
			StickerPreviewFragment stickerPreview = new StickerPreviewFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, stickerPreview, TAG).commit();
		}
			break;
		case STATE_STICKERS_LIST:{
			getSupportActionBar().hide();
			StickerListFragment stickerListFragment = new StickerListFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, stickerListFragment, TAG).commit();
		}
			break;
		case STATE_STICKERS_SETTINGS:{
			getSupportActionBar().show();
			getSupportActionBar().setTitle(R.string.title_stickers_settings);
			StickerSettingsFragment stickerSettingsFragment = new StickerSettingsFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, stickerSettingsFragment, TAG).commit();
		}
			break;
		case STATE_STICKERS_BUCKET_PREVIEW:{
			getSupportActionBar().show();
			getSupportActionBar().setTitle(R.string.sticker_pac);
			StickerPreviewFragment stickerPreview = new StickerPreviewFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, stickerPreview, TAG).commit();
		}
			break;
		case STATE_STICKERS_FREE_GET_PREVIEW:{
			getSupportActionBar().show();
			getSupportActionBar().setTitle(R.string.get_free_title);
			ShareGetFreeStickersFragment stickerPreview = new ShareGetFreeStickersFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, stickerPreview, TAG).commit();
		}
			break;
		case STATE_STICKERS_INVITE_FRAGMENT:{
			getSupportActionBar().show();
			getSupportActionBar().setTitle(R.string.select_contact);
			
			InviteContactsFragment inviteContactsFragment = new InviteContactsFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, inviteContactsFragment, TAG).commit();
		}
			break;
		// An unknown state leaves the current fragment and the action bar as they were.
		default:
			break;
		}
	}
}
