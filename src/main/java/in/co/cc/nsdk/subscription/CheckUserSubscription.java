/*
 * Asks a remote subscription server whether the current user holds an active subscription, and
 * shows a dialog that lets the user subscribe or open a companion app. A single shared instance
 * holds the configuration given to enable(), and every other method reads it through sInstance, so
 * getInstance() and enable() must run before init() or showDialog(). init() stores the activity
 * and callback, then posts a form request through a lazily built Volley queue and hands the parsed
 * reply to CheckSubscriptionCallback. showDialog() wires the dialog buttons to the billing flow in
 * SubscriptionBase, then to AddUserDetailsSubscription, and reports the outcome through
 * SubscriptionDialogListener. Each user action is also sent as an analytics event by TDLogEvent().
 */
package in.co.cc.nsdk.subscription;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.subscription.util.Purchase;
import in.co.cc.nsdk.utils.GeneralUtil;
import in.co.cc.nsdk.utils.NetworkUtil;
import in.co.cc.nsdk.utils.ViewUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <h1>Subscription Check </h1>
 * <p>
 * <b>CheckUserSubscription</b> will check if the user has an active subscription or not.
 */
public class CheckUserSubscription {

    /**
     * Lazily created by getInstance(); most methods read fields through it rather than through
     * this, so they fail if it was never created.
     */
    private static CheckUserSubscription sInstance;
    private static String TAG = "CheckUserSubscription";
    /**
     * Static so that the button listeners, showDialog() and onDestroy() share the same dialog;
     * each showDialog() call replaces it.
     */
    public static Dialog dialog;
    private SubscriptionDialogListener subscriptionDialogListener;
    private Activity mActivity;
    private CheckSubscriptionCallback mListener;
    /**
     * Built on first use from mActivity, so an activity must be set before the first request.
     */
    private RequestQueue mRequestQueue;
    private int gratify_value;
    private ProgressDialog pDialog;
    private boolean enable = false;
    private boolean test_enable = false;
    public String subscriptionID = null;
    public String subscriptionURL = null;
    public boolean debug = false;
    private String app_secret = null;
    public String license_key = null;
    /**
     * Decides what the dialog's subscribe button does: true starts an in-app purchase, false sends
     * the user to a fixed companion package.
     */
    private boolean is_subscription = false;
    /**
     * Only written by setUserSubscribe(); nothing in this class reads the server reply into it.
     */
    private boolean IS_USER_SUBSCRIBE = false;

    private String emailAddress = "";

    /**
     * Creates the instance on first call and returns that same object on every later call.
     */
    public static CheckUserSubscription getInstance() {
        if (sInstance == null) {
            sInstance = new CheckUserSubscription();
        }
        return sInstance;
    }

    public void setContext(Activity context) {
        this.mActivity = context;
    }

