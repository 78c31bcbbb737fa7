package in.co.cc.nsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.UUID;

/**
 * The SDK's start: a game calls init(context) once before using the modules.
 */
public class NAZARASDK {

    private static String TAG = "NAZARASDK";
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static class Util {

        /**
         * A random id made on first use and kept in the shared preferences, so it survives a restart.
         */
        public static String getUserId() {
            SharedPreferences prefs = sContext.getSharedPreferences("nsdk", Context.MODE_PRIVATE);
            String userId = prefs.getString("user_id", null);
            if (userId == null) {
                userId = UUID.randomUUID().toString();
                prefs.edit().putString("user_id", userId).apply();
            }
            return userId;
        }
    }

    public static class Analytics {

        /**
         * No analytics backend is linked: events are written to the log.
         */
        public static void TDLogEvent(String event, HashMap<String, String> parameter) {
            Log.i(TAG, event + " " + parameter);
        }
    }
}
