/*
 * Generic host activity that shows one fragment. The fragment's class arrives as a Serializable
 * extra under "com.zalrebex.vauxtalk.FragmentName". onCreate sets up the toolbar, then
 * initFragment instantiates that class, picks an action bar title from its type and puts it in the
 * main container. If the "continue" and language-change configuration flags are both true,
 * initFragment instead clears the language flag and starts the main activity without adding a
 * fragment. When the hosted fragment is a ContactInfoScreen, the options menu gains a contact-info
 * menu whose edit item calls that fragment.
 */
package com.zalrebex.vauxtalk.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.zalrebex.vauxtalk.AbstractZangiActivity;
import com.zalrebex.vauxtalk.MainZangiActivity;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.screens.contacts.ContactInfoScreen;
import com.zalrebex.vauxtalk.screens.contacts.MultiSelectFragment;
import com.zalrebex.vauxtalk.screens.image.CountryListFragment;
import com.zalrebex.vauxtalk.screens.recent.RecentInfoFragment;
import com.zalrebex.vauxtalk.screens.settings.roaming.AddRoamingNumberFragment;
import com.zalrebex.vauxtalk.screens.settings.roaming.RoamingFragment;
import com.zalrebex.vauxtalk.screens.settings.roaming.RoamingListFragment;
import com.zalrebex.vauxtalk.screens.settings.free.minutes.FreeMinutesFragment;
import com.zalrebex.vauxtalk.screens.settings.free.minutes.FreeMinutesInfoFragment;
import com.zalrebex.vauxtalk.screens.settings.free.minutes.MinutesNoTitleFragment;
import com.zalrebex.vauxtalk.screens.settings.free.minutes.RateGetFragment;
import com.zalrebex.vauxtalk.screens.settings.more.settings.AboutCreditFragment;
import com.zalrebex.vauxtalk.screens.settings.more.settings.BlockContactsFragment;
import com.zalrebex.vauxtalk.screens.settings.more.settings.ChatSettingsFragment;
import com.zalrebex.vauxtalk.screens.settings.more.settings.MyAccountFragment;
import com.zalrebex.vauxtalk.screens.settings.more.settings.PrivacySettingsFragment;
import com.zalrebex.vauxtalk.screens.settings.more.settings.ReferralFragment;
import com.zalrebex.vauxtalk.screens.settings.more.settings.SettingsFragment;
import com.zalrebex.vauxtalk.screens.sms.ForwardMessageFragment;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

public class BaseFragmentActivity extends AbstractZangiActivity {

    public static BaseFragmentActivity sInstance;
    /**
     * Request code constant. It is not read in this class.
     */
    public static final int COUNTRY_LIST_REQUEST_CODE = 1915;
    private Fragment mFragment;
    /**
     * Static, so it is shared by all instances. initFragment overwrites it with the hosted
     * fragment's canonical name, which also becomes the fragment transaction tag.
     */
    private static String TAG = BaseFragmentActivity.class.getCanonicalName();

    private String mFragmentName;
    private Menu mMenu;

