/*
 * Shows the main three-tab screen (messages, recent calls, contacts) with a navigation drawer, a
 * floating button whose icon and action follow the selected tab, and unread/missed badges on the
 * first two tabs. onCreate starts the engine if needed and picks a layout by API level.
 * checkCalling writes the wanted tab into the shared MainZangiActivity arguments before
 * setupTabsWithBadge reads it, and SwitchScreenIfNeeded may open a chat or contact screen.
 * Receivers live from onResume to onPause. With the AB feature flag on, a billing helper lives
 * from onStart to onStop, and owned purchases are validated on the server and consumed after
 * registration succeeds.
 */
package com.zalrebex.vauxtalk.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;

import com.zalrebex.vauxtalk.AbstractZangiActivity;
import com.zalrebex.vauxtalk.MainZangiActivity;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.WakeUpActivity;
import com.zalrebex.vauxtalk.action.ScreenTarget;
import com.zalrebex.vauxtalk.adapter.ScreensPagerAdapter;
import com.zalrebex.vauxtalk.billing.utils.BillingProduct;
import com.zalrebex.vauxtalk.billing.utils.BillingResponse;
import com.zalrebex.vauxtalk.billing.utils.IabHelper;
import com.zalrebex.vauxtalk.billing.utils.ProductRegistry;
import com.zalrebex.vauxtalk.billing.utils.Purchase;
import com.zalrebex.vauxtalk.extended.BadgeView;
import com.zalrebex.vauxtalk.extended.ScrollingFABBehavior;
import com.zalrebex.vauxtalk.gallery.GalleryMainActivity;
import com.zalrebex.vauxtalk.screens.contacts.ContactInfoScreen;
import com.zalrebex.vauxtalk.screens.contacts.ContactsFragment;
import com.zalrebex.vauxtalk.screens.image.ImageLoader;
import com.zalrebex.vauxtalk.screens.phone.ScreenDialerActivity;
import com.zalrebex.vauxtalk.screens.sms.ChatsTabFragment;
import com.zalrebex.vauxtalk.screens.sms.ConversationFragment;
import com.zalrebex.vauxtalk.screens.sms.FilePickerActivity;
import com.zalrebex.vauxtalk.screens.sms.TakePhotoActivity;
import com.zalrebex.vauxtalk.screens.sms.gallery.ZangiImagesGalleryFragmentActivity;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.util.PushRegistrar;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.service.ProfileService;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PreferenceKeys;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HomeActivity extends AbstractZangiActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no home screen exists; the
     * drawer listener reads it to reach the input method service.
     */
    public static HomeActivity sInstance;
    private static final String TAG = HomeActivity.class.getCanonicalName();

    private ScreensPagerAdapter mTabsAdapter;
    private Toolbar toolbar;
    private FloatingActionButton mFABButton;
    private ViewPager viewPager;
    /**
     * Static so other screens can reach the tab strip; it is reassigned each time
     * setupTabsWithBadge runs.
     */
    public static TabLayout tabLayout;

    private BroadcastReceiver mSignallingBroadcastReceiver;
    private BroadcastReceiver mMakeCallReciver;
    private BroadcastReceiver mSMSReceiver;
    private BroadcastReceiver mMissedCallReceiver;
    private BroadcastReceiver loginSuccess;
    private BadgeView smsBadge;
    private BadgeView recentBadge;
    private DrawerLayout drawer;
    private IabHelper iabHelper;
    /**
     * Written by the billing setup callback, which runs after startSetup returns, so queryIab does
     * nothing until setup has reported success.
     */
    private Boolean iabStarted = false;
    /**
     * Raw list of product ids filled by initIab; queryIab and validatePurchase cast its items back
     * to String.
     */
    List skus = new ArrayList<String>();
    /**
     * Details of the products that the inventory query returned, appended in the same order as
     * skus; validatePurchase looks up prices here.
     */
    List<BillingProduct> skudLst = new ArrayList<BillingProduct>();
    private CoordinatorLayout rootLayout;
    private AppBarLayout appbarLayout;
    private AppBarLayout.Behavior behavior;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Clears the language-change flag whenever it is found set, so it is acted on once per
        // change.
        if (NotificationController.getInstance2().getConfigurationService().getBoolean(AppConstants.isLanguageChangeKey, false)) {
            NotificationController.getInstance2().getConfigurationService().putBoolean(AppConstants.isLanguageChangeKey, false, true);
        }
        // A stored code other than "default" overrides the device language; either way the locale
        // is applied before setContentView below, so the inflated layouts use it.
        String localizationCode = getEngine().getConfigService().getString(AppConstants.languageCodeKey, "default");
        if(!localizationCode.equals("default")) {
            MainZangiActivity.setLocaleEn(this, localizationCode);
        } else {
            MainZangiActivity.setLocaleEn(this, Locale.getDefault().getLanguage());
        }
        super.onCreate(savedInstanceState);
        sInstance = this;
        // The engine may have been stopped by onDestroy of an earlier instance, so it is started
        // again here; onNewIntent repeats the same check.
        if (!getEngine().isStarted()) {
            getEngine().start2();
            getEngine().startSecondary();
        }
        ImageLoader.initMemoryCache(getSupportFragmentManager(), 0.05f);
        // Sticker row width is a quarter of the stored screen width, for example 1080 gives 270; a
        // missing value gives 0.
        int screenWidht = getConfigurationService().getInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", 0);
        getConfigurationService().putInt("STICKER_ROW_WIDHT.com.beint.zangi.core.c.b", screenWidht / 4);
        if (getConfigurationService().getBoolean(AppConstants.showStatusIconKey, true)) {
            getConfigurationService().putBoolean(AppConstants.showStatusIconKey, false, true);
        }
        getConfigurationService().putBoolean(AppConstants.numpadAction, false, true);
        // The display height is stored only once, when no earlier value (0) exists.
        int diSize = getConfigurationService().getInt(PreferenceKeys.DISPLAY_SIZE, 0);
        if (diSize == 0) {
            getConfigurationService().putInt(PreferenceKeys.DISPLAY_SIZE, AppUtils.getDisplayHeight(this), true);
        }
        // Only the Lollipop layout has the AppBarLayout and CoordinatorLayout, so appbarLayout and
        // rootLayout stay null on older versions and collapseToolbar and expandToolbar do nothing
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setContentView(R.layout.home_activity_lollipop);
            appbarLayout = (AppBarLayout) findViewById(R.id.layout_top);
            rootLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
        } else {
            setContentView(R.layout.home_activity);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mFABButton = (FloatingActionButton) findViewById(R.id.fabButton);
        mFABButton.setOnClickListener(fabClickLisnener);
        setSupportActionBar(toolbar);
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Sets the contacts title at first; setupTabsWithBadge sets it again from the saved tab
        // position.
        setBarTitleByTab(2);

        //navigation drawer
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar
                , R.string.open, R.string.close) {
            @Override
            public void onConfigurationChanged(final Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Hides the soft keyboard when the drawer opens and asks for a fresh balance
                // through a broadcast, so the drawer shows a current value.
                InputMethodManager inputMethodManager = (InputMethodManager) sInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (drawerView != null) {
                    inputMethodManager.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
                }
                sendBroadcast(new Intent("com.zalrebex.vauxtalk.GET_BALANCE_REQUEST"));
            }
        };

        drawer.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        // checkCalling must run before setupTabsWithBadge, because it may store the tab position
        // (1 for a missed call, 2 for a shared contact) that setupTabsWithBadge reads.
        checkCalling(getIntent());
        setupTabsWithBadge();
        notifyUnreadMessages();
        showFreeMinutes();
        // Runs only while the user is not yet marked as continuing or still has the first-login
        // flag; showFreeMinutes, called just above, rewrites that flag first.
        if (!getConfigurationService().getBoolean("continue", false) || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
           // viewPager is only assigned in setupTabsWithBadge, so this jump to the contacts tab
           // depends on the order of the calls above.
           if (MainZangiActivity.getArguments().getBoolean("com.zalrebex.vauxtalk.fromLogin", false)) {
               viewPager.setCurrentItem(2);
               int googlePlayStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
               if (googlePlayStatus != ConnectionResult.SUCCESS) {
                   // A missing or outdated Play services install is reported to the user through
                   // the library's error dialog instead of failing silently later.
                   GooglePlayServicesUtil.getErrorDialog(googlePlayStatus, this,
                           69).show();
               }
           }

            // "continue" is set only if signalling is already registered; otherwise the
            // loginSuccess receiver may set it later.
            if (getSignallingService().isRegistered()) {
                getConfigurationService().putBoolean("continue", true, true);
            }
            getConfigurationService().putBoolean("isRegistred", true, true);
        }
        SwitchScreenIfNeeded(getIntent().getExtras());
    }

    /**
     * Reads a ScreenTarget from the extras under the navigation key; a null bundle, a missing key
     * or a null target does nothing, and targets other than SHOW_CHAT and SHOW_CONTACT are
     * ignored.
     */
    private void SwitchScreenIfNeeded(Bundle data) {
        if (data != null && data.containsKey("com.zalrebex.vauxtalk.NAVIGATION_TYPE")) {
            ScreenTarget target = (ScreenTarget) data.get("com.zalrebex.vauxtalk.NAVIGATION_TYPE");
            if (target != null) {
                switch (target) {
                    case SHOW_CHAT: {
                        Intent mIntent = new Intent(this, ConversationActivity.class);
                        // When a conversation is already open it is finished, together with any
                        // photo, gallery or file picker screens still alive, so the new
                        // conversation starts without them above it; those screens are only
                        // checked when a conversation exists.
                        if (ConversationActivity.sInstance != null) {
                            ConversationActivity.sInstance.finish();
                            if(TakePhotoActivity.sInstance != null)
                                TakePhotoActivity.sInstance.finish();

                            if(ZangiImagesGalleryFragmentActivity.sInstance != null)
                                ZangiImagesGalleryFragmentActivity.sInstance.finish();
                            if(FilePickerActivity.sInstance != null)
                                FilePickerActivity.sInstance.finish();

                            if(GalleryMainActivity.sInstance != null)
                                GalleryMainActivity.sInstance.finish();
                        }

                        // All extras are forwarded, so the conversation screen receives the same
                        // data that reached this screen.
                        mIntent.putExtras(data);
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(mIntent);
                        break;
                    }
                    case SHOW_CONTACT:
                        getScreenService().showFragment(ContactInfoScreen.class, data);
                        break;
                }
            }
        }
    }

    //clicks
    View.OnClickListener fabClickLisnener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button action follows the visible page: 0 starts a new conversation with no
            // current conversation set, 1 opens the dialer, 2 starts the native add-contact flow.
            switch (viewPager.getCurrentItem()) {
                case 0:
                    NotificationController.getInstance2().getMessagingService().setCurrentConversation((SmsConversation) null);
                    getScreenService().showFragment(ConversationFragment.class, new Bundle());
                    break;
                case 1:
                    startActivity(new Intent(HomeActivity.this, ScreenDialerActivity.class));
                    break;
                case 2:
                    startNativeContactActivity(true, "");
                    break;
            }
        }
    };

    /**
     * Builds the three tabs in the order messages, recent, contacts; the pager adapter gets its
     * page count from the tab count, so tab and page indexes match.
     */
    private void setupTabsWithBadge() {
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_messages).setIcon(R.drawable.tab_messages));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_recent).setIcon(R.drawable.tab_recent));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_contacts).setIcon(R.drawable.tab_contacts));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        viewPager = (ViewPager) findViewById(R.id.pager);
        mTabsAdapter = new ScreensPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(mTabsAdapter);
        // On API 11 and up, the limit of 3 keeps every page of the three-page adapter alive while
        // switching tabs; older versions keep one page on each side.
        if (Build.VERSION.SDK_INT >= 11) {
            viewPager.setOffscreenPageLimit(3);
        } else {
            viewPager.setOffscreenPageLimit(1);
        }
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // The saved position defaults to 2 (contacts) when no tab has been stored yet.
        int i = MainZangiActivity.getArguments().getInt("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", 2);
        viewPager.setCurrentItem(i);
        setBarTitleByTab(i);
        setFABButtonByTab(i);
        // Each selection expands the toolbar, resets the button animation, updates title and icon,
        // moves the pager and saves the position in the shared arguments, which later pause,
        // resume and badge code read.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                expandToolbar();
                ScrollingFABBehavior.animateFabForScroll(mFABButton, -1);
                int pos = tab.getPosition();
                setBarTitleByTab(pos);
                setFABButtonByTab(pos);
                viewPager.setCurrentItem(tab.getPosition());
                MainZangiActivity.getArguments().putInt("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", pos);

                // Opening the recent tab counts as seeing the missed calls, so the counter is
                // reset to 0 and setMissedBadge hides the badge and cancels the recent-call
                // notification.
                if (pos == 1) {
                    getConfigurationService().putInt(AppConstants.missedCallsTitle, 0);
                    setMissedBadge();
                }

                if (pos == 2) {
                    getContactService().refreshContacts();
                }

                // numpadAction is true on the recent and contacts tabs and false on the messages
                // tab.
                if (pos != 0) {
                    getConfigurationService().putBoolean(AppConstants.numpadAction, true, true);
                } else {
                    getConfigurationService().putBoolean(AppConstants.numpadAction, false, true);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Leaving the recent tab while missed calls are still counted also clears the
                // counter and its badge.
                if (tab.getPosition() == 1 && getConfigurationService().getInt(AppConstants.missedCallsTitle, 0) > 0) {
                    getConfigurationService().putInt(AppConstants.missedCallsTitle, 0);
                    setMissedBadge();
                }
            }
        });
        // The badges are created after the listener, so setMessagesBadge and setMissedBadge check
        // for null before using them.
        recentBadge = new BadgeView(this, tabLayout, 1);
        smsBadge = new BadgeView(this, tabLayout, 0);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sInstance = null;

        // The engine is stopped on a separate thread only when no engine activity, call screen or
        // wake-up screen still exists; otherwise it keeps running for them.
        if (getEngine().getActivity() == null && CallingFragmentActivity.sInstance == null && WakeUpActivity.sInstance == null) {
            Logger.d(TAG, "!!!!! Main Activity=" + getEngine().getActivity());
            new Thread(new Runnable() {
                public void run() {
                    getEngine().stop();
                }
            }).start();
        } else {
            Logger.d(TAG, "!!!!! CallingFragxomentActivity=" + CallingFragmentActivity.sInstance);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d(TAG, "!!!!!onNewIntent=" + intent);
        if (!getEngine().isStarted()) {
            getEngine().start2();
            getEngine().startSecondary();
        }
        // A new intent can carry a call or missed-call action or a navigation target, so it goes
        // through the same routing as onCreate; the tab position it stores is applied by
        // setMissedBadge when onResume runs.
        checkCalling(intent);
        SwitchScreenIfNeeded(intent.getExtras());
    }

    private void checkCalling(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            // Any action in the intent (any value other than the -1 default) while a call screen
            // exists closes this screen and shows the call screen instead.
            if (CallingFragmentActivity.sInstance != null && intent.getIntExtra(AppConstants.zangiAction, -1) != -1) {
                finish();
                getScreenService().showDefaultCallScreen();
            } else {
                // For a missed-call notification the recent tab (1) is stored and the badge
                // broadcast is sent; mMissedCallReceiver only gets it while registered, and
                // onResume also refreshes the badge itself.
                if (MainZangiActivity.ACTION_SHOW_MISSED_CALL == intent.getIntExtra(AppConstants.zangiAction, -1)) {
                    Logger.d(TAG, "!!!!!Missed notification");
                    MainZangiActivity.getArguments().putInt("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", 1);
                    Intent recent = new Intent("com.zalrebex.vauxtalk.ScreenRecent.badge");
                    ZangiApplication.getContext().sendBroadcast(recent);
                } else if (MainZangiActivity.ACTION_SHOW_CONTSHARE_SCREEN == intent.getIntExtra(AppConstants.zangiAction, -1)) {
                    MainZangiActivity.getArguments().putInt("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", 2);
                }
            }
        }

    }

    @Override
    protected void onPause() {
        // Receivers are removed on every pause and recreated on every resume, so they only run
        // while this screen is in the foreground; the current page is saved for the next resume.
        super.onPause();
        deinitSignallingReceiver();
        MainZangiActivity.getArguments().putInt("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", viewPager.getCurrentItem());
        unRegisterBroadcastRecvs();
    }

    @Override
    protected void onResume() {
        super.onResume();

        initSignallingReceiver();
        setMessagesBadge();
        setMissedBadge();
        // initBroadcastRecvs must run before registerBroadcastRecvs, because it creates the
        // receiver objects that are registered.
        initBroadcastRecvs();
        registerBroadcastRecvs();
        Logger.d("TAG", "Screen Home Resume!!!!!");
        // No conversation counts as current while the home screen is shown.
        getMessagingService().setCurrentConversation((SmsConversation) null);

        boolean fromCallActivity = getConfigurationService().getBoolean("FROM_CALL_ACTIVITY", false);
        // The flag is only read here, so the dialer opens on each resume while it stays true.
        if (fromCallActivity) {
            startActivity(new Intent(this, ScreenDialerActivity.class));
        }
    }

    @Override
    protected void onStart() {
        // Billing setup starts in onStart and is disposed in onStop, so iabHelper exists only
        // while the screen is visible.
        if (AppConstants.featureFlagAB) {
            initIab();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            if (AppConstants.featureFlagAB) {
                destroyIab();
            }
        } catch (IabHelper.IabException e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public boolean processKeyDown(int keyCode, KeyEvent event) {

        // Back first closes an open drawer, then on the messages or contacts tab collapses an
        // expanded search; only when neither applies does the key go to the base handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
                return true;
            }
            switch (viewPager.getCurrentItem()) {
                case 0:
                    ChatsTabFragment chatsFragment = (ChatsTabFragment) mTabsAdapter.getFragment(0);
                    // The key is consumed only when the fragment exists, its search is expanded
                    // and collapseSearch returns true; otherwise control leaves the switch and
                    // reaches the base call.
                    if (chatsFragment == null
                            || !chatsFragment.isSearchExpanded() || !chatsFragment.collapseSearch())
                        break;
                    return true;
                case 2:
                    ContactsFragment contactsFragment = (ContactsFragment) mTabsAdapter.getFragment(2);
                    if (contactsFragment == null || !contactsFragment.isSearchExpanded()
                            || !contactsFragment.collapseSearch())
                        break;
                    return true;
            }

        }
        return super.processKeyDown(keyCode, event);
    }

    private void setMessagesBadge() {
        if (smsBadge != null) {
            // The unread count comes from storage; any value above 0 shows the number and 0 or
            // less hides the badge.
            int conversations = getStorageService().getUnreadCount();

            if (conversations > 0) {
                String value = Integer.toString(conversations);
                smsBadge.setText(value);
                // The badge scales from 0 to 1.2 around its centre over 300 ms and then from 1.2
                // back to 1.0 over 150 ms.
                ScaleAnimation scaleInOut =
                        new ScaleAnimation(0.0f, 1.2f, 0.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                ScaleAnimation scaleToNormal =
                        new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleInOut.setFillAfter(false);
                scaleInOut.setDuration(300);
                scaleToNormal.setDuration(150);
                smsBadge.show(scaleInOut, scaleToNormal);
            } else {
                smsBadge.hide();
            }

        }
    }

    private void setMissedBadge() {
        if (recentBadge != null) {
            // The missed-call count is kept in configuration, and tab selection resets it to 0.
            int recentInt = getConfigurationService().getInt(AppConstants.missedCallsTitle, 0);
            if (viewPager != null) {
                if (recentInt > 0) {
                    // With missed calls present, the pager moves to the saved position unless
                    // contacts (2) is showing; for example, a stored position of 1 from a
                    // missed-call notification brings up the recent tab.
                    if (viewPager.getCurrentItem() != 2) {
                        viewPager.setCurrentItem(MainZangiActivity.getArguments().getInt("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", 2));
                    }

                    String recent = Integer.toString(recentInt);
                    recentBadge.setText(recent);
                    ScaleAnimation fade_in =
                            new ScaleAnimation(0.0f, 1.2f, 0.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    ScaleAnimation fade_out =
                            new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    fade_in.setFillAfter(false);
                    fade_in.setDuration(300);
                    fade_out.setDuration(150);
                    recentBadge.show(fade_in, fade_out);
                }
                // A count of 0 hides the badge, moves to the saved tab and cancels the recent-call
                // notification.
                if (recentInt == 0) {
                    recentBadge.hide();
                    viewPager.setCurrentItem(MainZangiActivity.getArguments().getInt("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", 2));
                    getEngine().cancelRecentCallNotification();
                }
            }
        }
    }

    public void setBarTitleByTab(int pos) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            int title = R.string.titel_zangi;

            // Positions 0 to 2 map to the messages, recent and contacts titles; any other value
            // keeps the app title.
            switch (pos) {
                case 0:
                    title = R.string.indicator_messages;
                    break;
                case 1:
                    title = R.string.indicator_recent;
                    break;
                case 2:
                    title = R.string.indicator_contacts;
                    break;
            }

            actionBar.setTitle(title);
        }
    }

    public void setFABButtonByTab(int pos) {
        int resId = R.drawable.new_message_btn;
        // Position 1 gets the numpad icon, 2 the add-contact icon, and 0 or any other value the
        // new-message icon.
        switch (pos) {
            case 1:
                resId = R.drawable.numpad_btn;
                break;
            case 2:
                resId = R.drawable.add_contact_btn;
                break;
            default:
                break;
        }
        mFABButton.setImageResource(resId);
    }

    private void initIab() {
        if (AppConstants.featureFlagAB) {
            // Both lists are cleared first, because onStart can run many times and would otherwise
            // add the product ids again.
            skus.clear();
            skudLst.clear();

            skus.add("sky.inapp.consumable_0");
            skus.add("sky.inapp.consumable_1");
            skus.add("sky.inapp.consumable_2");
            skus.add("sky.inapp.consumable_3");

            String key = AppConstants.rsaPublicKey;
            iabHelper = new IabHelper(this, key);
            // Setup finishes in a callback, and only a successful result sets iabStarted, which
            // queryIab and destroyIab check.
            iabHelper.startSetup(new IabHelper.IabSetupFinishedListener() {

                @Override
                public void onSetupFinished(BillingResponse result) {
                    if (!result.isSuccess()) {
                        Logger.e(TAG, "Problem setting up In-app Billing: " + result);
                        iabStarted = false;
                    } else {
                        iabStarted = true;
                    }
                }

            });
        }
    }

    @SuppressWarnings("unchecked")
    private void queryIab() throws IabHelper.IabException {
        // Returns without querying unless setup has succeeded; the query also fetches product
        // details for the ids in skus.
        if (iabHelper != null && iabStarted && this != null) {
            Logger.d(TAG, "Iab setup successful");
            iabHelper.queryInventoryAsync(true, skus, null, new IabHelper.QueryInventoryFinishedListener() {

                @Override
                public void onQueryInventoryFinished(BillingResponse result, ProductRegistry inv) {
                    // On a failed query nothing is added and no purchase is validated.
                    if (result.isFailure()) {
                        Logger.e(TAG, "Query inventory error: " + result);
                        return;
                    }

                    // Details for each product id are appended before that id's purchase is
                    // checked, so validatePurchase can already find the price of the product it
                    // handles.
                    for (int i = 0; i < skus.size(); i++) {
                        BillingProduct skuDet = inv.getDetails((String) skus.get(i));
                        if (skuDet != null)
                            skudLst.add(skuDet);
                        // Each product still owned is sent for server validation, and it is
                        // consumed only if validation succeeds.
                        if (inv.hasItem((String) skus.get(i))) {
                            Purchase purchase = inv.getItem((String) skus.get(i));
                            try {
                                validatePurchase(purchase, false);
                            } catch (IabHelper.IabException e) {
                                e.printStackTrace();
                            }
                            Logger.d(TAG, "has not consumed prods");
                        }
                    }
                }
            });
        }
    }

    private void destroyIab() throws IabHelper.IabException {
        if (AppConstants.featureFlagAB) {
            // dispose is only called after a successful setup, but the helper is dropped in both
            // cases, so the next onStart creates a new one.
            if (iabHelper != null && iabStarted) {
                iabHelper.dispose();
                iabStarted = false;
            }
            iabHelper = null;
        }
    }

    private void validatePurchase(Purchase purchase, boolean silient) throws IabHelper.IabException {
        if (purchase != null) {
            ServiceResult<Boolean> result = null;
            String purchasePriceAmountMicros = null;
            String purchasePriceCurrency = null;
            BillingProduct purchasedSku = null;

            // Finds the stored details with the same product id; when none match, the price amount
            // and currency are passed to the server as null.
            for (int i = 0; i < skudLst.size(); i++) {
                if (purchase.getSku().equals(skudLst.get(i).getSku())) {
                    purchasedSku = skudLst.get(i);
                    break;
                }
            }

            if (purchasedSku != null) {
                purchasePriceAmountMicros = String.valueOf(purchasedSku.getPriceAmount());
                purchasePriceCurrency = purchasedSku.getPriceCurrency();
            }

            String package_name = this.getPackageName();
            String product_id = purchase.getSku();
            String purchase_token = purchase.getToken();

            // Any exception from the server call leaves result null, which is logged as no
            // connection, and the purchase stays unconsumed.
            try {
                result = ZangiHttpService.getInstance().validatePurchase(package_name, product_id, purchase_token, purchasePriceAmountMicros, purchasePriceCurrency);
            } catch (Exception e) {
                Logger.e(TAG, "Error" + e.getMessage());
            }

            if (result != null) {
                // Only a successful validation shows the earlier-purchase alert, requests a fresh
                // balance and consumes the purchase so it can be bought again.
                if (result.isOk()) {
                    showCustomAlert(R.string.iab_purchase_earlier_purchase);
                    sendBroadcast(new Intent("com.zalrebex.vauxtalk.GET_BALANCE_REQUEST"));

                    iabHelper.consumeAsync(purchase, new IabHelper.PurchaseFinishedListener() {
                        public void onConsumeFinished(Purchase purchase, BillingResponse result) {
                        }
                    });
                    Logger.d(TAG, "purchase validated successfully");
                } else {
                    Logger.d(TAG, "!!!! purchase NOT validated successfully");
                }
            } else {
                Logger.d(TAG, "no connection");
            }
        }
    }

    private void notifyUnreadMessages() {
        // Asks for the messages badge to be refreshed through the same broadcast that mSMSReceiver
        // listens for.
        Intent sms = new Intent("com.zalrebex.vauxtalk.ScreenTabSms.badge");
        sendBroadcast(sms);
    }

    private void deinitSignallingReceiver() {
        // The null check lets this be called when no receiver is registered, and resetting to null
        // lets initSignallingReceiver register a new one on the next resume.
        if (mSignallingBroadcastReceiver != null) {
            this.unregisterReceiver(mSignallingBroadcastReceiver);
            mSignallingBroadcastReceiver = null;
        }
    }

    private void initSignallingReceiver() {
        // Registering only when the field is null avoids registering a second receiver while one
        // is active.
        if (mSignallingBroadcastReceiver == null) {
            mSignallingBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.zalrebex.vauxtalk.ACTION_REGISTRATION_CHANGED".equals(intent.getAction())) {
                        ZangiRegistrationEventArgs zargs = intent.getParcelableExtra(ZangiEventArgs.EXTRA_KEY);
                        // A registration broadcast without event arguments is logged and ignored.
                        if (zargs == null) {
                            Logger.e(TAG, "Invalid event args");
                            return;
                        }
                        Logger.d(TAG, "Home Signal Receive " + zargs.getEventType() + "!!!!!!!!!!");
                        switch (zargs.getEventType()) {
                            case REGISTRATION_OK:
                                // After registration succeeds, contacts are synced and the user's
                                // own profile, found by the stored display identity, is checked.
                                getContactService().syncContacts();
                                String id = NotificationController.getInstance2().getConfigurationService()
                                        .getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
                                ProfileService profileService = NotificationController.getInstance2().getProfileService();
                                Profile currentProfile = profileService.getProfileByNumber(id);
                                // A missing profile is cleared for that identity; an existing one
                                // is updated for "avatar".
                                if (currentProfile == null) {
                                    profileService.clearProfile(id);
                                } else {
                                    // The update runs when the state is 1, or when
                                    // setAvatarVisible returns false and the state is 5 or 2;
                                    // because of short-circuit evaluation, setAvatarVisible is
                                    // only called when the state is not 1.
                                    if (currentProfile.getState() == 1 ||
                                            !profileService.setAvatarVisible(id, true) &&
                                                    (currentProfile.getState() == 5 ||
                                                            currentProfile.getState() == 2)) {
                                        profileService.updateProfile(currentProfile, id, "avatar");
                                    }
                                }
                                // Inventory is queried only after registration, and only if
                                // billing setup has already succeeded.
                                if (AppConstants.featureFlagAB) {
                                    try {
                                        queryIab();
                                    } catch (IabHelper.IabException e) {
                                        Logger.e(TAG, e.getMessage());
                                    }
                                }
                                break;
                        }
                    }
                }
            };
            registerReceiver(mSignallingBroadcastReceiver, new IntentFilter("com.zalrebex.vauxtalk.ACTION_REGISTRATION_CHANGED"));
        }
    }

    private void initBroadcastRecvs() {
        // New receiver objects are created on every resume, replacing the ones unregistered in
        // onPause.
        mMissedCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setMissedBadge();
            }
        };

        mSMSReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setMessagesBadge();
            }
        };

        mMakeCallReciver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A call request turns off the favorites-only filter, starts the call and stores
                // the number from the broadcast.
                ZangiBaseFragment.setFavoritesOnly(false);
                makeCall(intent.getStringExtra("number"));
                getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", intent.getStringExtra("number"), true);
            }
        };

        loginSuccess = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A login broadcast seen during first login marks the user as continuing and
                // clears the first-login flag, but only when the shared arguments say the screen
                // came from login.
                if (!getConfigurationService().getBoolean("continue", false) ||
                        getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
                    if (MainZangiActivity.getArguments().getBoolean("com.zalrebex.vauxtalk.fromLogin", false)) {
                        getConfigurationService().putBoolean("continue", true, true);
                        getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
                    }
                }
                // Push registration happens only when Play services is available; otherwise the
                // library's error dialog is shown.
                int googlePlayStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(HomeActivity.this);
                if (googlePlayStatus != ConnectionResult.SUCCESS) {
                    GooglePlayServicesUtil.getErrorDialog(googlePlayStatus, HomeActivity.this, 69).show();
                } else {
                    PushRegistrar.register(ZangiApplication.getContext());
                }
            }
        };
    }

    private void unRegisterBroadcastRecvs() {
        // All four receivers must have been registered by registerBroadcastRecvs, so this stays
        // paired with the onResume registration.
        this.unregisterReceiver(mSMSReceiver);
        this.unregisterReceiver(mMissedCallReceiver);
        this.unregisterReceiver(mMakeCallReciver);
        this.unregisterReceiver(loginSuccess);
    }

    private void registerBroadcastRecvs() {
        registerReceiver(mSMSReceiver, new IntentFilter("com.zalrebex.vauxtalk.ScreenTabSms.badge"));
        registerReceiver(mMissedCallReceiver, new IntentFilter("com.zalrebex.vauxtalk.ScreenRecent.badge"));
        // The call receiver is registered with a broadcast permission, so the system delivers
        // "makeCall" only from senders that hold AppConstants.MAKE_CALL_PERMISSION.
        registerReceiver(mMakeCallReciver, new IntentFilter("makeCall"), AppConstants.MAKE_CALL_PERMISSION, null);
        registerReceiver(loginSuccess, new IntentFilter("com.zalrebex.vauxtalk.LOGIN_SUCCESS"));
    }

    public void showFreeMinutes() {
        // Clears the first-login flag under the same condition that onCreate and loginSuccess
        // check.
        if (!getConfigurationService().getBoolean("continue", false) ||
                getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
            getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);

        }
    }

    public void collapseToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && appbarLayout != null) {
            // The behaviour is read from the app bar's layout params each time; a null behaviour
            // skips the call.
            behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams()).getBehavior();
            if (behavior != null) {
                // Collapses the app bar by passing a large downward fling velocity of 10000,
                // marked as consumed, to the app bar behaviour.
                behavior.onNestedFling(rootLayout, appbarLayout, null, 0, 10000, true);
            }
        }
    }

    public void expandToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && appbarLayout != null) {
            behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams()).getBehavior();
            if (behavior != null) {
                // Expands the app bar with the opposite velocity of -10000, marked as not
                // consumed; tab selection calls this so a new tab always starts with the full
                // toolbar.
                behavior.onNestedFling(rootLayout, appbarLayout, null, 0, -10000, false);
            }
        }
    }


}
