/*
 * Plays and manages the voice messages of one chat room, and keeps the list fresh by polling the
 * backend. onCreate wires the back button and the banner. onStart reads the room id from the
 * intent, fetches the room, then calls loadChats, starts the refresh timer and wires the record
 * button. loadChats queries the room's unreported messages, newest first, and installs a swipe
 * adapter whose rows can delete, report or play a message. chatsArray backs every row, while
 * messageIsPlaying and refreshTimer tie playback to polling: the timer is cancelled once a message
 * plays and restarted when it finishes.
 */
package ch.dortero.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Chats extends AppCompatActivity {

    /**
     * Pointer to the current room, filled by the fetch in onStart and matched against each
     * message's room pointer in loadChats.
     */
    ParseObject roomObj;
    /**
     * Messages shown by the list. It is replaced on each successful load, shrunk in place when a
     * message is deleted, and read by position by every adapter method.
     */
    List<ParseObject> chatsArray;
    ListView chatsListView;
    /**
     * The latest player started by a Play tap; it is released when its message completes, or in
     * onDestroy.
     */
    MediaPlayer mediaPlayer;
    /**
     * True from a Play tap until the message ends or fails to load; while it is true, further Play
     * taps are ignored.
     */
    boolean messageIsPlaying = false;
    EditText searchTxt;
    /**
     * Polls loadChats; null until the first startRefreshTimer call, so callers outside onStart
     * check for null.
     */
    Timer refreshTimer;
    String audioToSendURL = null;

    /**
     * Runs each time the activity becomes visible, including on return from Record, so the title,
     * list and timer are rebuilt then; startRefreshTimer cancels the earlier timer so timers do
     * not pile up.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // receive objectID of room
        Intent i = getIntent();
        Bundle extras = i.getExtras();
        // The "objectID" extra is put by Home's room grid and by the record button below.
        String objectID = extras.getString("objectID");

        // pick object from Parse Rooms with ID
        roomObj = ParseObject.createWithoutData(Configs.ROOMS_CLASS_NAME, objectID);
        try {
            // The fetch fills roomObj before the title, the chat query and the record button use
            // it.
            roomObj.fetchIfNeeded();

            // create top panel with title
            TextView titleTxt = (TextView) findViewById(R.id.chTitleTxt);
            titleTxt.setText(roomObj.getString(Configs.ROOMS_NAME));

            //load chats
            loadChats();

            // start periodic chat refresh
            startRefreshTimer();
            Log.i("log-", "MESS IS PLAYING: " + messageIsPlaying);

            // set listener for RECORD button
            Button recButt = (Button) findViewById(R.id.chRecButt);
            recButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Polling stops while Record is on top; onStart starts a new timer on return.
                    refreshTimer.cancel();
                    Intent i = new Intent(Chats.this, Record.class);
                    Bundle extras = new Bundle();
                    // Record receives the room id under the same key that Chats itself reads.
                    extras.putString("objectID", roomObj.getObjectId());
                    i.putExtras(extras);
                    startActivity(i);
                }
            });

        } catch (ParseException e) {
            // If the room fetch fails, the title, chat list, refresh timer and record listener are
            // all left unset, and the user is told why.
            e.printStackTrace();
            Configs.simpleAlert(e.getMessage(), Chats.this);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chats);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();

        // pick reference to List View
        chatsListView = (ListView) findViewById(R.id.chChatsListView);

        // set listener for back button
        Button backButt = (Button) findViewById(R.id.chBackButt);
        backButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The timer thread is stopped before finishing so no loadChats is posted to a
                // finished activity. There is none when the room could not be fetched.
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                }
                finish();
            }
        });

        // create AdMob banner ad
        AdView mAdView = (AdView) findViewById(R.id.admobBanner);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
    }


    /**
     * Schedules loadChats every Configs.REFRESH_TIME milliseconds, with the first run also after
     * that delay, so the load made by onStart is not repeated at once.
     */
    void startRefreshTimer() {
        Log.i("log-", "REFRESH TIMER STARTED!");
        // A new Timer each time, because a cancelled Timer accepts no further tasks. The one it
        // replaces is cancelled first, so only one timer thread polls.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A TimerTask runs on the timer's own thread, while loadChats shows a dialog and
                // replaces the adapter, which must happen on the UI thread.
                Chats.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadChats();
                    }
                });
            }
        }, Configs.REFRESH_TIME, Configs.REFRESH_TIME);
    }


    // spinner, retrieve chats from room and load them into List View
    void loadChats() {
        // Each load clears the flag, so a Play tap in the rebuilt list is accepted.
        messageIsPlaying = false;
        // The spinner is hidden in both branches of the query callback.
        Configs.showPD("Please wait...", Chats.this);

        // prepare array with chats from Parse
        ParseQuery query = ParseQuery.getQuery(Configs.CHAT_CLASS_NAME);
        // Only this room's messages that have not been reported. Reporting sets the flag to true,
        // which drops a message from the next load.
        query.whereEqualTo(Configs.CHAT_ROOM_POINTER, roomObj);
        query.whereEqualTo(Configs.CHAT_IS_REPORTED, false);
        // Newest first, so with the limit below the list holds the ten latest messages.
        query.orderByDescending(Configs.CHAT_CREATED_AT);

        // apply 10 message limit if needed
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Chats.this);
        Log.i("log-", "TEN MESS LIMIT: " + settings.getBoolean("tenMessLimit", Configs.tenMessLimit));
        // The stored "tenMessLimit" preference wins; Configs.tenMessLimit applies only when none
        // is stored.
        if (settings.getBoolean("tenMessLimit", Configs.tenMessLimit)) {
            query.setLimit(10);
        }

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException error) {
                if (error == null) {
                    // The adapter reads this field rather than a copy, so the in-place remove
                    // after a delete shows up after notifyDataSetChanged.
                    chatsArray = objects;
                    Configs.hidePD();

                    // swipe list adapter
                    class SwipeListAdapter extends BaseSwipeAdapter {
                        private Context mContext;

                        /**
                         * The list argument is not kept; all reads go through chatsArray.
                         */
                        public SwipeListAdapter(Context mContext, List<ParseObject> objects) {
                            this.mContext = mContext;
                        }

                        /**
                         * Id of the SwipeLayout inside cell_chat_mess, which the swipe library
                         * uses to find each row's swipe area.
                         */
                        @Override
                        public int getSwipeLayoutResourceId(int position) {
                            return R.id.ccmSwipe;
                        }

                        @Override
                        public View generateView(final int position, ViewGroup parent) {
                            View swipeSection = LayoutInflater.from(mContext).inflate(R.layout.cell_chat_mess, null);
                            SwipeLayout swipeLayout = (SwipeLayout)swipeSection.findViewById(getSwipeLayoutResourceId(position));
                            swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                                @Override
                                public void onOpen(SwipeLayout layout) {

                                }
                            });

                            // set listener for DELETE button
                            View deleteButt = swipeSection.findViewById(R.id.ccmDeleteButt);
                            // Deletion runs in three asynchronous steps: fetch the author, compare
                            // it with the current user, then delete on the server and drop the
                            // message locally.
                            deleteButt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // show spinner. delete chat message only if it belongs to the current user
                                    Configs.showPD("Please wait...", Chats.this);
                                    // The author pointer may hold only an id, so it is fetched
                                    // before its username can be compared.
                                    // The row's position is read at the tap, as a recycled row
                                    // may now show another message.
                                    final ParseObject chObj = chatsArray.get(chatsListView.getPositionForView(view));
                                    ParseObject userPointer = chObj.getParseObject(Configs.CHAT_USER_POINTER);
                                    userPointer.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                        @Override
                                        public void done(ParseObject userPointer, ParseException e) {
                                            // Only the author may delete, checked by comparing
                                            // usernames. Anyone else gets an alert and the message
                                            // stays. A failed fetch is shown as an alert too.
                                            if (e != null) {
                                                Configs.hidePD();
                                                Configs.simpleAlert(e.getMessage(), Chats.this);
                                            } else if (userPointer.getString(Configs.USER_USERNAME).equals(ParseUser.getCurrentUser().getString(Configs.USER_USERNAME))) {

                                                chObj.deleteInBackground(new DeleteCallback() {
                                                    public void done(ParseException e) {
                                                        if (e == null) {
                                                            Configs.hidePD();
                                                            // Removing locally avoids a full reload; the list
                                                            // shrinks by one without a new query.
                                                            chatsArray.remove(chObj);
                                                            // This is the adapter's own notifyDataSetChanged,
                                                            // since the code runs inside SwipeListAdapter.
                                                            notifyDataSetChanged();
                                                            chatsListView.refreshDrawableState();

                                                        } else {
                                                            Configs.hidePD();
                                                            Configs.simpleAlert(e.getMessage(), Chats.this);
                                                        }
                                                    }
                                                });
                                            } else {
                                                Configs.hidePD();
                                                Configs.simpleAlert("You can delete only your own messages!", Chats.this);
                                            }
                                        }
                                    });
                                }
                            });

                            // set listener for REPORT button
                            View reportButt = swipeSection.findViewById(R.id.ccmReportButt);
                            reportButt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // present alert view for confirming REPORTING
                                    final ParseObject chObj = chatsArray.get(chatsListView.getPositionForView(view));
                                    AlertDialog.Builder alert = new AlertDialog.Builder(Chats.this);
                                    alert.setMessage("Do you want to report this message as inappropriate?").setTitle(R.string.app_name).setPositiveButton("Report message", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                            Configs.showPD("Please wait...", Chats.this);
                                            // Sets the flag that loadChats filters on, so the
                                            // message stays on the server but no longer loads.
                                            chObj.put(Configs.CHAT_IS_REPORTED, true);
                                            chObj.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    if (e == null) {
                                                        Configs.hidePD();
                                                        Configs.simpleAlert("Thanks for reporting this message. We'll check it out within 24h.", Chats.this);
                                                        // Reloading after the save drops the reported
                                                        // message from the list.
                                                        loadChats();
                                                    } else {
                                                        Configs.hidePD();
                                                        Configs.simpleAlert(e.getMessage(), Chats.this);
                                                    }
                                                }
                                            });
                                        }
                                    }).setNegativeButton("Cancel", null).setIcon(R.drawable.logo);
                                    // Cancel has no listener, so it only closes the dialog.
                                    AlertDialog dialog = alert.create();
                                    dialog.show();
                                }
                            });

                            return swipeSection;
                        }

                        @Override
                        public void fillValues(final int position, final View cell) {

                            // pick Message and User Parse objects
                            final ParseObject chObj = chatsArray.get(position);
                            ParseObject userPointer = chObj.getParseObject(Configs.CHAT_USER_POINTER);
                            userPointer.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject userPointer, ParseException e) {

                                    // pick Username TextView and display correct String from Parse
                                    TextView usernameTxt = (TextView) cell.findViewById(R.id.ccmUsernameTxt);
                                    usernameTxt.setTypeface(Configs.bebasFont);
                                    // A failed fetch, as for a deleted account, leaves the name empty.
                                    usernameTxt.setText(e == null ? userPointer.getString(Configs.USER_USERNAME) : "");

                                    // pick Avatar ImageView and display correct image from Parse
                                    final ImageView avImage = (ImageView) cell.findViewById(R.id.ccmAvatarImg);
                                    // Null when the fetch failed, which skips the avatar download.
                                    ParseFile fileObject = e == null ? userPointer.getParseFile(Configs.USER_AVATAR) : null;
                                    // The avatar downloads in the background. If there is none, or the
                                    // bytes fail to download or decode, the cell keeps whatever image
                                    // it already had.
                                    if (fileObject != null) {
                                        fileObject.getDataInBackground(new GetDataCallback() {

                                            @Override
                                            public void done(byte[] data, ParseException error) {
                                                if (error == null) {
                                                    // decodeByteArray returns null for bytes it cannot
                                                    // decode, hence the check below.
                                                    Bitmap bmp = BitmapFactory.decodeByteArray(
                                                            data, 0, data.length);
                                                    if (bmp != null) {
                                                        avImage.setImageBitmap(bmp);
                                                    }
                                                }
                                            }
                                        });
                                    }

                                    // pick Date Txt and set correct "Time Ago"
                                    TextView dateTxt = (TextView) cell.findViewById(R.id.ccmDateTxt);
                                    Date aDate = chObj.getCreatedAt();
                                    // Rendered relative to now by Configs.timeAgoSinceDate, so the
                                    // text changes only when the row is bound again.
                                    dateTxt.setText(Configs.timeAgoSinceDate(aDate));

                                    // pick Progress Bar and set to INVISIBLE
                                    final ProgressBar pb = (ProgressBar) cell.findViewById(R.id.ccmProgBar);
                                    // Reset on every bind, because a reused row may still show the
                                    // bar from a message that played in it.
                                    pb.setVisibility(View.INVISIBLE);

                                    // set listener for Play button
                                    final Button playButt = (Button) cell.findViewById(R.id.ccmPlayButt);
                                    playButt.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            // pick Message URL and start playing
                                            ParseObject chObj = chatsArray.get(position);
                                            ParseFile message = chObj.getParseFile(Configs.CHAT_MESSAGE);
                                            // The player streams straight from this URL rather
                                            // than downloading the file first.
                                            String messURL = message.getUrl();

                                            Log.i("log-", "MESSAGE URL: " + messURL);
                                            Log.i("log-", "IS PLAYING: " + messageIsPlaying);
                                            // Taps are ignored while messageIsPlaying is true. The
                                            // flag is set at the tap, so a second tap while the
                                            // message prepares starts no second player.
                                            if (!messageIsPlaying) {
                                                messageIsPlaying = true;
                                                // A new player for each accepted tap; the field
                                                // keeps only the latest, which onDestroy releases.
                                                mediaPlayer = new MediaPlayer();
                                                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                                try {
                                                    mediaPlayer.setDataSource(messURL);
                                                    // prepareAsync returns at once; playback starts in
                                                    // onPrepared below.
                                                    mediaPlayer.prepareAsync();
                                                } catch (IOException e) {
                                                    // Clearing the flag lets the user tap again after a
                                                    // bad URL.
                                                    messageIsPlaying = false;
                                                    Toast.makeText(mContext, "Message not found!", Toast.LENGTH_SHORT).show();
                                                    e.printStackTrace();
                                                }

                                                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                                    @Override
                                                    public void onPrepared(MediaPlayer player) {
                                                        player.start();
                                                        messageIsPlaying = true;
                                                        // Cancelling polling keeps loadChats from clearing
                                                        // messageIsPlaying and rebuilding the rows, which
                                                        // would drop this row's playing state mid-message.
                                                        refreshTimer.cancel();
                                                        // The button and progress bar show the playing state
                                                        // until onCompletion restores them.
                                                        playButt.setBackgroundResource(R.drawable.playing_butt);
                                                        pb.setVisibility(View.VISIBLE);
                                                    }
                                                });

                                                // run when message is finished playing
                                                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                    @Override
                                                    public void onCompletion(MediaPlayer mp) {

                                                        // The finished player is released, and
                                                        // startRefreshTimer then resumes polling with a new
                                                        // timer.
                                                        mp.release();
                                                        messageIsPlaying = false;
                                                        Log.i("log-", "MESSAGE STOPPED! IS PLAYING:" + messageIsPlaying);
                                                        playButt.setBackgroundResource(R.drawable.play_butt);
                                                        pb.setVisibility(View.INVISIBLE);
                                                        startRefreshTimer();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public int getCount() {
                            return chatsArray.size();
                        }

                        @Override
                        public Object getItem(int position) {
                            return chatsArray.get(position);
                        }

                        @Override
                        public long getItemId(int position) {
                            // Rows have no stable id, so the position serves as one.
                            return position;
                        }

                    }

                    // Replacing the adapter redraws every row from the new chatsArray.
                    chatsListView.setAdapter(new SwipeListAdapter(Chats.this, chatsArray));

                } else {
                    // something went wrong
                    Configs.hidePD();
                    Configs.simpleAlert(error.getMessage(), Chats.this);
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer thread and a message still playing, so nothing posts reloads or starts a
        // timer after the activity is gone.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

}
