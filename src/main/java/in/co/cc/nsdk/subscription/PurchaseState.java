package in.co.cc.nsdk.subscription;

/**
 * In the order of the server's payment_state.
 */
public enum PurchaseState {
    PAYMENT_PENDING, PAYMENT_RECEIVED, FREE_TRIAL, PENDING_DEFERRED_UPGRADE_DOWNGRADE
}
