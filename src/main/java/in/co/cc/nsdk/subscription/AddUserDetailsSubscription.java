/*
 * Sends one purchase to the subscription server as a form POST and reports the reply's text to the
 * callback. All the work happens in the constructor, so building the object is the whole call. The
 * URL, the headers and the request queue all come from the shared CheckUserSubscription instance.
 * The form carries the device id and the purchase's fields. Every outcome reaches the same
 * onResponse: the reply's "message", "Unreadable reply", or an "Error: " text, so a caller can
 * tell them apart only by the text.
 */
package in.co.cc.nsdk.subscription;

import android.app.Activity;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.subscription.util.Purchase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * <b>AddUserDetailsSubscription</b> registers a purchase with the subscription server, under the
 * names that the subscription check reads back.
 */
public class AddUserDetailsSubscription {

    private static String TAG = "AddUserDetailsSubscription";

    public interface UserDetailsSubscriptionCallback {
        /**
         * message is the server's message, or an error text on a failed or unreadable reply.
         */
        void onResponse(String message);
    }

    public AddUserDetailsSubscription(Activity activity, final Purchase purchase, final UserDetailsSubscriptionCallback callback) {
        final CheckUserSubscription checkUserSubscription = CheckUserSubscription.getInstance();
        // This points the shared checker at this activity before any of its members below are
        // used.
        checkUserSubscription.setContext(activity);

        // The URL is read once, here, so a later change to subscriptionURL does not redirect a
        // request that is already built.
        StringRequest strReq = new StringRequest(Request.Method.POST, checkUserSubscription.subscriptionURL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e(TAG + "_ADD_SUBSCRIPTION", response);
                String message;
                try {
                    // getString throws when the reply is not a JSON object or has no "message".
                    // For example, a reply of {"status":"200"} ends as "Unreadable reply".
                    message = new JSONObject(response).getString("message");
                } catch (Exception e) {
                    e.printStackTrace();
                    message = "Unreadable reply";
                }
                callback.onResponse(message);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error: " + error.getMessage());
                // A network or HTTP failure is reported through the same method, as "Error: "
                // followed by the VolleyError's toString.
                callback.onResponse("Error: " + error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley asks for the headers when it performs the request, so they reflect the
                // checker's state at send time, not at construction.
                return checkUserSubscription.getRequestHeaders();
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley form-encodes this map as the POST body. Purchase fills missing JSON
                // fields with "" or 0, so no value here is null.
                Map<String, String> params = new HashMap<String, String>();
                // This needs NAZARASDK.init to have run first, because getUserId reads the static
                // context that init sets.
                params.put("device_id", NAZARASDK.Util.getUserId());
                params.put("subscription_id", purchase.getSku());
                params.put("order_id", purchase.getOrderId());
                params.put("package_name", purchase.getPackageName());
                params.put("token", purchase.getToken());
                // Milliseconds as a decimal string, for example 1700000000000 becomes
                // "1700000000000".
                params.put("start_time_millis", String.valueOf(purchase.getPurchaseTime()));
                params.put("developer_payload", purchase.getDeveloperPayload());
                params.put("auto_renewing", String.valueOf(purchase.isAutoRenewing()));
                return params;
            }
        };

        // The request runs asynchronously, so the constructor returns before the callback fires.
        checkUserSubscription.addToRequestQueue(strReq, "json_obj_req_add_subscription");
    }
}
