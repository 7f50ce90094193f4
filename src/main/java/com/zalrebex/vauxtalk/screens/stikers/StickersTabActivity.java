/*
 * Shows the sticker store: a tab bar over a view pager of sticker categories, plus an
 * auto-flipping banner carousel. downloadList fetches pack info on a background task in the chosen
 * language. It then fills the tab entries and banner ids, rebuilds the tabs and pager adapter, and
 * loads banner images, requesting downloads for any missing files. Receivers registered in
 * onResume and removed in onPause add banner slides when downloads finish and refetch the list
 * when SMS text mentions payment. Swipes flip the carousel, and a tap stores the current slide's
 * pack id in config and opens the market screen.
 */
package com.zalrebex.vauxtalk.screens.stikers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.StickerMarketActivity;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.billing.utils.IabHelper;
import com.zalrebex.vauxtalk.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.vauxtalk.screens.sms.ChatSubActivity;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.util.DialogUtils;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.http.StickersTabInfoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StickersTabActivity extends ChatSubActivity {

    /**
     * Swipe thresholds, compared against the MotionEvent x distance in pixels and the fling
     * velocity in pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    public TabHost stickerTabHost;
    public TabWidget stickerTabtabWidget;
    ViewPager mViewPager;
    StickersPagerAdapter mAppSectionsPagerAdapter;
    private LinearLayout progressLayout;
    /**
     * Tab entries from the last successful load; StickersPagerAdapter receives this same list.
     */
    ArrayList<StickersTabInfoItem> mStickersTabInfo = new ArrayList<>();
    /**
     * Pack ids of the banners from the last load, in response order; loadBaners compares its size
     * with the flipper's child count.
     */
    ArrayList<Integer> bannersList = new ArrayList<Integer>();
    private Context mContext;
    private ViewFlipper mViewFlipper;
    private BroadcastReceiver banersDownloadeListener;
    private BroadcastReceiver incomingSmsListener;
    /**
     * Attached to each fling's in-animation; its callbacks do nothing.
     */
    private Animation.AnimationListener mAnimationListener;
    /**
     * Receives every touch on the banner flipper.
     */
    private final GestureDetector detector = new GestureDetector(new SwipeGestureListener());

    static final String TAG = "TrivialDrive";

    boolean mIsPremium = false;

    boolean mSubscribedToInfiniteGas = false;

    static final String SKU_PREMIUM = "premium";
    static final String SKU_GAS = "gas";
    static final String SKU_INFINITE_GAS = "infinite_gas";

    static final int RC_REQUEST = 10001;

    static final int TANK_MAX = 4;

    int mTank;

    IabHelper mHelper;
    /**
     * Handle of the latest list fetch. onPause cancels it if it is unfinished, and onResume checks
     * isCancelled to restart it. downloadList sets it in onCreate, so it is not null by the time
     * onPause or onResume runs.
     */
    AsyncTask downloadMarketList;

    /**
     * Empties the tab widget and pager before setUpTabHost adds tabs again, so repeated loads do
     * not stack duplicate tabs.
     */
    private void cleanTabHost(){
        stickerTabtabWidget.removeAllViews();
        mViewPager.removeAllViews();
        mAppSectionsPagerAdapter=null;
    }

    /**
     * Builds one banner slide: a full-size layout whose view id is the pack id (narrowed to int),
     * holding an image center-cropped from the file at path. onSingleTapUp later reads that id
     * back.
     */
    private View createView(String path , long id){
        ImageView iv = new ImageView(this);
        RelativeLayout layout = new RelativeLayout(this);
        layout.setId((int)id);
        layout.setLayoutParams( new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        imageParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setImageBitmap(BitmapFactory.decodeFile(path));
        iv.setLayoutParams(imageParam);
        layout.addView(iv);
        return layout;
    }

    private void downloadList() {
        // A stored language code of "default" means the device locale language, passed through
        // validLanguageOrDefault; any other stored value is used as is.
        String currentCountryCode = NotificationController.getInstance2().getConfigService().getString(AppConstants.languageCodeKey, "default");
        final String language = currentCountryCode.equals("default") ? PhoneNumberUtils.validLanguageOrDefault(Locale.getDefault().getLanguage()) : currentCountryCode;
        // doInBackground runs the fetch on a worker thread, while onPreExecute and onPostExecute
        // run on the UI thread, so views are touched only there.
        downloadMarketList = new AsyncTask<Void , Void , ServiceResult<StickersServiceResultItem>>(){

            protected ServiceResult<StickersServiceResultItem> fetchStickers(Void... args) {
                return getZangiStickerService().fetchStickerPackInfo(language);
            }

            protected void showResult(ServiceResult<StickersServiceResultItem> response) {
                super.onPostExecute(response);
                // A null response shows a connection alert; a response without a body or tab info
                // closes the activity.
                if (response != null) {
                    progressLayout.setVisibility(View.GONE);
                    stickerTabHost.setVisibility(View.VISIBLE);
                    if (response.getBody() != null && response.getBody().getTabInfo() != null) {
                        List<StickersTabInfoItem> mData = response.getBody().getTabInfo();
                        // Tab entries are replaced here on each load. The tabs
                        // built below read indexes 0 to 2.
                        mStickersTabInfo.clear();
                        mStickersTabInfo.addAll(mData);
                        bannersList.clear();
                        // Banners are reduced to their pack ids, narrowed to int, before loading.
                        for (StickerListItem banner : response.getBody().getBanners()) {
                            bannersList.add((int) banner.getStickerPackageId());
                        }
                        // Banners load before the tabs are rebuilt. setUpTabHost replaces
                        // mAppSectionsPagerAdapter, and only after that is the adapter set on the
                        // pager.
                        loadBaners(bannersList);
                        setUpTabHost();
                        mViewPager.setAdapter(mAppSectionsPagerAdapter);
                        for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {
                            mAppSectionsPagerAdapter.getItem(i);
                        }

                    } else {
                        finish();
                    }
                } else {
                    showAlertWithMessage(R.string.not_connected_system_error);
                }
            }

            @Override
            protected ServiceResult<StickersServiceResultItem> doInBackground(Void... voids) {
                return fetchStickers(voids);
            }

            @Override
            protected void onPostExecute(ServiceResult<StickersServiceResultItem> serviceResultItemServiceResult) {
                showResult(serviceResultItemServiceResult);
            }

            @Override
            protected void onPreExecute() {
                // The progress view shows and the tabs hide until showResult runs.
                progressLayout.setVisibility(View.VISIBLE);
                stickerTabHost.setVisibility(View.INVISIBLE);
            }
        }.execute();
    }

    private void initBroadcastReceiver() {
        banersDownloadeListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Handles stickerDownloadBroadcastAction broadcasts. Only completed downloads
                // whose fileName extra is baner.png add a slide, and the bucket_id extra is parsed
                // as a long to become that slide's id.
                boolean isDownladComplite = intent.getBooleanExtra("download_complite", false);
                if (isDownladComplite) {
                    String fileName = intent.getStringExtra("fileName");
                    if (fileName.equals("baner.png")) {
                        mViewFlipper.addView(createView(intent.getStringExtra("file_path"), Long.parseLong(intent.getStringExtra("bucket_id"))));
                    }
                }
            }
        };
        IntentFilter mStickerDownloadFilter = new IntentFilter(AppConstants.stickerDownloadBroadcastAction);
        registerReceiver(banersDownloadeListener, mStickerDownloadFilter);

        // SMS text containing "payment", in any letter case, triggers a fresh list fetch.
        incomingSmsListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String sms = intent.getStringExtra("com.zalrebex.vauxtalk.generic_sms_text");
                if (sms != null && sms.toLowerCase().contains("payment")) {
                    downloadList();
                }
            }
        };
        IntentFilter incomingSmsFilter = new IntentFilter("com.zalrebex.vauxtalk.generic_sms_receiver");
        registerReceiver(incomingSmsListener, incomingSmsFilter);

    }


    /**
     * Rebuilds the carousel only when the flipper's child count differs from bannersList.size().
     * Example: with two slides shown and three banner ids, all slides are removed. Ids that have a
     * preview file are added at once, and the rest are requested as "<id>/baners<density>"
     * baner.png downloads, which the download receiver adds later. If the counts already match,
     * nothing changes.
     */
    private void loadBaners(List<Integer> radnerList){
        if (mViewFlipper.getChildCount() != bannersList.size()){
            if (mViewFlipper.getChildCount() > 0) {
                mViewFlipper.removeAllViews();
            }
            for(int i=0;i<radnerList.size();i++){
                File banersImages = new File(getZangiStickerService().getStickerPreviewUrl("" + radnerList.get(i)));
                if(banersImages.exists()){
                    mViewFlipper.addView(createView(banersImages.getAbsolutePath() ,radnerList.get(i)));
                }else {
                    getZangiStickerService().downloadStickers(radnerList.get(i) + "/baners" + ImageUtils.getDensityFolder(ZangiMainApplication.getContext()), "baner.png", "");
                }
            }
        }

    }


    /**
     * The loop builds three tabs. Each gets an inflated indicator showing the uppercased tab value
     * and a page class taken from getItem at that index.
     */
    private void setUpTabHost() {
        cleanTabHost();
        stickerTabHost.setup();
        mAppSectionsPagerAdapter = new StickersPagerAdapter(getSupportFragmentManager(), mStickersTabInfo, this, stickerTabHost, mViewPager);
        
        for (int i = 0; i < 3; i++) {
            TabHost.TabSpec tabSpec;
            tabSpec = stickerTabHost.newTabSpec("" + i);
            RelativeLayout tabIndicator = (RelativeLayout) getLayoutInflater().inflate(R.layout.tab_indikator_sticker_view, null);
            TextView textView = (TextView) tabIndicator.findViewById(R.id.indicator_text);
            textView.setText(mStickersTabInfo.get(i).getValue());
            textView.setAllCaps(true);
            tabSpec.setIndicator(tabIndicator);
            mAppSectionsPagerAdapter.addTab(tabSpec, mAppSectionsPagerAdapter.getItem(i).getClass(), null);
        }
        stickerTabHost.setCurrentTab(0);
        // Tab changes are forwarded to the pager adapter's onTabChanged.
        stickerTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String id) {
                mAppSectionsPagerAdapter.onTabChanged(id);
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stickers_tab_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.stickers_store_text);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        stickerTabHost = (TabHost) findViewById(R.id.tabhost);
        stickerTabtabWidget = (TabWidget) findViewById(android.R.id.tabs);
        if (Build.VERSION.SDK_INT >= 21) {
            stickerTabtabWidget.setElevation(AppUtils.dpToPxSystem(3));
        }


        progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
        mContext = this;
        // The fetch starts before mViewFlipper is looked up. This works because loadBaners runs
        // from onPostExecute, which is posted to the UI thread and so cannot run before onCreate
        // returns.
        downloadList();
        mViewFlipper = (ViewFlipper) this.findViewById(R.id.view_flipper);

        // Every touch is passed to the gesture detector and consumed, so swipes and taps on the
        // banners are handled by SwipeGestureListener.
        mViewFlipper.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                return true;
            }
        });
        mViewFlipper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(StickersTabActivity.this, "hhhhhhhhhhhhhhhhhh", Toast.LENGTH_SHORT).show();

            }
        });
        this.mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_in));
        this.mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_out));

        // Slides advance on their own every 4000 ms, using whichever in and out animations were
        // set last.
        mViewFlipper.setAutoStart(true);

        mViewFlipper.setFlipInterval(4000);
        mViewFlipper.startFlipping();

        mAnimationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        };
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.stickers_tab_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home closes the screen and settings opens DragNDropListActivity; both cases then
            // fall through to the superclass.
            case android.R.id.home:
                this.finish();
                break;
            case R.id.settings_button:
                Intent settings = new Intent(this, DragNDropListActivity.class);
                startActivity(settings);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receivers are unregistered here and registered again in each onResume, which keeps
        // the two calls paired.
        unregisterReceiver(banersDownloadeListener);
        unregisterReceiver(incomingSmsListener);
        // An unfinished fetch is cancelled here; onResume then sees isCancelled and starts a new
        // one.
        if (downloadMarketList.getStatus() != AsyncTask.Status.FINISHED) {
            downloadMarketList.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a completed Facebook share, the flag is cleared and the list refetched; otherwise
        // a fetch cancelled in onPause is restarted.
        boolean isFacebookShareComplete = NotificationController.getInstance2().getConfigService().getBoolean(AppConstants.isFacebookShareCompleteForStickerKey,false);
        if(isFacebookShareComplete){
            NotificationController.getInstance2().getConfigService().setBoolean(AppConstants.isFacebookShareCompleteForStickerKey,false,true);
            downloadList();
        } else if (downloadMarketList.isCancelled()) {
            downloadList();
        }
            // A fresh pager adapter is built from the current tab entries on each resume, before
            // the receivers are registered.
            mAppSectionsPagerAdapter = new StickersPagerAdapter(getSupportFragmentManager(), mStickersTabInfo, this, stickerTabHost, mViewPager);
            initBroadcastReceiver();
    }

    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Example: a fling from x=500 to x=300 at -800 px/s moves 200 > 120 at speed 800 >
                // 200, so the next slide shows with left animations. The mirror case shows the
                // previous slide with right animations. Any exception is printed and the fling is
                // reported as unhandled.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    StickersTabActivity.this.mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(StickersTabActivity.this.mContext, R.anim.left_in));
                    StickersTabActivity.this.mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(StickersTabActivity.this.mContext, R.anim.left_out));
                    StickersTabActivity.this.mViewFlipper.getInAnimation().setAnimationListener(mAnimationListener);
                    StickersTabActivity.this.mViewFlipper.showNext();
                    return true;
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    StickersTabActivity.this.mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(StickersTabActivity.this.mContext, R.anim.right_in));
                    StickersTabActivity.this.mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(StickersTabActivity.this.mContext, R.anim.right_out));
                    mViewFlipper.getInAnimation().setAnimationListener(mAnimationListener);
                    StickersTabActivity.this.mViewFlipper.showPrevious();
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The current slide's id, which createView set to the pack id, is stored under
            // stickersGroupIdKey before the market activity starts.
            if (StickersTabActivity.this.mViewFlipper.getCurrentView() != null) {
                View currentView = StickersTabActivity.this.mViewFlipper.getCurrentView();
                int id = currentView.getId();
                NotificationController.getInstance2().getConfigService().setInt(AppConstants.stickersGroupIdKey, mViewFlipper.getCurrentView().getId());
                Intent intent = new Intent(StickersTabActivity.this, StickerMarketActivity.class);
                startActivity(intent);
            }
            return super.onSingleTapUp(e);
        }
    }
    /**
     * Shows a non-cancelable alert whose single OK button only dismisses it; styling is applied
     * after show.
     */
    protected void showAlertWithMessage(int messageId) {
        android.support.v7.app.AlertDialog.Builder alert = DialogUtils.createAlertDialogBuilder(this);
        alert.setTitle(R.string.titel_zangi);
        alert.setMessage(messageId);
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        android.support.v7.app.AlertDialog dialog = alert.create();
        dialog.show();
        DialogUtils.styleDialog(dialog);
    }
}
