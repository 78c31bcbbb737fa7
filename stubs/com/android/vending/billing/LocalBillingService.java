/*
 * Stand-in for Google Play's billing service, bound in its place: it answers unpaid
 * (RESPONSE_CODE 1, the user cancelled) unless a test's own call to setPaid(true) makes it hand
 * out the purchase screen's intent. That screen is not rebuilt.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class LocalBillingService extends IInAppBillingService.Stub {

    private final Context mContext;
    private boolean mPaid = false;

    public LocalBillingService(Context context) {
        mContext = context;
    }

    public void setPaid(boolean paid) {
        mPaid = paid;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", mPaid ? 0 : 1);
        if (mPaid) {
            Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                    .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("type", type);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        }
        return bundle;
    }
}
