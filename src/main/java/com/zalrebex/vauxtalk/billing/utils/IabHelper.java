/*
 * Wraps the store's billing service for one application context. startSetup binds the service and
 * checks v3 in-app support. Only after that succeeds do launchPurchaseFlow, queryInventoryAsync
 * and consumeAsync run; each otherwise throws IABHELPER_NOT_SET_UP. A purchase begins in
 * launchPurchaseFlow, which remembers the request code and listener, and ends when the activity
 * passes its result to handleActivityResult. Inventory queries and consumes run on their own
 * threads and post results to the main thread through one shared Handler, each outcome wrapped in
 * a BillingResponse.
 */
package com.zalrebex.vauxtalk.billing.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.zalrebex.zangi.core.util.Logger;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (store API v3) for consumable products: binds to the Play store's billing
 * service, lists owned purchases and product details, starts the store's purchase screen and
 * consumes purchases. Every purchase must carry a signature that verifies against the app's
 * public key; one that doesn't is refused. Where the store's service is not installed, setup
 * reports billing unavailable and no purchase can happen.
 */
public class IabHelper {
    /**
     * Log tag taken from the class's canonical name.
     */
    private static final String TAG = IabHelper.class.getCanonicalName();

    /**
     * Codes 0 to 8 come straight from the store. The IABHELPER codes below are made by this class
     * and are all negative, so they stay apart from the store's codes.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_NOT_SET_UP = -1008;

    /**
     * Billing API version sent with every service call.
     */
    private static final int API_VERSION = 3;
    /**
     * Item type sent with every call; subscriptions are never queried.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Bundle key under which the service returns its result code; getResponseCode reads it.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * Holding the application context rather than the caller's keeps no activity referenced; it is
     * also used to bind and unbind the service.
     */
    private final Context context;
    /**
     * Base64 X.509 public key. verifyPurchase decodes it on each check, and an empty or null value
     * makes every check fail.
     */
    private final String publicKey;
    /**
     * Main-looper handler through which background results reach the listeners on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set when the service connects, cleared on disconnect or dispose; checkSetupDone treats null
     * as not set up.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * True only after isBillingSupported returned OK; dispose resets it.
     */
    private boolean setupDone;
    /**
     * Request code of the purchase in progress; handleActivityResult ignores results carrying any
     * other code.
     */
    private int requestCode;
    /**
     * Listener of the single purchase in progress. A new launch overwrites it, and it is cleared
     * once its result is handled or on dispose.
     */
    private PurchaseResultListener purchaseListener;

    public interface IabSetupFinishedListener {
        void onSetupFinished(BillingResponse result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResponse result, ProductRegistry inventory);
    }

    public interface PurchaseResultListener {
        void onPurchaseFinished(BillingResponse result, Purchase info);
    }

