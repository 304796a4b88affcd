/*
 * Builds users, rooms and chat messages through HTTP calls with hand-built JSON bodies, and
 * returns each new objectId. call returns the parsed response body whether the request succeeded
 * or not. alertMessage and waitFor let callers wait for Parse callbacks, which run on the main
 * looper that Robolectric only advances when told.
 */
package ch.dortero.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Test data on the running Parse server (server/), made through its REST API with the master key. */
class Backend {

    /**
     * Made once per run and appended to usernames so they differ from those of earlier runs on the
     * same server.
     */
    static final String ID = "t" + System.nanoTime();

    static JSONObject call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:1337/parse/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "dortero");
        c.setRequestProperty("X-Parse-Master-Key", "dortero-master-key");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", path.startsWith("files") ? "audio/mp4" : "application/json");
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // Codes of 400 and above are read from the error stream, so a missing object returns its
        // error JSON, such as code 101, instead of throwing.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // The "\\A" delimiter makes the whole stream a single token.
        return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }

    static String file() throws Exception {
        // Uploads the five bytes "sound" and wraps the stored file name as a Parse File field
        // value.
        return "{\"__type\":\"File\",\"name\":\"" + call("POST", "files/m.m4a", "sound").getString("name") + "\"}";
    }

    static String pointer(String className, String id) {
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + id + "\"}";
    }

    // a user whose password is its name
    static String user(String name) throws Exception {
        // For example, user("show") creates the username "show" plus ID with the password "show".
        return call("POST", "users", "{\"username\":\"" + name + ID + "\",\"password\":\"" + name
                + "\",\"avatar\":" + file() + "}").getString("objectId");
    }

    static String room(String name) throws Exception {
        return call("POST", "classes/Rooms", "{\"name\":\"" + name + "\",\"image\":" + file() + "}").getString("objectId");
    }

    static String chat(String roomId, String userId, boolean reported) throws Exception {
        return call("POST", "classes/Chat", "{\"roomPointer\":" + pointer("Rooms", roomId) + ",\"userPointer\":"
                + pointer("_User", userId) + ",\"message\":" + file() + ",\"isReported\":" + reported + "}").getString("objectId");
    }

    // the message of the alert on screen, if any
    static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert != null && alert.isShowing() ? shadowOf(alert).getMessage().toString() : "";
    }

    // runs what Parse posts to the main thread until done holds
    static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 200 rounds of 50 ms, about ten seconds. Each round runs what is queued on the
        // main looper.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }
}
