/*
 * Robolectric tests of the shared subscription checker, run against a local HTTP subscription
 * server and a local billing binder. setUp initializes the SDK, builds an activity, starts the
 * server on a free port and enables the checker against it. Each test then fires asynchronous
 * calls and polls with await, which idles the main looper so that callbacks posted there run. The
 * callbacks append to results and datas, and last() reads the newest message. The checker is a
 * singleton, so its state carries over between tests except for what setUp resets.
 */
package in.co.cc.nsdk.subscription;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.vending.billing.LocalBillingService;

import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.subscription.util.Purchase;
import in.co.cc.nsdk.utils.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import subscriptionserver.SubscriptionServer;

@RunWith(RobolectricTestRunner.class)
public class CheckUserSubscriptionTest {

    /**
     * The server accepts only this header value; "wrong" makes it answer "Invalid app secret".
     */
    private static final String SECRET = "app-secret";
    /**
     * These fields are checked again in checkHandsTheStoredSubscriptionToTheCallback.
     * developerPayload is absent, so Purchase gives "".
     */
    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"packageName\":\"in.co.cc.nsdk\",\"productId\":\"monthly\","
            + "\"purchaseTime\":1700000000000,\"purchaseToken\":\"tok-1\",\"autoRenewing\":true}";
    private final List<String> results = new ArrayList<String>();
    /**
     * Only check() adds to datas, register() adds only to results, so datas.get(n) is the (n+1)th
     * check.
     */
    private final List<PurchaseData> datas = new ArrayList<PurchaseData>();
    private Application app;
    private Activity activity;
    private SubscriptionServer server;
    private CheckUserSubscription cus;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NAZARASDK.init(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Port 0 picks a free port, so getUrl must be read after the server starts.
        server = new SubscriptionServer(0, "/subscription", SECRET);
        cus = CheckUserSubscription.getInstance();
        cus.setContext(activity);
        enable(true, true, server.getUrl(), SECRET);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void enable(boolean enable, boolean isSubscription, String url, String secret) {
        // Only enable, the URL, the secret and the subscription mode vary. "monthly" equals the
        // purchase's productId, and 5 is what getGratify_value is expected to return.
        cus.enable(enable, false, "monthly", url, secret, true, "license", 5, isSubscription);
    }

    private void await(Callable<Boolean> done) throws Exception {
        // The test gets 20 seconds. Each pass idles the main looper and then sleeps 5 ms to let
        // the HTTP thread work.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The condition is checked once more, so a result that arrives right at the deadline still
        // passes; otherwise the test fails with "timed out".
        assertTrue("timed out", done.call());
    }

    private void check() throws Exception {
        // Counting from the current size lets repeated checks each wait for their own reply.
        final int before = results.size();
        cus.init(activity, new CheckSubscriptionCallback() {
            @Override
            public void onResponse(String message, PurchaseData data) {
                results.add(message);
                datas.add(data);
            }
        });
        await(() -> results.size() > before);
    }

    private void register(String purchaseJson) throws Exception {
        final int before = results.size();
        new AddUserDetailsSubscription(activity, new Purchase(purchaseJson), message -> results.add(message));
        await(() -> results.size() > before);
    }

    private String last() {
        return results.get(results.size() - 1);
    }

    private boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NAZARASDK")) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void startAndConfigure() {
        assertSame(cus, CheckUserSubscription.getInstance());
        assertTrue(cus.isEnabled());
        assertEquals(5, cus.getGratify_value());
        cus.setUserSubscribe(true);
        assertTrue(cus.getUserSubscribe());
        // init runs again, but the id must stay the same, because it is read back from shared
        // preferences.
        String userId = NAZARASDK.Util.getUserId();
        NAZARASDK.init(app);
        assertEquals(userId, NAZARASDK.Util.getUserId());
    }

    @Test
    public void checkHandsTheStoredSubscriptionToTheCallback() throws Exception {
        // The purchase is registered first, so the server holds a subscription under this device
        // id.
        register(PURCHASE);
        check();
        assertEquals("Subscription found", last());
        PurchaseData data = datas.get(0);
        assertEquals("GPA.1", data.orderId);
        assertEquals("monthly", data.productId);
        assertEquals("tok-1", data.purchaseToken);
        assertEquals(1700000000000L, data.purchaseTime);
        assertTrue(data.autoRenewing);
        // The stored form carries no payment_state, yet the checker is expected to report
        // PAYMENT_RECEIVED.
        assertEquals(PurchaseState.PAYMENT_RECEIVED, data.purchaseState);
        assertEquals(SECRET, server.lastSecret);
        assertEquals(NAZARASDK.Util.getUserId(), server.lastForm.get("device_id"));
        // The check request is expected to send email_id and subscription_id as empty strings.
        assertEquals("", server.lastForm.get("email_id"));
        assertEquals("", server.lastForm.get("subscription_id"));
    }

