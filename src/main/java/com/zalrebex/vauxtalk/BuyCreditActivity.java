/*
 * Shows the user's credit balance and a list of in-app credit products, and runs purchases through
 * an IabHelper billing session gated by a server-side purchase-limit check. onStart sets up
 * billing, and a successful setup leads to checkPurchaseLimit, which asks the server on a worker
 * thread and then, back on the UI thread, either queries inventory or shows an info panel. The
 * inventory callback fills skudLst and the adapter and re-validates owned items; a new purchase
 * returns through onActivityResult to mPurchaseListener, which validates with the server and then
 * consumes. The balance is fetched off the main thread and posted back through the main-looper
 * handler, on resume and on two broadcasts registered only between onResume and onPause.
 */
package com.zalrebex.vauxtalk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.vauxtalk.adapter.BuyCreditAdapter;
import com.zalrebex.vauxtalk.billing.utils.Base64Util;
import com.zalrebex.vauxtalk.billing.utils.BillingProduct;
import com.zalrebex.vauxtalk.billing.utils.BillingResponse;
import com.zalrebex.vauxtalk.billing.utils.IabHelper;
import com.zalrebex.vauxtalk.billing.utils.ProductRegistry;
import com.zalrebex.vauxtalk.billing.utils.Purchase;
import com.zalrebex.vauxtalk.screens.RatesFragmentActivity;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.screens.settings.free.minutes.FreeMinutesMainFragment;
import com.zalrebex.vauxtalk.screens.settings.more.settings.AboutCreditFragment;
import com.zalrebex.vauxtalk.screens.settings.more.settings.PromoCodeFragment;
import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiUserBalance;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BuyCreditActivity extends AppCompatActivity {

    /**
     * Request code handed to launchPurchaseFlow; onActivityResult passes every result, with its
     * request code, to iabHelper.
     */
    private final Integer tempid = 18766;
    private static String TAG = BuyCreditActivity.class.getCanonicalName();
    /**
     * Static so that showInfoMessage can cancel the previous info toast, even one shown by an
     * earlier instance; showCustomAlert uses its own local toast and never touches this one.
     */
    public static Toast toast;
    /**
     * Raw list of product id strings, refilled by initIab; it is the id list for the inventory
     * query and is read back with casts to String in the query callback.
     */
    List skus = new ArrayList();
    /**
     * Details of the products found by the last inventory query, in skus order, with ids that had
     * no details left out; it backs the adapter and is where validatePurchase looks up price and
     * currency.
     */
    List<BillingProduct> skudLst = new ArrayList();
    /**
     * Bound to the main looper so the balance worker thread can post view updates back to the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Toolbar toolbar;
    private LinearLayout googlePurchesLayout;
    private LinearLayout linkPurchesLayout;
    private Button buyCreditButton;
    private IabHelper iabHelper;
    /**
     * True only between a successful setup callback and destroyIab; initIab sets up only while it
     * is false, and queryIab does nothing while it is false.
     */
    private boolean iabStarted = false;
    LinearLayoutManager layoutManager;
    private TextView iabInfoText;
    private TextView iabInfoTitle;
    private RelativeLayout progressBar;
    private RecyclerView buyCreditListView;
    private TextView purchaseCreditText;
    private LinearLayout iabInfoLayout;
    private boolean isPromoCode;
    private TextView balanceCount;
    private ProgressBar balanceProgress;
    /**
     * Static, so the last fetched balance outlives the activity; it stays -1 until the first
     * successful balance response.
     */
    private static double balancePrice = -1;
    private String userNumber;
    /**
     * Base64 of the stored number, sent as the extra data argument of every purchase flow.
     */
    private String userNumberBase64;
    private BroadcastReceiver getBalanceReceiver;
    private BroadcastReceiver mSignallingBroadcastReceiver;
    private ZangiBaseFragment mBaseScreen;

    /**
     * Picks the title and text in showIabInfo: NO_CONNECTION when the limit check got no result,
     * NO_SERVER when the result was not ok, NO_PLAY_MARKET when billing setup or the inventory
     * query failed, LIMIT_REACHED when the server answered false.
     */
    public enum IabErrorType {
        NO_CONNECTION,
        NO_SERVER,
        NO_PLAY_MARKET,
        LIMIT_REACHED
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_credit_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.learn_how);

        // Read once at creation; a later change to the flag does not affect this screen until it
        // is created again.
        isPromoCode = AppConstants.promoCodeEnabled;

        setSupportActionBar(toolbar);
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Horizontal layout manager that the inventory callback attaches every time it builds a
        // new adapter.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        buyCreditListView = (RecyclerView) findViewById(R.id.buy_credit_list);
        progressBar = (RelativeLayout) findViewById(R.id.progress_bar);
        balanceProgress = (ProgressBar) findViewById(R.id.balance_loader);
        balanceCount = (TextView) findViewById(R.id.balance);
        iabInfoText = (TextView) findViewById(R.id.iab_info_text);
        iabInfoTitle = (TextView) findViewById(R.id.iab_info_title);
        iabInfoLayout = (LinearLayout) findViewById(R.id.iab_info_layout);
        purchaseCreditText = (TextView) findViewById(R.id.purchase_credit_text);
        RelativeLayout promoCodeLayout = (RelativeLayout) findViewById(R.id.promo_code);
        View dividerLine1 = findViewById(R.id.divider_line_1);
        View seeOurRatesView = findViewById(R.id.see_our_rates);
        View freeMinutesView = findViewById(R.id.my_free_minutes);
        View aboutCreditView = findViewById(R.id.about_credit);
        googlePurchesLayout = (LinearLayout) findViewById(R.id.google_purchess_layout);
        linkPurchesLayout = (LinearLayout) findViewById(R.id.link_purches_layout);
        buyCreditButton = (Button) findViewById(R.id.buy_credit_layout);

        // Opens the web top-up page in an external viewer instead of going through the in-app
        // billing flow.
        buyCreditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redirectToZangiWab();
            }
        });


        if (isPromoCode) {
            promoCodeLayout.setVisibility(View.VISIBLE);
            dividerLine1.setVisibility(View.VISIBLE);
            promoCodeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The promo screen opens only while the media service reports online;
                    // fetchPinLanguage is called before the fragment is shown, otherwise a
                    // no-internet toast appears.
                    if (NotificationController.getInstance().getMediaService().isOnline()) {

                        ZangiBaseFragment.fetchPinLanguage();

                        ZangiBaseFragment.getFragmentNavigator().showFragment(PromoCodeFragment.class);
                    }
                    else {
                        showInfoMessage(R.string.settings_referral_nointernet_alert_text);
                    }
                }
            });
        } else {
            promoCodeLayout.setVisibility(View.GONE);
            dividerLine1.setVisibility(View.GONE);
        }

        if(AppConstants.ratesEnabled) {
            seeOurRatesView.setVisibility(View.VISIBLE);
            seeOurRatesView.setOnClickListener(seeOurRatesOnClickListener);
        }else {
            seeOurRatesView.setVisibility(View.GONE);
        }

        if(AppConstants.freeMinutesEnabled) {
            freeMinutesView.setVisibility(View.VISIBLE);
            freeMinutesView.setOnClickListener(freeMinutesClickListener);
        }else {
            freeMinutesView.setVisibility(View.GONE);
        }

        if(AppConstants.aboutCreditEnabled) {
            aboutCreditView.setVisibility(View.VISIBLE);
            aboutCreditView.setOnClickListener(aboutCreditClickListener);
        }else {
            aboutCreditView.setVisibility(View.GONE);
        }

        // Picks between the in-app product area and the link area; purchaseCreditText is shown
        // here in link mode, but showIabInfo and showPurchaseList change its visibility again
        // later.
        if (AppConstants.googlePurchaseEnabled) {
            googlePurchesLayout.setVisibility(View.VISIBLE);
            linkPurchesLayout.setVisibility(View.GONE);
        } else {
            googlePurchesLayout.setVisibility(View.GONE);
            linkPurchesLayout.setVisibility(View.VISIBLE);
            purchaseCreditText.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The toolbar home button acts like back, and the call still falls through to super, whose
     * return value is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; because each resume creates new receiver
        // objects, the ones unregistered here are the ones registered at the last resume.
        unregisterReceiver(getBalanceReceiver);
        unregisterReceiver(mSignallingBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests the balance at once, so every resume refreshes it when online and registered,
        // even if no broadcast arrives.
        balanceShow(balanceCount, balanceProgress);
        getBalanceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                balanceShow(balanceCount, balanceProgress);
            }
        };
        mSignallingBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.zalrebex.vauxtalk.ACTION_REGISTRATION_CHANGED".equals(action)) {
                    ZangiRegistrationEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_KEY);
                    if (args == null) {
                        Logger.error(TAG, "Invalid event args");
                        return;
                    }
                    Logger.debug(TAG, "Home Signal Receive " + args.getEventType() + "!!!!!!!!!!");
                    // Any state that means not registered or not connected clears the balance and
                    // shows its loader; REGISTRATION_OK refreshes the balance and reruns the limit
                    // check and inventory query, and other event types are ignored.
                    switch (args.getEventType()) {
                        case REGISTRATION_INPROGRESS:
                        case UNREGISTRATION_OK:
                        case UNREGISTRATION_INPROGRESS:
                        case REGISTRATION_NOK:
                        case UNREGISTRATION_NOK:
                        case CONNECTION_NOK:
                            balanceCount.setText("");
                            if (balanceProgress.getVisibility() != View.VISIBLE) {
                                balanceProgress.setVisibility(View.VISIBLE);
                            }
                            break;
                        case REGISTRATION_OK:
                            balanceShow(balanceCount, balanceProgress);
                            checkPurchaseLimit(new PurchaseLimitCallback() {
                                @Override
                                public void onPurchaseAllowed() {
                                    // queryIab is a no-op until billing setup has succeeded, so a
                                    // registration event that comes early only runs the limit
                                    // check.
                                    queryIab();
                                }
                            });

                            break;
                    }
                }
            }
        };
        registerReceiver(getBalanceReceiver, new IntentFilter("com.zalrebex.vauxtalk.GET_BALANCE_REQUEST"));
        registerReceiver(mSignallingBroadcastReceiver, new IntentFilter("com.zalrebex.vauxtalk.ACTION_REGISTRATION_CHANGED"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Any exception from setup is printed and swallowed, leaving billing not started and
            // the product list unfilled.
            initIab();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Tearing billing down on every stop means each start runs a fresh setup, limit check
            // and inventory query.
            destroyIab();
        } catch (IabHelper.IabException e) {
            e.printStackTrace();
        }
    }

    private View.OnClickListener aboutCreditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ZangiBaseFragment.getFragmentNavigator().showFragment(AboutCreditFragment.class);
        }
    };

    private View.OnClickListener seeOurRatesOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rates open only while online; otherwise the same no-internet toast as the promo code
            // row is shown.
            if(NotificationController.getInstance().getMediaService().isOnline()){
                showZangiRates(Locale.getDefault().getLanguage());
            }else {
                showInfoMessage(R.string.settings_referral_nointernet_alert_text);
            }
        }
    };

    private View.OnClickListener freeMinutesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ZangiBaseFragment.getFragmentNavigator().showFragment(FreeMinutesMainFragment.class);
        }
    };

    private void showZangiRates(String languageCode) {
        Intent intent = new Intent(this, RatesFragmentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Created by initIabListeners before the helper starts setup, because the setup callback can
     * go on to query inventory and needs the query listener in place.
     */
    IabHelper.PurchaseFinishedListener consumeFinishedListener;
    IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener;
    IabHelper.PurchaseResultListener mPurchaseListener;

    private void initIab() {
        if (!iabStarted) {

            // Cleared first so a setup after a stop and start does not add the two product ids
            // twice.
            skus.clear();

            skus.add("sky.inapp.consumable_2");
            skus.add("sky.inapp.consumable_3");

            // Without a stored number there is nothing to tie purchases to, so the activity
            // finishes and billing is not set up.
            userNumber = ServiceEngine.getInstance().getConfigService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", null);
            if (userNumber == null) {
                finish();
                return;
            }

            String iabpubkey = AppConstants.rsaPublicKey;

            initIabListeners();
            // The number's bytes in the platform default charset are Base64-encoded into the
            // purchase payload.
            userNumberBase64 = Base64Util.encode(userNumber.getBytes());

            iabHelper = new IabHelper(this, iabpubkey);
            iabHelper.startSetup(new IabHelper.IabSetupFinishedListener() {
                @Override
                public void onSetupFinished(BillingResponse result) {

                    // Failure shows the store info panel and leaves iabStarted false; success
                    // marks billing started and runs the limit check, whose allowed branch queries
                    // inventory.
                    if (!result.isSuccess()) {
                        Logger.error(TAG, "Problem setting up In-app Billing: " + result);
                        iabStarted = false;
                        showIabInfo(IabErrorType.NO_PLAY_MARKET);
                    } else {
                        iabStarted = true;
                        checkPurchaseLimit(new PurchaseLimitCallback() {
                            @Override
                            public void onPurchaseAllowed() {
                                queryIab();
                            }
                        });

                        Logger.debug(TAG, "Iab setup successful");
                    }
                }
            });
        }
    }

    private void initIabListeners() {
        mPurchaseListener = new IabHelper.PurchaseResultListener() {
            @Override
            public void onPurchaseFinished(BillingResponse result, Purchase info) {
                // A failed result is only logged; a successful one with a purchase is validated
                // with showError true, which refreshes the balance once the server has answered.
                if (result.isFailure()) {
                    Logger.error(TAG, "Purchase error: " + result);
                    return;
                } else if (info != null) {
                    try {
                        validatePurchase(info, true);
                    } catch (IabHelper.IabException e) {
                        e.printStackTrace();
                    }
                    Logger.debug(TAG, "trying to validate purchased prod");
                }

            }
        };

        consumeFinishedListener = new IabHelper.PurchaseFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, BillingResponse result) {

                // Only logs the consume result; the balance and list updates happen in
                // validatePurchase, not here.
                if (result.isFailure()) {
                    Logger.error(TAG, "Consume error: " + result);
                    return;
                } else {
                    Logger.debug(TAG, "consume succesful");
                }
            }
        };

        queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(BillingResponse result, ProductRegistry inventory) {

                // A failed query shows the store info panel and leaves the old adapter and skudLst
                // in place.
                if (result.isFailure()) {
                    Logger.error(TAG, "Query inventory error: " + result);
                    showIabInfo(IabErrorType.NO_PLAY_MARKET);
                    return;
                } else {
                    // The list is made visible before it is filled; the adapter is set at the end
                    // of this branch.
                    showPurchaseList();
                    skudLst.clear();
                    // For each id, details are added to skudLst before the owned check, so
                    // validatePurchase can find the price of that same product; with both ids
                    // present and the second owned, skudLst gets two entries and the second is
                    // validated with showError false.
                    for (int i = 0; i < skus.size(); i++) {
                        BillingProduct temp = inventory.getDetails((String) skus.get(i));
                        if (temp != null) {
                            skudLst.add(temp);
                        }
                        // an owned product that was never consumed is validated again
                        if (inventory.hasItem((String) skus.get(i))) {
                            Purchase purchase = inventory.getItem((String) skus.get(i));
                            try {
                                validatePurchase(purchase, false);
                            } catch (IabHelper.IabException e) {
                                e.printStackTrace();
                            }
                            Logger.debug(TAG, "has not consumed prods");
                        }
                    }
                    // A new adapter is built on every successful query, so the list shows exactly
                    // the products found this time.
                    BuyCreditAdapter bcAdapter = new BuyCreditAdapter(BuyCreditActivity.this, skudLst);
                    buyCreditListView.setLayoutManager(layoutManager);
                    buyCreditListView.setAdapter(bcAdapter);
                }
            }
        };
    }

    private void queryIab() {
        if (iabStarted) {
            Logger.debug(TAG, "Iab querying");
            try {
                // The skus list goes with the query so the result holds their details, which the
                // listener reads with getDetails.
                iabHelper.queryInventoryAsync(true, skus, null, queryInventoryFinishedListener);

            } catch (IabHelper.IabException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Disposes only a helper whose setup succeeded; the reference is cleared either way, so a
     * helper whose setup failed is dropped without dispose.
     */
    private void destroyIab() throws IabHelper.IabException {
        if (iabHelper != null) {
            if (iabStarted) {
                iabStarted = false;
                iabHelper.dispose();
            }
        }
        iabHelper = null;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to iabHelper, which calls mPurchaseListener once it has parsed the
        // purchase.
        iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finds the product by sku in skudLst for price amount and currency, sends package, product
     * id, token, price and currency to the server, and consumes the purchase only when the server
     * accepts it. If the sku is not in skudLst, price and currency are sent as null. Afterwards it
     * reruns the limit check, whose allowed branch shows the list again.
     */
    private void validatePurchase(Purchase purchase, boolean showError) throws IabHelper.IabException {

        if (purchase != null) {
            ServiceResult<Boolean> res = null;
            BillingProduct sd = null;
            for (int i = 0; i < skudLst.size(); i++) {
                if (purchase.getSku().equals(skudLst.get(i).getSku())) {
                    sd = skudLst.get(i);
                    break;
                }
            }
            String price = null;
            String length = null;
            if (sd != null) {
                price = String.valueOf(sd.getPriceAmount());
                length = sd.getPriceCurrency();
            }
            String packageName = getPackageName();
            String productId = purchase.getSku();
            String token = purchase.getToken();
            // Hides the list and info panel while validating; they come back when the limit check
            // below returns.
            showProgressBar();

            try {
                // Any exception leaves res null, which is then handled the same way as no
                // connection.
                res = ZangiHttpService.getInstance().validatePurchase(packageName, productId, token, price, length);
            } catch (Exception e) {
                Logger.error(TAG, "Error" + e.getMessage());
            }

            if (res != null) {
                if (res.isOk()) {
                    // Consuming only after the server accepts means a rejected purchase stays
                    // owned, so the next inventory query finds it and validates it again.
                    iabHelper.consumeAsync(purchase, consumeFinishedListener);
                    Logger.debug(TAG, "purchase validated successfully");
                } else {
                    showCustomAlert(getResources().getString(R.string.iab_purchase_something_wrong));
                    Logger.debug(TAG, "!!!! purchase NOT validated successfully");
                }
            } else {
                showCustomAlert(getResources().getString(R.string.not_connected));
                Logger.debug(TAG, "no connection");
            }
            if (this != null) {
                checkPurchaseLimit(new PurchaseLimitCallback() {
                    @Override
                    public void onPurchaseAllowed() {
                        showPurchaseList();
                    }
                });

                // With showError true, the path for a new purchase, the balance is refreshed
                // whenever the server answered; with false, the path for a purchase found in the
                // inventory, a server success shows the earlier-purchase alert instead.
                if (showError) {
                    if (res != null) {
                        balanceShow(balanceCount, balanceProgress);
                    }

                } else {

                    if (res != null && res.isOk()) {
                        showCustomAlert(getResources().getString(R.string.iab_purchase_earlier_purchase));
                    }

                }
            }
        }
    }


    /**
     * Called with a chosen product; the server limit is checked again right before the purchase
     * flow is launched, and a null product does nothing.
     */
    public void onButtonClick(final BillingProduct product) {
        if (product != null) {
            checkPurchaseLimit(new PurchaseLimitCallback() {
                @Override
                public void onPurchaseAllowed() {
                    showPurchaseList();
                    try {
                        iabHelper.launchPurchaseFlow(BuyCreditActivity.this, product.getSku(), tempid, mPurchaseListener, userNumberBase64);
                    } catch (IabHelper.IabException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The spinner replaces both the info panel and the list; only progressBar is null-checked, so
     * this does nothing before the views are bound.
     */
    private void showProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            iabInfoLayout.setVisibility(View.GONE);
            buyCreditListView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the info panel in place of the list and hides the spinner; NO_PLAY_MARKET and
     * LIMIT_REACHED hide the title, while the two connection cases set its text.
     */
    private void showIabInfo(IabErrorType error) {
        if (iabInfoLayout != null && buyCreditListView != null) {
            switch (error) {
                case NO_CONNECTION:
                    iabInfoTitle.setText(getResources().getText(R.string.iab_no_connection));
                    iabInfoText.setText(getResources().getText(R.string.not_connected));
                    break;
                case NO_SERVER:
                    iabInfoTitle.setText(getResources().getText(R.string.iab_no_connection));
                    iabInfoText.setText(getResources().getText(R.string.not_connected_server_error));
                    break;
                case NO_PLAY_MARKET:
                    iabInfoTitle.setVisibility(View.GONE);
                    iabInfoText.setText(getResources().getText(R.string.iab_play_market));
                    break;
                case LIMIT_REACHED:
                    iabInfoTitle.setVisibility(View.GONE);
                    iabInfoText.setText(getResources().getText(R.string.credit_limit_text));
                    break;
            }
            iabInfoLayout.setVisibility(View.VISIBLE);
            buyCreditListView.setVisibility(View.GONE);
            // purchaseCreditText is hidden when in-app purchase is enabled and shown otherwise.
            if (AppConstants.googlePurchaseEnabled) {
                purchaseCreditText.setVisibility(View.GONE);
            } else {
                purchaseCreditText.setVisibility(View.VISIBLE);
            }
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showPurchaseList() {
        if (iabInfoText != null && buyCreditListView != null) {
            // Shows the list in place of the info panel and spinner, and always shows
            // purchaseCreditText.
            iabInfoLayout.setVisibility(View.GONE);
            buyCreditListView.setVisibility(View.VISIBLE);
            purchaseCreditText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }


    /**
     * When online and registered, a worker thread posts a cleared text and visible loader, fetches
     * the balance and posts the formatted value back; otherwise only the text is cleared and the
     * loader is left as it is.
     */
    private void balanceShow(final TextView balanceText, final View balanceLoader) {

        if (NotificationController.getInstance().getMediaService().isOnline() && ZangiBaseFragment.getAudioService().isRegistered()) {
            new Thread("get balance thread") {
                @Override
                public void run() {
                    super.run();
                    Logger.debug(TAG, "Balance request!!!!!!!!!!");
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                balanceText.setText("");
                                if (balanceLoader.getVisibility() != View.VISIBLE) {
                                    balanceLoader.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                    ServiceResult<ZangiUserBalance> serviceResult = null;
                    String balance = null;
                    try {
                        serviceResult = ZangiHttpService.getInstance().getUserBalance(true);
                    } catch (Exception ex) {
                        Logger.error(TAG, "Error" + ex.getMessage());
                    }
                    if (serviceResult != null) {
                        // The balance is formatted only when the response is ok and has a body
                        // with a balance; in any other case balance stays null.
                        if (serviceResult.isOk() && serviceResult.getBody() != null && ((serviceResult.getBody()).getBalance() != null)) {
                            balancePrice = (serviceResult.getBody()).getBalance().doubleValue();
                            String currencyCodeValue = NotificationController.getInstance().getConfigService().getString(AppConstants.currencyCodeValueKey, "");
                            // The currency code is stored in config only while the stored value is
                            // still empty, so the first successful response sets it.
                            if (currencyCodeValue.length() < 1) {
                                NotificationController.getInstance().getConfigService().putString(AppConstants.currencyCodeValueKey, serviceResult.getBody().getCurrencyCode());
                            }
                            // Two decimals and the currency code, rounded in the default locale:
                            // 3.456 with USD gives "3.46 USD" in an English locale and "3,46 USD"
                            // in one that uses a decimal comma.
                            balance = String.format(Locale.getDefault(), "%.2f %s", balancePrice, serviceResult.getBody().getCurrencyCode());
                        }
                    }
                    if (handler != null) {
                        final String finalBalance = balance;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.info(TAG, "BALANCE = " + finalBalance);
                                // A null balance leaves the text empty and the loader visible, so
                                // a failed fetch shows as a loader that keeps spinning.
                                if (finalBalance != null) {
                                    balanceText.setText(finalBalance);
                                    balanceLoader.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                }
            }.start();
        } else {
            balanceText.setText("");
        }
    }

    /**
     * Inflates the custom toast layout with the application context and shows a new long toast;
     * unlike showInfoMessage it does not cancel an earlier toast.
     */
    public void showCustomAlert(String message) {
        Context context = ZangiMainApplication.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.toast_layout, null);
        TextView text = (TextView) layout.findViewById(R.id.toast_layout_text);
        text.setText(message);
        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    private void showInfoMessage(int message_id) {
        Context context = ZangiMainApplication.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.toast_layout, null);
        TextView text = (TextView) layout.findViewById(R.id.toast_layout_text);
        text.setText(message_id);
        // Cancelling the previous info toast keeps repeated taps from stacking several toasts.
        if (toast != null) toast.cancel();
        toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Invoked on the UI thread, and only when the server reports that purchasing is allowed.
     */
    public interface PurchaseLimitCallback {
        void onPurchaseAllowed();
    }

    /**
     * Shows the spinner, asks the server on a new thread, then switches to the UI thread: no
     * result (an IOException) gives NO_CONNECTION, a not-ok result gives NO_SERVER, and an ok body
     * of false gives LIMIT_REACHED. Only an ok body of true runs the callback, which is what
     * restores the list or starts the query or purchase.
     */
    private void checkPurchaseLimit(final PurchaseLimitCallback callback) {

        showProgressBar();
        final Activity activity = BuyCreditActivity.this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServiceResult<Boolean> serviceResult = null;
                try {
                    serviceResult = ZangiHttpService.getInstance().checkPurchasesLimit();
                } catch (IOException e) {
                    Logger.error(TAG, "unable to make checkPurchases limit request" + e.toString());
                }
                if (activity == null) {
                    return;
                }
                if (serviceResult == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showIabInfo(IabErrorType.NO_CONNECTION);
                        }
                    });
                } else if (!serviceResult.isOk()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showIabInfo(IabErrorType.NO_SERVER);
                        }
                    });
                } else {
                    // Read on the worker thread and captured as final so the UI runnable can use
                    // it.
                    final boolean allowed = serviceResult.getBody();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (allowed) callback.onPurchaseAllowed();
                                else showIabInfo(IabErrorType.LIMIT_REACHED);
                            }
                        });
                    }
                }
            }
        }).start();

    }

    /**
     * Reads the stored number from config, with an empty default, and opens the top-up page with a
     * view intent; the number and a fixed USD currency go into the query string, and the system
     * picks the app that handles the link.
     */
    private void redirectToZangiWab(){
        String number;
        String countryCode;
        String password;

        number = NotificationController.getInstance().getConfigService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
        password = NotificationController.getInstance().getConfigService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
        countryCode = NotificationController.getInstance().getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");

        number.substring(countryCode.length(), number.length());

        Uri uri = Uri.parse("https://topup.example/VUP/TopUp?l="+number+"&ct="+"USD");
        Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(openLinkIntent);
    }
}