    public interface PurchaseFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResponse result);
    }

    /**
     * Carries a response code and message; queryInventoryAsync turns a thrown one into the
     * listener's result through getResult.
     */
    public static class IabException extends BillingException {
        public IabException(int response, String message) {
            super(response, message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx.getApplicationContext();
        publicKey = base64PublicKey;
    }

    /**
     * Turns store codes 0 to 8 and the helper's negative codes into the text BillingResponse puts
     * in its messages; any other code becomes "Unknown error: " plus the number, for example 12
     * gives "Unknown error: 12".
     */
    static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "OK";
            case 1: return "User Canceled";
            case 2: return "Service Unavailable";
            case 3: return "Billing Unavailable";
            case 4: return "Item unavailable";
            case 5: return "Developer Error";
            case 6: return "Error";
            case 7: return "Item Already Owned";
            case 8: return "Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return "Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return "Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return "Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return "Send intent failed";
            case IABHELPER_USER_CANCELLED: return "User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "Unknown purchase response";
            case IABHELPER_MISSING_TOKEN: return "Missing token";
            case IABHELPER_NOT_SET_UP: return "Billing is not set up";
            default: return "Unknown error: " + code;
        }
    }

    /**
     * Binds to the store's billing service; the listener hears on the main thread whether
     * billing v3 is supported for this package.
     */
    public void startSetup(final IabSetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // AIDL's asInterface returns null for a null binder; that case is reported as
                // billing unavailable.
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onSetupFinished(new BillingResponse(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Support is checked for in-app items at API version 3 only. Any non-OK code
                    // reaches the listener unchanged, and setupDone stays false.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onSetupFinished(new BillingResponse(response, "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onSetupFinished(new BillingResponse(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                // Set before the listener runs, so the listener can start a query straight away.
                setupDone = true;
                listener.onSetupFinished(new BillingResponse(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // setupDone is left as it is, but checkSetupDone also requires a service, so
                // operations are refused as not set up while this is null.
                service = null;
            }
        };
        // The explicit package limits the bind to the Play store's billing service.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        // The bind is attempted only when a matching service exists. If none exists or the bind
        // fails, the connection is dropped so dispose won't unbind it, and the listener hears
        // billing unavailable at once on the caller's thread.
        if (services == null || services.isEmpty() || !context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            listener.onSetupFinished(new BillingResponse(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Works whether or not setup succeeded, because it unbinds only when a connection is held; all
     * purchase state is cleared.
     */
    public void dispose() throws IabException {
        setupDone = false;
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }

    /**
     * Stops every public operation before any service call when setup has not succeeded or the
     * service has gone; the operation name goes into the message.
     */
    private void checkSetupDone(String operation) throws IabException {
        if (!setupDone || service == null) {
            throw new IabException(IABHELPER_NOT_SET_UP, "Billing helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Asks the store for the purchase screen of sku; the result comes back through the
     * activity's onActivityResult, which must hand it to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseResultListener listener, String extraData) throws IabException {
        checkSetupDone("launchPurchaseFlow");
        try {
            // extraData travels to the store as the developer payload; the returned bundle holds a
            // response code and, on success, BUY_INTENT.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            // A bundle without a code counts as OK; see getResponseCode.
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onPurchaseFinished(new BillingResponse(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Recorded before the store screen opens so handleActivityResult can match the result;
            // failures before this point are reported straight to the listener and keep no state.
            this.requestCode = requestCode;
            purchaseListener = listener;
            // The empty fill-in Intent and zero flags leave the store's intent as it is; the
            // result returns to act's onActivityResult under this request code.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Failures after setup are reported through the listener, not thrown; only the
            // not-set-up case throws.
            listener.onPurchaseFinished(new BillingResponse(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onPurchaseFinished(new BillingResponse(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns false when the result is not the purchase this helper started. A purchase is
     * reported as successful only when the store says OK and its signature verifies.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or arriving after the listener was used or disposed,
        // are left for the caller to handle.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        PurchaseResultListener listener = purchaseListener;
        // Cleared before the callback, so a second delivery of the same result returns false and
        // the listener hears only once.
        purchaseListener = null;
        if (data == null) {
            listener.onPurchaseFinished(new BillingResponse(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Four outcomes: an OK activity result with store OK is verified and parsed; an OK result
        // with a store error passes that code on, so response 7 reports "Item Already Owned"; a
        // cancel becomes IABHELPER_USER_CANCELLED; any other result code becomes
        // IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            // Verification comes before parsing, so data that fails it never becomes a Purchase.
            if (!verifyPurchase(purchaseData, signature)) {
                listener.onPurchaseFinished(new BillingResponse(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
                return true;
            }
            try {
                listener.onPurchaseFinished(new BillingResponse(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData, signature));
            } catch (JSONException e) {
                listener.onPurchaseFinished(new BillingResponse(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onPurchaseFinished(new BillingResponse(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new BillingResponse(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onPurchaseFinished(new BillingResponse(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Lists the owned purchases whose signatures verify and, when querySkuDetails, the store
     * listings of those and of moreItemSkus, on a background thread; the listener hears on the
     * main thread. Only in-app products are sold, so moreSubsSkus is not queried.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List moreItemSkus, final List moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabException {
        // Thrown on the caller's thread before any thread starts, so a helper that is not set up
        // never calls the listener here.
        checkSetupDone("queryInventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as success and is replaced by the exception's result if the query throws;
                // the inventory is then null.
                BillingResponse result = new BillingResponse(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                ProductRegistry inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreItemSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final BillingResponse finalResult = result;
                final ProductRegistry finalInventory = inventory;
                // The listener runs on the main thread after the background work is finished, with
                // the final copies made just above.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }, "iab query inventory").start();
    }

    /**
     * Blocking service calls, run on the background thread: first the owned purchases page by
     * page, then, if asked, the store listings.
     */
    private ProductRegistry queryInventory(boolean querySkuDetails, List moreItemSkus) throws IabException {
        ProductRegistry inventory = new ProductRegistry();
        try {
            String continuationToken = null;
            do {
                // A null token asks for the first page; each later call passes the token the
                // previous page returned, until it is empty.
                Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Both lists must be present, or the whole query fails; purchases and signatures
                // are paired by index.
                if (purchases == null || signatures == null) {
                    throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases doesn't contain required fields.");
                }
                for (int i = 0; i < purchases.size(); i++) {
                    // A purchase that fails verification is skipped with a warning rather than
                    // failing the query, so the inventory holds only verified purchases.
                    if (verifyPurchase(purchases.get(i), signatures.get(i))) {
                        inventory.addItem(new Purchase(purchases.get(i), signatures.get(i)));
                    } else {
                        Logger.warn(TAG, "Purchase signature verification failed, not adding item: " + purchases.get(i));
                    }
                }
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continuationToken));

            if (querySkuDetails) {
                // Starts from the SKUs already owned, the keys the registry stores purchases
                // under.
                ArrayList<String> skus = new ArrayList<String>(inventory.itemMap.keySet());
                if (moreItemSkus != null) {
                    for (Object sku : moreItemSkus) {
                        // Duplicates are skipped, so each SKU is asked once; owned [a] plus extra
                        // [a, b] queries [a, b].
                        if (!skus.contains(sku)) skus.add((String) sku);
                    }
                }
                // With no owned purchases and no extra SKUs the details call is skipped.
                if (!skus.isEmpty()) {
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", skus);
                    Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
                    if (details == null || !details.containsKey("DETAILS_LIST")) {
                        // A store error code is passed through. A missing DETAILS_LIST with an OK
                        // or absent code still fails as IABHELPER_BAD_RESPONSE, and a null details
                        // bundle reads as OK here.
                        int response = getResponseCode(details);
                        throw new IabException(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE, "Error querying prices of items.");
                    }
                    for (String json : details.getStringArrayList("DETAILS_LIST")) {
                        inventory.addDetails(new BillingProduct(json));
                    }
                }
            }
        } catch (RemoteException e) {
            // A remote or JSON error on any page or listing aborts the whole query with a helper
            // code, and the partial inventory is dropped.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return inventory;
    }

    /**
     * Consumes a purchase on a background thread, so the product can be bought again; the
     * listener hears on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final PurchaseFinishedListener listener) throws IabException {
        checkSetupDone("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResponse result;
                String token = purchase.getToken();
                // Without a token nothing is sent to the store, and the listener gets
                // IABHELPER_MISSING_TOKEN.
                if (TextUtils.isEmpty(token)) {
                    result = new BillingResponse(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                } else {
                    try {
                        int response = service.consumePurchase(API_VERSION, context.getPackageName(), token);
                        // The store's code goes into the result either way; only the message
                        // differs.
                        result = response == BILLING_RESPONSE_RESULT_OK
                                ? new BillingResponse(response, "Successful consume of sku " + purchase.getSku())
                                : new BillingResponse(response, "Error consuming sku " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new BillingResponse(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                    }
                }
                final BillingResponse finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }, "iab consume").start();
    }

    /**
     * Reads the code from a bundle or intent extras. A null bundle or missing key counts as OK.
     * Integer and Long values are accepted, a Long being cast to int, and any other type gives
     * IABHELPER_BAD_RESPONSE.
     */
    private static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        if (code == null) return BILLING_RESPONSE_RESULT_OK;
        if (code instanceof Integer) return (Integer) code;
        if (code instanceof Long) return (int) ((Long) code).longValue();
        Logger.error(TAG, "Unexpected type for response code: " + code.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * The store signs the purchase JSON with the app's key (SHA1withRSA); without a key, data or
     * signature nothing verifies.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // A null or empty key, data or signature fails the check without touching the crypto APIs.
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded and parsed from scratch on every check; nothing is cached between
            // calls.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64Util.decode(publicKey)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact JSON string as received, so the data has to be
            // checked before any reformatting.
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64Util.decode(signature));
        } catch (Exception e) {
            Logger.error(TAG, "Purchase signature check failed: " + e.getMessage());
            return false;
        }
    }
}