    /**
     * Sets the action bar title from the fragment's type. instanceof also matches subclasses, so
     * the first matching branch wins and the order of the branches matters. Any type not listed
     * gets titel_zangi. For ForwardMessageFragment the title id comes from the intent, defaulting
     * to forward_title. Nothing happens when there is no support action bar.
     */
    private void ActionBarByFragment(Fragment fragment) {
        int resourceId = R.string.title_my_minutes;
        if (getSupportActionBar() != null) {
            if (fragment instanceof ReferralFragment) {
                resourceId = R.string.settings_referral_menu_title;
            } else if (fragment instanceof MyAccountFragment) {
                resourceId = R.string.title_account;
            } else if (fragment instanceof SettingsFragment) {
                resourceId = R.string.action_settings;
            } else if (fragment instanceof MultiSelectFragment) {
                resourceId = R.string.select_contacts;
            } else if (fragment instanceof FreeMinutesInfoFragment) {
                resourceId = R.string.title_my_minutes;
            } else if (fragment instanceof RoamingListFragment) {
                resourceId = R.string.my_free_Roamings;
            } else if (fragment instanceof AddRoamingNumberFragment) {
                resourceId = R.string.add_new_number_roaming;
            } else if (fragment instanceof CountryListFragment) {
                resourceId = R.string.no_title;
            } else if (fragment instanceof RoamingFragment) {
                resourceId = R.string.title_roaming;
            } else if (fragment instanceof ChatSettingsFragment) {
                resourceId = R.string.chat_settings;
            } else if (fragment instanceof PrivacySettingsFragment) {
                resourceId = R.string.privacy_settings;
            } else if (fragment instanceof AboutCreditFragment) {
                resourceId = R.string.title_about_credit;
            } else if (fragment instanceof FreeMinutesFragment) {
                resourceId = R.string.title_my_minutes;
            } else if (fragment instanceof BlockContactsFragment) {
                resourceId = R.string.block_contact_header;
            } else if (fragment instanceof ContactInfoScreen) {
                resourceId = R.string.info_title;
            } else if (fragment instanceof RecentInfoFragment) {
                resourceId = R.string.info_title;
            } else if (fragment instanceof RateGetFragment) {
                resourceId = R.string.rate_get_text_btn;
            } else if (fragment instanceof MinutesNoTitleFragment) {
                resourceId = R.string.no_title;
            } else if (fragment instanceof ForwardMessageFragment) {
                // Callers choose this title. ApplicationGalleryBrowser puts R.string.forward_title
                // under this key.
                resourceId = getIntent().getIntExtra(AppConstants.forwardMessageTitleKey, R.string.forward_title);
            } else {
                resourceId = R.string.titel_zangi;
            }
            getSupportActionBar().setTitle(resourceId);
        }
    }

    /**
     * Any exception is caught and logged as a warning, and mFragment stays null. That includes a
     * missing class extra, which throws at getCanonicalName. No fragment is shown and no contact
     * menu is inflated.
     */
    protected void initFragment() {
        Intent intent = getIntent();
        try {
            @SuppressWarnings("unchecked")
            Class<Fragment> arg = (Class<Fragment>) intent.getSerializableExtra("com.zalrebex.vauxtalk.FragmentName");

            TAG = arg.getCanonicalName();
            // Both flags must be true to take the restart path. It reads the same "continue" flag
            // that CallActivity checks.
            if (NotificationController.getInstance2().getConfigurationService().getBoolean("continue", false) && NotificationController.getInstance2().getConfigurationService().getBoolean(AppConstants.isLanguageChangeKey, false)) {
                // Clears the language-change flag first, so the next call to initFragment takes
                // the normal fragment path.
                NotificationController.getInstance2().getConfigurationService().saveBoolean(AppConstants.isLanguageChangeKey, false, true);
                startActivity(new Intent(ZangiMainApplication.getContext(), MainZangiActivity.class));
            } else {
                Logger.debug("BaseFragmentActivity", TAG + "================");
                mFragment = Fragment.instantiate(this, arg.getName());
                mFragmentName = arg.getSimpleName();
                ActionBarByFragment(mFragment);
                // replace, not add, so the container never holds more than this one fragment.
                getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, mFragment, TAG).commit();
            }
        } catch (Exception e) {
            Logger.warn(TAG, e.getMessage());
        }
        // Set on every path, including after a caught exception.
        sInstance = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_fragment_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        initFragment();
    }

    @Override
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        return super.processKeyDown(keyCode, event);
    }

    /**
     * The contact menu is inflated only for a ContactInfoScreen. The menu is kept in mMenu either
     * way.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mFragment != null && mFragment instanceof ContactInfoScreen) {
            getMenuInflater().inflate(R.menu.contact_info_page, menu);
        }
        mMenu = menu;
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sInstance = null;
    }

    /**
     * The edit item is handled only when the hosted fragment is a ContactInfoScreen. Every case
     * returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.edit_contact_button:
                if (mFragment != null && mFragment instanceof ContactInfoScreen) {
                    ContactInfoScreen cInfoScreen = (ContactInfoScreen)mFragment;
                    cInfoScreen.openContactEditor();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