    @Test
    public void checkReportsNoSubscriptionWrongSecretAndNetworkErrors() throws Exception {
        check();
        assertEquals("No subscription found", last());
        // A "No subscription found" reply still gives a PurchaseData object, just with empty
        // fields; only the network failure below gives null.
        assertNull(datas.get(0).orderId);

        enable(true, true, server.getUrl(), "wrong");
        check();
        assertEquals("Invalid app secret", last());

        // Nothing is expected to listen on loopback port 1, so the request fails at the network
        // level.
        enable(true, true, "http://127.0.0.1:1/none", SECRET);
        check();
        assertNotNull(last());
        assertNull(datas.get(2));

        // lastForm is reset to null, so any request that reached the server would set it. The 300
        // ms sleep and the idle give such a request time to arrive.
        server.lastForm = null;
        enable(false, true, server.getUrl(), SECRET);
        cus.init(activity, null);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(server.lastForm);
    }

    @Test
    public void analyticsEventGetsUserAndConnection() {
        HashMap<String, String> parameter = new HashMap<String, String>();
        // TDLogEvent is expected to fill the given map in place. The same map is reused, so the
        // second call overwrites "connection".
        cus.TDLogEvent(parameter);
        assertEquals(NAZARASDK.Util.getUserId(), parameter.get("user_id"));
        assertEquals("online", parameter.get("connection"));
        assertTrue(logged("nazara_google_subscription"));

        // Removing the active network info makes the connection report "offline".
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        cus.TDLogEvent(parameter);
        assertEquals("offline", parameter.get("connection"));
    }

    private final SubscriptionDialogListener listener = new SubscriptionDialogListener() {
        @Override
        public void onSuccess(String message) {
            results.add(message);
        }

        @Override
        public void onError(String message) {
            // onError messages get the prefix "error: " so assertions can tell the two paths
            // apart.
            results.add("error: " + message);
        }
    };

    private void showDialog() {
        cus.showDialog(activity, listener);
        shadowOf(Looper.getMainLooper()).idle();
        // dialog is a static field of CheckUserSubscription, so it is shared by every test.
        assertTrue(CheckUserSubscription.dialog.isShowing());
    }

    private void click(String id) {
        // The view is found by its resource name through ViewUtil, so these ids must exist in the
        // app's resources.
        CheckUserSubscription.dialog.findViewById(ViewUtil.getResId(activity, id, "id")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void closeImageAndBackKeyCloseTheDialog() {
        showDialog();
        click("subscribe_close_imageView");
        assertFalse(CheckUserSubscription.dialog.isShowing());
        assertEquals("error: Close button press", last());
        assertTrue(logged("CLOSE_BUTTON_PRESSED"));

        showDialog();
        CheckUserSubscription.dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CheckUserSubscription.dialog.isShowing());
        assertTrue(logged("BACK_BUTTON_PRESSED"));
    }

    @Test
    public void subscribeBuysAndRegistersThePurchase() throws Exception {
        LocalBillingService billing = new LocalBillingService(app);
        // Robolectric answers bindService for this component with the local binder, so IabHelper
        // connects to it when the looper idles.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), billing);
        showDialog();
        click("subscribe_button");
        // The billing binder starts out unpaid, so the first click starts no purchase screen and
        // the dialog stays open.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertTrue(CheckUserSubscription.dialog.isShowing());

        billing.setPaid(true);
        click("subscribe_button");
        // 10001 is the request code that SubscriptionBase passes to the launch.
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        // This stands for the purchase screen's successful result, carrying the purchase JSON.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", PURCHASE);
        cus.onActivityResult(10001, Activity.RESULT_OK, result);
        await(() -> results.size() == 1);
        assertEquals("Subscription details added", last());
        assertFalse(CheckUserSubscription.dialog.isShowing());

        // The same token is sent again, and the server answers with its duplicate message.
        cus.onActivityResult(10001, Activity.RESULT_OK, result);
        await(() -> results.size() == 2);
        assertEquals("Duplicate subscription details added", last());

        // With a wrong secret, registration fails and the checker is expected to report through
        // onError.
        enable(true, true, server.getUrl(), "wrong");
        cus.onActivityResult(10001, Activity.RESULT_OK, result);
        await(() -> results.size() == 3);
        assertEquals("error: Error in adding subscription details", last());

        // A cancelled result with an unknown code, and a result under another code, must add
        // nothing to results.
        cus.onActivityResult(999, Activity.RESULT_CANCELED, result);
        cus.onActivityResult(10002, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, results.size());

        // onDestroy is expected to clear the static dialog and unbind the billing connection
        // exactly once.
        cus.onDestroy();
        assertNull(CheckUserSubscription.dialog);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void gamesClubAppOpensItsStorePageOrLaunches() {
        // When the mode is not subscription, the subscribe button opens the games club app instead
        // of billing.
        enable(true, false, server.getUrl(), SECRET);
        showDialog();
        click("subscribe_button");
        assertFalse(CheckUserSubscription.dialog.isShowing());
        // The app is not installed yet, so the button is expected to open its Play Store page.
        assertEquals("market://details?id=com.nazara.nazaragamesclub", shadowOf(activity).getNextStartedActivity().getDataString());

        // Installing the package with a launcher activity gives it a launch intent, so the next
        // click should start that activity.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.nazara.nazaragamesclub";
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        showDialog();
        click("subscribe_button");
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }
}
