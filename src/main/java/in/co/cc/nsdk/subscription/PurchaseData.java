/*
 * A plain holder for one reported subscription, with public fields that are set directly and never
 * checked.
 */
package in.co.cc.nsdk.subscription;

/**
 * A subscription as the subscription server reports it.
 */
public class PurchaseData {
    public String orderId;
    public String packageName;
    public String productId;
    public long purchaseTime;
    public long expiryTime;
    public PurchaseState purchaseState;
    public String developerPayload;
    public String purchaseToken;
    public boolean autoRenewing;
    public String userEmail;
}
