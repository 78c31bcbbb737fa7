/*
 * Stand-in for the subscription server, on 127.0.0.1: it keeps the subscriptions registered with it
 * in memory, by device_id, and answers the check and the registration from what it was sent.
 */
package subscriptionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionServer implements HttpHandler {

    private final HttpServer mServer;
    private final String mPath;
    private final String mAppSecret;
    private final Map<String, List<Map<String, String>>> mSubscriptions = new HashMap<String, List<Map<String, String>>>();
    public volatile Map<String, String> lastForm;
    public volatile String lastSecret;

    /**
     * @param port 0 for a free one
     */
    public SubscriptionServer(int port, String path, String appSecret) throws IOException {
        mPath = path;
        mAppSecret = appSecret;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext(path, this);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + mPath;
    }

    public void stop() {
        mServer.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            Map<String, String> form = parseForm(exchange.getRequestBody());
            lastSecret = exchange.getRequestHeaders().getFirst("x-nazara-app-secret-key");
            lastForm = form;
            List<Map<String, String>> stored = mSubscriptions.get(form.get("device_id"));
            if (stored == null) {
                stored = new ArrayList<Map<String, String>>();
                mSubscriptions.put(form.get("device_id"), stored);
            }
            if (!mAppSecret.equals(lastSecret)) {
                reply.put("status", "401").put("message", "Invalid app secret");
            } else if (form.containsKey("token")) {
                boolean duplicate = false;
                for (Map<String, String> subscription : stored) {
                    duplicate |= subscription.get("token").equals(form.get("token"));
                }
                if (!duplicate) {
                    stored.add(form);
                }
                reply.put("status", "200").put("message", duplicate ? "Duplicate Subscription" : "Added Successfully!");
            } else if (stored.isEmpty()) {
                reply.put("status", "201").put("message", "No subscription found");
            } else {
                JSONArray data = new JSONArray();
                for (Map<String, String> subscription : stored) {
                    data.put(new JSONObject(subscription));
                }
                reply.put("status", "200").put("message", "Subscription found").put("data", data);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] body = reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Lenient: empty pairs, such as the one after a trailing '&', are skipped.
     */
    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return form;
    }
}
