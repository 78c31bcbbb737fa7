package in.co.cc.nsdk.subscription;

public interface CheckSubscriptionCallback {

    /**
     * data is null when the request failed.
     */
    void onResponse(String message, PurchaseData data);
}
