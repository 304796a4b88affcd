package ch.dortero.android;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;

import com.parse.Parse;
import com.parse.ParseUser;

import java.util.Date;

/**
 * The app's Application class: starts Parse and holds the names, settings and helpers that the
 * screens share.
 */
public class Configs extends Application {

    // Parse class and field names
    public static String ROOMS_CLASS_NAME = "Rooms";
    public static String ROOMS_NAME = "name";
    public static String ROOMS_IMAGE = "image";
    public static String ROOMS_CREATED_AT = "createdAt";

    public static String CHAT_CLASS_NAME = "Chat";
    public static String CHAT_ROOM_POINTER = "roomPointer";
    public static String CHAT_USER_POINTER = "userPointer";
    public static String CHAT_MESSAGE = "message";
    public static String CHAT_IS_REPORTED = "isReported";
    public static String CHAT_CREATED_AT = "createdAt";

    public static String USER_USERNAME = "username";
    public static String USER_AVATAR = "avatar";

    // milliseconds between two reloads of a room's messages
    public static int REFRESH_TIME = 30000;

    // default of the "tenMessLimit" setting (Account)
    public static boolean tenMessLimit = false;

    public static Typeface bebasFont;

    static ProgressDialog pd;

    @Override
    public void onCreate() {
        super.onCreate();

        // the server and keys are settings in strings.xml
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        // a logged-out current user is an anonymous one without a username (see Home)
        ParseUser.enableAutomaticUser();

        bebasFont = Typeface.createFromAsset(getAssets(), "font/BebasNeue.otf");
    }

    // show one progress dialog at a time
    public static void showPD(String message, Context ctx) {
        hidePD();
        pd = new ProgressDialog(ctx);
        pd.setMessage(message);
        pd.setCancelable(false);
        pd.show();
    }

    public static void hidePD() {
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    public static void simpleAlert(String message, Context ctx) {
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setIcon(R.drawable.logo)
                .setPositiveButton("OK", null)
                .show();
    }

    // e.g. "Just now", "1 minute ago", "3 days ago"
    public static String timeAgoSinceDate(Date date) {
        long seconds = (new Date().getTime() - date.getTime()) / 1000;
        if (seconds < 60) {
            return "Just now";
        }
        long[] sizes = {31536000, 2592000, 604800, 86400, 3600, 60};
        String[] units = {"year", "month", "week", "day", "hour", "minute"};
        int i = 0;
        while (seconds < sizes[i]) {
            i++;
        }
        long n = seconds / sizes[i];
        return n + " " + units[i] + (n == 1 ? "" : "s") + " ago";
    }
}