    /**
     * When enable() has not set the enabled flag, this only logs (and only in debug mode), and the
     * callback is never called. The callback is stored before the request goes out because both
     * response listeners call it.
     */
    public void init(Activity activity, CheckSubscriptionCallback callback) {

        if (!isEnabled()) {
            MyLog("Subscription not initialised");
        } else {

            this.mActivity = activity;
            this.mListener = callback;
            try {

                sInstance.checkSubscription();

            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Stores the configuration for the shared instance; the URL, app secret and subscription ID
     * are read later when the request is built, so calling this again before init() changes that
     * request.
     */
    public void enable(boolean enable, boolean test_enable, String subscriptionID, String url, String app_secret, boolean debug, String license_key, int grat_val, boolean is_subscription) {


        Log.e(TAG, "enable " + enable + " " + subscriptionID + " debug " + debug + " " + url);
        this.enable = enable;
        this.test_enable = test_enable;
        this.subscriptionID = subscriptionID;
        this.subscriptionURL = url;
        this.app_secret = app_secret;
        this.debug = debug;
        this.license_key = license_key;
        this.gratify_value = grat_val;
        this.is_subscription = is_subscription;

    }

    /**
     * Reads the flag from the shared instance, so it throws if getInstance() was never called.
     */
    public boolean isEnabled() {

        return sInstance.enable;

    }

    /**
     * show output logs only for test mode
     * *
     */
    public void MyLog(String log) {
        // Prints only when enable() was given debug = true; before the instance exists nothing is
        // printed.
        if (sInstance != null && sInstance.debug)
            Log.e(TAG, log);
    }

    /**
     * setUserSubscribe stores whether the user has a valid subscription or not. It is global variable.
     *
     * @param flag check whether user is subscribed or not
     */
    public void setUserSubscribe(boolean flag) {

        sInstance.IS_USER_SUBSCRIBE = flag;

    }

    /**
     * getUserSubscribe is used to check if the user have a valid subscription or not. It is global variable.
     */
    public boolean getUserSubscribe() {

        return sInstance.IS_USER_SUBSCRIBE;
    }

    /**
     * @return gratify value
     */
    public int getGratify_value() {
        return sInstance.gratify_value;
    }


    /**
     * This sends a form-encoded POST to the configured URL with the app secret in a header. On a
     * parsed reply the callback gets the server message and the last subscription in its data, or
     * a PurchaseData holding only the email address when there is none.
     */
    private void checkSubscription() {

        String tag_json_obj = "json_obj_req_check_subscription";
        String SubscriptionURL = sInstance.subscriptionURL;
        Log.v(TAG, SubscriptionURL);

        StringRequest strReq = new StringRequest(Request.Method.POST, SubscriptionURL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e(TAG + "_CHECK_SUBSCRIPTION", response);
                try {
                    // A reply that is not JSON, or lacks status or message, throws here and lands
                    // in the catch below, so the callback is not called.
                    JSONObject jObject = new JSONObject(response);
                    String status = jObject.getString("status");
                    String message = jObject.getString("message");
                    PurchaseData data = new PurchaseData();
                    data.userEmail = emailAddress;

                    // isNull is also true when the key is absent, so both cases keep the
                    // email-only PurchaseData.
                    if (!jObject.isNull("data")) {
                        JSONArray jsonArray = jObject.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            // A new object per entry replaces the previous one, so with three
                            // entries only the third reaches the callback.
                            data = new PurchaseData();
                            data.orderId = json.optString("order_id");
                            data.packageName = json.optString("package_name");
                            data.productId = json.optString("subscription_id");
                            data.purchaseTime = json.optLong("start_time_millis", 0);
                            data.expiryTime = json.optLong("expiry_time_millis", 0);
                            // A missing payment_state gives 1, which is used as an ordinal index
                            // into PurchaseState; for example 0 selects its first constant.
                            data.purchaseState = PurchaseState.values()[json.optInt("payment_state", 1)];
                            data.developerPayload = json.optString("developer_payload");
                            // Unlike the opt calls, getString throws when token is missing, which
                            // aborts parsing and skips the callback.
                            data.purchaseToken = json.getString("token");
                            data.autoRenewing = json.optBoolean("auto_renewing");
                            data.userEmail = emailAddress;
                        }
                    }

                    // The status itself is not handed on, so callers tell outcomes apart only by
                    // the message and data.
                    if (status.equalsIgnoreCase("200")) {
                        mListener.onResponse(message, data);
                    } else if (status.equalsIgnoreCase("201")) {
                        mListener.onResponse(message, data);
                    } else {
                        mListener.onResponse(message, data);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error: " + error.getMessage());


                // The callback is called before the error type is logged, with null data, and the
                // Volley message may itself be null, so callers must accept both.
                mListener.onResponse(error.getMessage(), null);
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Log.e(TAG, "Network timeout. Try again");
                } else if (error instanceof AuthFailureError) {
                    Log.e(TAG, "AuthFailureError. Try again");
                } else if (error instanceof ServerError) {
                    Log.e(TAG, "ServerError. Try again");
                } else if (error instanceof NetworkError) {
                    Log.e(TAG, "Network Connectivity problem. Check you internet connection and try again.");
                } else if (error instanceof ParseError) {
                    Log.e(TAG, "ParseError. Try again");
                }
            }


        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers come from the shared instance, so the app secret in force when the
                // request is sent is used.
                return sInstance.getRequestHeaders();
            }


            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // Called by Volley when the body is built, so the user ID is read at send time,
                // not when checkSubscription() ran.
                final String deviceId = NAZARASDK.Util.getUserId();
                final String subscription_id = sInstance.subscriptionID;

                Map<String, String> params = new HashMap<String, String>();
                Log.d(TAG, "deviceId :: " + deviceId +"  &&  email id  :: " + emailAddress + "  &&  subscriptionId :: " + subscription_id + " is passing blank");
                params.put("device_id", deviceId);
                params.put("email_id", emailAddress);
                params.put("subscription_id", "");
                return params;
            }


        };


        // 15 s initial timeout with 3 retries, so up to four attempts, each timeout grown by
        // Volley's default backoff multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        addToRequestQueue(strReq, tag_json_obj);


    }

