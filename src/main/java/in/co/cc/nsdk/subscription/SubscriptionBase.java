/*
 * Keeps one purchase helper per activity in a static slot. Asking again with the same activity
 * returns the same instance; a different activity gets a new instance and a new IabHelper, which
 * starts binding to billing at once. subscribe buys the checker's subscriptionID under request
 * code 10001. dispose unbinds the helper.
 */
package in.co.cc.nsdk.subscription;

import android.app.Activity;

import in.co.cc.nsdk.subscription.util.IabHelper;
import in.co.cc.nsdk.subscription.util.Purchase;

/**
 * The one purchase helper of the activity that subscribes.
 */
public class SubscriptionBase {

    private static SubscriptionBase sInstance;
    private Activity mActivity;
    private IabHelper mHelper;

    public interface SubscriptionFinishedListener {
        void onSuccess(Purchase info);
    }

    private SubscriptionBase(Activity activity) {
        mActivity = activity;
        mHelper = new IabHelper(activity);
    }

    public static SubscriptionBase getInstance(Activity activity) {
        if (sInstance == null || sInstance.mActivity != activity) {
            sInstance = new SubscriptionBase(activity);
        }
        return sInstance;
    }

    /**
     * The purchase's result comes back through CheckUserSubscription.onActivityResult(10001, ...).
     */
    public void subscribe(final SubscriptionFinishedListener listener) {
        // The request code 10001 must match the code the caller later passes to onActivityResult.
        // Only a parsed, successful purchase reaches the listener; IabHelper only logs failures.
        mHelper.launchSubscriptionPurchaseFlow(mActivity, CheckUserSubscription.getInstance().subscriptionID, 10001, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(Purchase info) {
                listener.onSuccess(info);
            }
        });
    }

    public IabHelper getIabHelper() {
        return mHelper;
    }

    public void dispose() {
        mHelper.dispose();
        // The slot is cleared only when it still holds this instance, so disposing an instance
        // that was already replaced keeps the newer one.
        if (sInstance == this) {
            sInstance = null;
        }
    }
}
