/*
 * Binds to Play's billing service as soon as it is constructed. Binding is asynchronous, so a
 * launch that comes before the connection is kept as one pending Runnable and replayed from
 * onServiceConnected. A launch asks getBuyIntent for a "subs" item, records the request code and
 * listener, and starts the purchase screen for a result. That result must then be passed to
 * handleActivityResult, which parses it into a Purchase for the listener. dispose unbinds and
 * drops any pending launch.
 */
package in.co.cc.nsdk.subscription.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

/**
 * The purchase helper: binds to Google Play's billing service, launches a subscription purchase
 * and hands the purchase that the purchase screen returns to the listener.
 */
public class IabHelper {

    private static String TAG = "IabHelper";
    private Context mContext;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Only one launch is kept: a second launch before the connection replaces the first.
     */
    private Runnable mPendingLaunch;
    /**
     * -1 until a launch reaches the purchase screen, so handleActivityResult rejects every result
     * before then.
     */
    private int mRequestCode = -1;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(Purchase info);
    }

    public IabHelper(Context context) {
        // The application context is used, so the binding does not hold on to the activity that
        // was passed in.
        mContext = context.getApplicationContext();
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                // The pending launch is taken and cleared before it runs, so a later reconnection
                // does not replay it again.
                Runnable launch = mPendingLaunch;
                mPendingLaunch = null;
                if (launch != null) {
                    launch.run();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "Billing service disconnected.");
                // After a disconnection, new launches wait in mPendingLaunch again until the
                // service reconnects.
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage makes the service intent explicit, which bindService requires from Android
        // 5.0 on.
        serviceIntent.setPackage("com.android.vending");
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * When the billing service has not connected yet, the launch runs once it connects.
     */
    public void launchSubscriptionPurchaseFlow(final Activity act, final String sku, final int requestCode, final OnIabPurchaseFinishedListener listener) {
        if (mService == null) {
            // The listener is not called here; the launch is retried when the connection arrives.
            Log.e(TAG, "Billing service not connected, purchase of " + sku + " waits for it.");
            mPendingLaunch = new Runnable() {
                public void run() {
                    launchSubscriptionPurchaseFlow(act, sku, requestCode, listener);
                }
            };
            return;
        }
        try {
            // The arguments are billing API version 3, item type "subs" and an empty developer
            // payload.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, "subs", "");
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // A non-zero code ends the launch with only a log. The listener is not called, and the
            // earlier request code and listener are kept.
            if (response != 0) {
                Log.e(TAG, "Unable to buy item, Error response: " + response);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // These are stored before the screen starts, so the result can be matched whenever it
            // comes back.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Remote, intent-sender and missing-intent failures all end here, logged and never
            // reported to the listener.
            Log.e(TAG, "Failed to launch purchase flow", e);
        }
    }

    /**
     * @return false when the result is not that of the launched purchase
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // For example, after a launch with 10001, a result for 10002 returns false and leaves the
        // listener untouched.
        if (requestCode != mRequestCode) {
            return false;
        }
        // A missing RESPONSE_CODE extra defaults to 0 and counts as success.
        if (resultCode == Activity.RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", 0) == 0) {
            try {
                // Malformed or missing purchase JSON makes Purchase throw, and that is caught and
                // logged below.
                mPurchaseListener.onIabPurchaseFinished(new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA")));
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse purchase data.", e);
            }
        } else {
            Log.e(TAG, "Purchase not completed, result code: " + resultCode);
        }
        // true means the result was consumed, even when the purchase was cancelled or failed.
        return true;
    }

    public void dispose() {
        // Nulling mServiceConn makes a second dispose skip unbindService, which would throw for a
        // connection that is no longer bound.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        mPendingLaunch = null;
    }
}
