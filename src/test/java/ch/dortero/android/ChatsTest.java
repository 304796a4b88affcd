/*
 * Robolectric tests of the room screen against the running Parse server. open makes a fresh user
 * and a room with three messages: one by another user, one by the logged-in user, and a reported
 * one created last. The assertions expect two rows, newest first, so the reported message is never
 * listed. Each test then drives the screen through its buttons, its refresh timer and its
 * lifecycle, and checks both the list and the server's data.
 */
package ch.dortero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class ChatsTest {

    /**
     * Filled by open. mineId is the newest message that is listed.
     */
    String userId, roomId, othersId, mineId;
    ActivityController<Chats> controller;
    ListView list;

    // a room with a message of another user, then one of the logged-in user and a reported one
    Chats open(String user) throws Exception {
        userId = Backend.user(user);
        // Logs in synchronously, since the password is the name.
        ParseUser.logIn(user + Backend.ID, user);
        roomId = Backend.room("ROOM " + user);
        othersId = Backend.chat(roomId, Backend.user(user + "x"), false);
        mineId = Backend.chat(roomId, userId, false);
        Backend.chat(roomId, userId, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Chats.class).putExtra("objectID", roomId);
        controller = Robolectric.buildActivity(Chats.class, intent).setup();
        list = controller.get().findViewById(R.id.chChatsListView);
        // The adapter is set only once the first query for messages has answered.
        Backend.waitFor(() -> list.getAdapter() != null);
        return controller.get();
    }

    @Before
    public void noDialog() {
        // the one progress dialog belongs to an earlier test's window
        Configs.pd = null;
    }

    @After
    public void tearDown() {
        // playsMessage already destroys its activity.
        if (!controller.get().isDestroyed()) {
            controller.destroy();
        }
        // The interval is static, so a shortened one would carry into later tests.
        Configs.REFRESH_TIME = 30000;
    }

    // the list's row at position, once it is filled after its author's fetch
    View row(int position) throws Exception {
        Backend.waitFor(() -> list.getChildAt(position) != null
                && ((TextView) list.getChildAt(position).findViewById(R.id.ccmDateTxt)).length() > 0);
        return list.getChildAt(position);
    }

    String id(int position) {
        return ((ParseObject) list.getAdapter().getItem(position)).getObjectId();
    }

    @Test
    public void showsMessagesNewestFirstAndReloads() throws Exception {
        // 300 ms lets at least one reload happen well within waitFor's ten seconds.
        Configs.REFRESH_TIME = 300;
        Chats chats = open("show");
        assertEquals("ROOM show", ((TextView) chats.findViewById(R.id.chTitleTxt)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(mineId, id(0));
        assertEquals(othersId, id(1));
        View row = row(0);
        assertEquals("show" + Backend.ID, ((TextView) row.findViewById(R.id.ccmUsernameTxt)).getText().toString());
        // The message was created seconds earlier, under the 60-second limit of "Just now".
        assertEquals("Just now", ((TextView) row.findViewById(R.id.ccmDateTxt)).getText().toString());

        // Added straight on the server, so it can only appear through the timed reload.
        String newId = Backend.chat(roomId, userId, false);
        Backend.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(newId, id(0));
    }

    @Test
    public void tenMessageLimitFromAccount() throws Exception {
        Chats chats = open("ten");
        final Timer first = chats.refreshTimer;
        // Nine more make eleven listed messages. With the limit on, only the newest ten remain and
        // the oldest, othersId, drops out.
        for (int i = 0; i < 9; i++) {
            Backend.chat(roomId, userId, false);
        }
        Account account = Robolectric.buildActivity(Account.class).setup().get();
        assertEquals("ten" + Backend.ID, ((TextView) account.findViewById(R.id.aUsernameTxt)).getText().toString());
        // Chats is paused and stopped as it would be under the Account screen.
        controller.pause().stop();
        account.findViewById(R.id.aTenMessSwitch).performClick();
        // Returning is when Chats reloads with the stored setting.
        controller.restart().start();
        Backend.waitFor(() -> list.getAdapter().getCount() == 10);
        assertFalse(othersId.equals(id(9)));
        // coming back replaced the refresh timer, and the one before no longer runs
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            public void run() {
            }
        }, 1));
        // Clearing the key puts later tests back on the default of false, and commit writes
        // synchronously.
        PreferenceManager.getDefaultSharedPreferences(account).edit().clear().commit();
    }

    @Test
    public void playsMessage() throws Exception {
        Chats chats = open("play");
        ParseObject message = (ParseObject) list.getAdapter().getItem(0);
        // Registers media of 1000 ms with no preparation delay for this file's URL, which
        // ShadowMediaPlayer needs in order to prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(message.getParseFile("message").getUrl()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        View row = row(0);
        View playButt = row.findViewById(R.id.ccmPlayButt);
        View pb = row.findViewById(R.id.ccmProgBar);
        playButt.performClick();
        MediaPlayer player = chats.mediaPlayer;
        // a second tap while the message prepares starts no second player
        playButt.performClick();
        assertSame(player, chats.mediaPlayer);
        // Lets the player's preparation finish, so playback has started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, pb.getVisibility());
        assertEquals(R.drawable.playing_butt, shadowOf(playButt.getBackground()).getCreatedFromResId());
        // Two seconds pass the 1000 ms length, so playback completes and the row goes back to its
        // idle look.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, pb.getVisibility());
        assertEquals(R.drawable.play_butt, shadowOf(playButt.getBackground()).getCreatedFromResId());

        // leaving while a message plays releases its player
        playButt.performClick();
        // Lets this new playback start before the activity is destroyed. END is the state of a
        // released player.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(chats.mediaPlayer).getState());
    }

    @Test
    public void deletesOnlyOwnMessages() throws Exception {
        open("del");
        // Row 1 holds the other user's message.
        row(1).findViewById(R.id.ccmDeleteButt).performClick();
        Backend.waitFor(() -> Backend.alertMessage().equals("You can delete only your own messages!"));
        // The refused delete left the message on the server.
        assertEquals(othersId, Backend.call("GET", "classes/Chat/" + othersId, null).getString("objectId"));

        row(0).findViewById(R.id.ccmDeleteButt).performClick();
        Backend.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(othersId, id(0));
        // 101 is the Parse error code for an object that does not exist, so the message was
        // deleted on the server.
        assertEquals(101, Backend.call("GET", "classes/Chat/" + mineId, null).getInt("code"));
    }

    @Test
    public void reportsMessageAfterConfirmation() throws Exception {
        open("report");
        row(1).findViewById(R.id.ccmReportButt).performClick();
        // Confirms the dialog that the report button opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(mineId, id(0));
        // The flag is set on the server, not only hidden in the list.
        assertTrue(Backend.call("GET", "classes/Chat/" + othersId, null).getBoolean("isReported"));
    }

    @Test
    public void failedFetchOrReportShowsAlert() throws Exception {
        Chats chats = open("fail");
        // my avatar is removed and the other author's account is gone, then the room reloads
        Backend.call("PUT", "users/" + userId, "{\"avatar\":{\"__op\":\"Delete\"}}");
        Backend.call("DELETE", "users/" + ((ParseObject) list.getAdapter().getItem(1)).getParseObject("userPointer").getObjectId(), null);
        // Kept to detect the reload, which gives the list a new adapter.
        ListAdapter shown = list.getAdapter();
        // Called directly rather than waiting for the timer.
        chats.loadChats();
        Backend.waitFor(() -> list.getAdapter() != shown);
        // My row still shows my name even though my avatar was removed.
        assertEquals("fail" + Backend.ID, ((TextView) row(0).findViewById(R.id.ccmUsernameTxt)).getText().toString());
        // Row 1's author no longer exists, so this ends in Parse's "Object not found." alert.
        row(1).findViewById(R.id.ccmDeleteButt).performClick();
        Backend.waitFor(() -> Backend.alertMessage().equals("Object not found."));

        // my message is gone from the server before I report it
        Backend.call("DELETE", "classes/Chat/" + mineId, null);
        // Dismissed so that alertMessage reports only the next alert.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        row(0).findViewById(R.id.ccmReportButt).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> Backend.alertMessage().equals("Object not found."));
    }

    @Test
    public void recordsAndSendsMessage() throws Exception {
        Chats chats = open("rec");
        chats.findViewById(R.id.chRecButt).performClick();
        controller.pause().stop();
        // The intent Chats started for Record, which carries the room id.
        Intent intent = shadowOf(chats).getNextStartedActivity();
        // Granted beforehand so the first tap records instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.RECORD_AUDIO);
        final Record record = Robolectric.buildActivity(Record.class, intent).setup().get();
        View recButt = record.findViewById(R.id.rRecButt);
        recButt.performClick();
        // the microphone's part
        try (FileOutputStream out = new FileOutputStream(record.audioFile)) {
            out.write("voice".getBytes());
        }
        recButt.performClick();
        // Record finishes only after the save succeeds.
        Backend.waitFor(record::isFinishing);

        // The room's newest message on the server.
        JSONObject sent = Backend.call("GET", "classes/Chat?order=-createdAt&limit=1&where="
                + new JSONObject().put("roomPointer", new JSONObject(Backend.pointer("Rooms", roomId))), null)
                .getJSONArray("results").getJSONObject(0);
        assertEquals(userId, sent.getJSONObject("userPointer").getString("objectId"));
        assertFalse(sent.getBoolean("isReported"));
        assertEquals("http", sent.getJSONObject("message").getString("url").substring(0, 4));
        // Coming back reloads the list, which then starts with the sent message.
        controller.restart().start();
        Backend.waitFor(() -> sent.getString("objectId").equals(id(0)));
    }

    @Test
    public void backFinishes() throws Exception {
        // also when the room could not be fetched
        ActivityController<Chats> failed = Robolectric.buildActivity(Chats.class,
                new Intent(RuntimeEnvironment.getApplication(), Chats.class).putExtra("objectID", "missing")).setup();
        failed.get().findViewById(R.id.chBackButt).performClick();
        assertTrue(failed.get().isFinishing());
        // Destroyed here because tearDown only handles controller.
        failed.destroy();

        Chats chats = open("back");
        chats.findViewById(R.id.chBackButt).performClick();
        assertTrue(chats.isFinishing());
    }
}
