/*
 * Parses Play's purchase JSON once, in the constructor, into fields that only getters read.
 * optString, optLong and optBoolean give "", 0 and false for missing keys, so only text that is
 * not a JSON object makes the constructor throw. toString returns the raw JSON unchanged.
 */
package in.co.cc.nsdk.subscription.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase made from the purchase JSON that Google Play's billing returns.
 */
public class Purchase {
    private String mOrderId;
    private String mPackageName;
    private String mSku;
    private long mPurchaseTime;
    private String mDeveloperPayload;
    private String mToken;
    private boolean mIsAutoRenewing;
    private String mOriginalJson;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        // Epoch milliseconds, for example 1700000000000.
        mPurchaseTime = o.optLong("purchaseTime");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mIsAutoRenewing = o.optBoolean("autoRenewing");
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public boolean isAutoRenewing() {
        return mIsAutoRenewing;
    }

    @Override
    public String toString() {
        return mOriginalJson;
    }
}
