/*
 * Robolectric tests of the rooms screen, and of Login and Account as reached from it, run against
 * the local Parse server. They cover sending a logged-out user to Login, asking for storage, and
 * registering the installation for push. They also cover listing, searching, refreshing and
 * opening rooms, logging in with wrong and right passwords, and logging out through Account.
 */
package ch.dortero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Application;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void noDialog() {
        // the one progress dialog belongs to an earlier test's window
        Configs.pd = null;
    }

    /**
     * Without the storage grant Home requests it, and Robolectric records that request as the next
     * started activity.
     */
    ActivityController<Home> start(boolean storageGranted) {
        if (storageGranted) {
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permission.READ_EXTERNAL_STORAGE);
        }
        return Robolectric.buildActivity(Home.class).setup();
    }

    @Test
    public void loggedOutGoesToLogin() throws Exception {
        // With automatic users enabled, logging out leaves an anonymous current user without a
        // username.
        ParseUser.logOut();
        Intent next = shadowOf(start(true).get()).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void asksForStoragePermission() throws Exception {
        ParseUser.logOut();
        Intent next = shadowOf(start(false).get()).getNextStartedActivity();
        // The permission request shows up as an intent that lists the requested names in this
        // extra.
        assertEquals(permission.READ_EXTERNAL_STORAGE, next.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
    }

    @Test
    public void registersInstallationForPush() throws Exception {
        final String userId = Backend.user("push");
        ParseUser.logIn("push" + Backend.ID, "push");
        start(true);
        // The installation is expected to carry the user's objectId in userID and the username in
        // username.
        final String where = "classes/_Installation?where=" + new JSONObject().put("userID", userId);
        // Polled because the installation is saved in the background.
        Backend.waitFor(() -> Backend.call("GET", where, null).getJSONArray("results").length() == 1);
        assertEquals("push" + Backend.ID, Backend.call("GET", where, null).getJSONArray("results").getJSONObject(0).getString("username"));
    }

    @Test
    public void showsSearchesRefreshesAndOpensRooms() throws Exception {
        Backend.user("rooms");
        ParseUser.logIn("rooms" + Backend.ID, "rooms");
        // Upper-case names with the run's ID make the rooms unique, and the search below types
        // them in lower case.
        Backend.room("JAZZ" + Backend.ID.toUpperCase());
        String rockId = Backend.room("ROCK" + Backend.ID.toUpperCase());
        Home home = start(true).get();
        final GridView grid = home.findViewById(R.id.hRoomsGridView);
        Backend.waitFor(() -> grid.getAdapter() != null);
        // newest first
        assertEquals(rockId, ((ParseObject) grid.getAdapter().getItem(0)).getObjectId());
        TextView name = grid.getAdapter().getView(0, null, grid).findViewById(R.id.crNameTxt);
        assertEquals("ROCK" + Backend.ID.toUpperCase(), name.getText().toString());
        // The count of every room on the server, including those of other tests.
        int all = grid.getAdapter().getCount();

        EditText search = home.findViewById(R.id.hSearchTxt);
        search.setText("jazz" + Backend.ID);
        // The keyboard's search action starts the search.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Only the JAZZ room matches, though its name is upper case and the typed text lower case.
        Backend.waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals("JAZZ" + Backend.ID.toUpperCase(), ((ParseObject) grid.getAdapter().getItem(0)).getString("name"));

        home.findViewById(R.id.hRefreshButt).performClick();
        // Refresh empties the search text at once and then lists all rooms again.
        assertEquals("", search.getText().toString());
        Backend.waitFor(() -> grid.getAdapter().getCount() == all);

        // Position 0 is the ROCK room, so Chats opens with its objectId.
        grid.performItemClick(null, 0, 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Chats.class.getName(), next.getComponent().getClassName());
        assertEquals(rockId, next.getStringExtra("objectID"));
    }

    @Test
    public void logsInOrShowsServerError() throws Exception {
        Backend.user("login");
        ParseUser.logOut();
        final Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.lUsernameTxt)).setText("login" + Backend.ID);
        ((EditText) login.findViewById(R.id.lPasswordTxt)).setText("wrong");
        login.findViewById(R.id.lLoginButt).performClick();
        // The server's error text is shown as is.
        Backend.waitFor(() -> Backend.alertMessage().equals("Invalid username/password."));
        // A failed log-in keeps the anonymous user.
        assertNull(ParseUser.getCurrentUser().getUsername());

        ((EditText) login.findViewById(R.id.lPasswordTxt)).setText("login");
        login.findViewById(R.id.lLoginButt).performClick();
        Backend.waitFor(login::isFinishing);
        assertEquals("login" + Backend.ID, ParseUser.getCurrentUser().getUsername());
        // Success opens Home and finishes Login.
        assertEquals(Home.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accountLogsOutToLogin() throws Exception {
        Backend.user("out");
        ParseUser.logIn("out" + Backend.ID, "out");
        ActivityController<Home> home = start(true);
        // tab_two starts Account, and that intent is then used to build it.
        home.get().findViewById(R.id.tab_two).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        home.pause().stop();
        final Account account = Robolectric.buildActivity(Account.class, intent).setup().get();
        account.findViewById(R.id.aLogoutButt).performClick();
        // Logging out finishes Account.
        Backend.waitFor(account::isFinishing);
        home.restart().start();
        // Home comes back with nobody logged in and opens Login.
        assertEquals(Login.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
