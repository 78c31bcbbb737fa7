/*
 * Two callbacks through which the subscription dialog reports its outcome as text.
 */
package in.co.cc.nsdk.subscription;

public interface SubscriptionDialogListener {

    void onSuccess(String message);

    void onError(String message);
}