    /**
     * The headers of every request to the subscription server.
     */
    Map<String, String> getRequestHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        // The secret set by enable() goes out on every request; if enable() was never called it is
        // null.
        headers.put("x-nazara-app-secret-key", sInstance.app_secret);
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Accept", "application/json");

        return headers;
    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mActivity);
        }
        return mRequestQueue;
    }

    <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        // The first call creates the queue from whichever activity is current; later calls reuse
        // that queue even after the activity changes.
        getRequestQueue().add(req);
    }

    /**
     * Does nothing when getInstance() was never called. Both the activity and the listener are
     * stored on the shared instance because the button handlers read them from there after this
     * method returns.
     */
    public void showDialog(Activity activity, SubscriptionDialogListener listener) {
        if (sInstance != null) {
            sInstance.mActivity = activity;
            sInstance.subscriptionDialogListener = listener;

            dialog = new Dialog(sInstance.mActivity);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Layout and view IDs are looked up by resource name at run time, so the host app must
            // ship resources with these names.
            dialog.setContentView(ViewUtil.getResId(sInstance.mActivity, "activity_subscription_screen", "layout"));
            // The back key cancels the dialog and runs the cancel listener below, while taps
            // outside it are ignored.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancel and the close button both report onError with the same text; only the
                    // analytics action differs, so events can tell the back key from the close
                    // icon.
                    if (dialog.isShowing())
                        dialog.dismiss();
                    sInstance.subscriptionDialogListener.onError("Close button press");
                    HashMap<String, String> parameter = new HashMap<String, String>();
                    parameter.put("action", "BACK_BUTTON_PRESSED");

                    sInstance.TDLogEvent(parameter);
                }
            });

            Button dialogButton = dialog.findViewById(ViewUtil.getResId(sInstance.mActivity, "subscribe_button", "id"));
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Log.e(TAG, "..........User still not subscribed.....");
                    // check for subscription possible or not.
                    if (sInstance.is_subscription) {

                        // Starts the billing purchase; the dialog stays open while it runs and is
                        // closed only after the server accepts the purchase details below.
                        SubscriptionBase sb = SubscriptionBase.getInstance(sInstance.mActivity);
                        sb.subscribe(new SubscriptionBase.SubscriptionFinishedListener() {
                            @Override
                            public void onSuccess(Purchase info) {
                                Log.e(TAG, "^^^^^^^^^ onProductPurchased() called with: productId = [" + info.getSku() + "], details = [" + info.toString() + "]");
                                HashMap<String, String> param = new HashMap<String, String>();
                                param.put("action", "SUBSCRIPTION_SUCCESS");
                                param.put("product_id", info.getSku());
                                param.put("trans_details", info.toString());

                                sInstance.TDLogEvent(param);

                                // After a successful purchase the details are posted to the
                                // server, and its reply text picks the outcome by exact,
                                // case-insensitive match.
                                new AddUserDetailsSubscription(sInstance.mActivity, info, new AddUserDetailsSubscription.UserDetailsSubscriptionCallback() {
                                    @Override
                                    public void onResponse(String message) {


                                        HashMap<String, String> parameter = new HashMap<String, String>();
                                        // Both an added and a duplicate subscription count as
                                        // success and close the dialog; any other message reports
                                        // an error and leaves the dialog open so the user can try
                                        // again.
                                        if (message.equalsIgnoreCase("Added Successfully!")) {
                                            Log.e(TAG, "..........Subscription details added..... ");
                                            sInstance.subscriptionDialogListener.onSuccess("Subscription details added");
                                            parameter.put("product_id", info.getSku());
                                            parameter.put("trans_details", info.toString());
                                            parameter.put("action", "SUBSCRIPTION_ADDED_SUCCESS");
                                            sInstance.TDLogEvent(parameter);

                                            if (dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        } else if (message.equalsIgnoreCase("Duplicate Subscription")) {
                                            Log.e(TAG, "..........Duplicate subscription details added..... ");
                                            sInstance.subscriptionDialogListener.onSuccess("Duplicate subscription details added");
                                            parameter.put("product_id", info.getSku());
                                            parameter.put("trans_details", info.toString());
                                            parameter.put("action", "DUPLICATE_SUBSCRIPTION_ADDED");
                                            sInstance.TDLogEvent(parameter);

                                            if (dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        } else {
                                            Log.e(TAG, "..........Error in adding subscription details.....");
                                            sInstance.subscriptionDialogListener.onError("Error in adding subscription details");

                                            parameter.put("product_id", info.getSku());
                                            parameter.put("trans_details", info.toString());
                                            parameter.put("action", "ERROR_ADDING_SUBSCRIPTION");
                                            sInstance.TDLogEvent(parameter);
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        // This path closes the dialog without calling the listener, then opens the
                        // store page when the fixed package is missing, or launches it when it is
                        // installed.
                        if (dialog.isShowing())
                            dialog.dismiss();

                        if (!GeneralUtil.appInstalledOrNot(sInstance.mActivity, "com.nazara.nazaragamesclub")) {
                            GeneralUtil.openGameInPlayStore(sInstance.mActivity, "com.nazara.nazaragamesclub");
                        } else {
                            Intent launchIntent = sInstance.mActivity.getPackageManager().getLaunchIntentForPackage("com.nazara.nazaragamesclub");
                            sInstance.mActivity.startActivity(launchIntent);
                        }

                    }
                }
            });

            ImageView closeButton = dialog.findViewById(ViewUtil.getResId(sInstance.mActivity, "subscribe_close_imageView", "id"));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isShowing())
                        dialog.dismiss(); // close dialog
                    sInstance.subscriptionDialogListener.onError("Close button press");
                    HashMap<String, String> parameter = new HashMap<String, String>();
                    parameter.put("action", "CLOSE_BUTTON_PRESSED");

                    sInstance.TDLogEvent(parameter);
                }
            });

            // Shown through runOnUiThread so callers off the main thread can use this method; the
            // event below is sent right after posting, possibly before the dialog appears.
            sInstance.mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    dialog.show();
                }
            });

            HashMap<String, String> parameter = new HashMap<String, String>();
            parameter.put("action", "SUBSCRIPTION_DIALOG_SHOWN_SUCCESS");
            sInstance.TDLogEvent(parameter);

        }
    }

    /**
     * Closes and forgets the shared dialog and releases the billing helper; showDialog() builds a
     * new dialog when called again.
     */
    public void onDestroy() {
        if (sInstance != null) {

            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }

            if (sInstance.mActivity != null && SubscriptionBase.getInstance(sInstance.mActivity) != null)
                SubscriptionBase.getInstance(sInstance.mActivity).dispose();
        }
    }

    /**
     * Adds user_id and the current connection state to the caller's map, changing it in place, and
     * sends it under one fixed event name; a null map is ignored.
     */
    public void TDLogEvent(HashMap<String, String> parameter) {
        if (parameter != null) {
            parameter.put("user_id", NAZARASDK.Util.getUserId());
            // Reads connectivity through the stored activity, so an activity must have been set by
            // init(), setContext() or showDialog().
            if (NetworkUtil.isConnected(sInstance.mActivity))
                parameter.put("connection", "online");
            else
                parameter.put("connection", "offline");

            NAZARASDK.Analytics.TDLogEvent("nazara_google_subscription", parameter);
        }
    }


    /**
     * Must be forwarded from the host activity so the billing helper sees purchase results.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.e(TAG, "000000000000000 onActivityResult: requestCode :: " + requestCode);
        // Code 999 with RESULT_OK does nothing; any other code except 10001 is only logged; code
        // 10001 with any result code goes to the billing helper, for example 10001 with
        // RESULT_CANCELED is still handed on.
        if (requestCode != 999 || resultCode != Activity.RESULT_OK) {
            if (requestCode != 10001) {
                Log.e(TAG, "22222222222222 onActivityResult: User cancelled the pop up....");

            } else {
                Log.e(TAG, "33333333333333 onActivityResult 3333333333333333333 ");
                // handleActivityResult returns false when the helper does not take the result,
                // which is only logged here.
                if (!SubscriptionBase.getInstance(mActivity).getIabHelper().handleActivityResult(requestCode, resultCode, data)) {
                    Log.e(TAG, " ********** Entered onActivityResult ************ sb.handleActivityResult :: 0000000000000");
                } else {
                    Log.e(TAG, "44444444444444 onActivityResult 44444444444444444444 ");

                }
            }
        }
    }
}
