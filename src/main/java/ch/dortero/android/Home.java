/*
 * Shows the chat rooms as a grid of images and names, searchable by name, and opens Chats for the
 * tapped room. onStart sends a user without a username to Login; otherwise it saves this device's
 * push installation with the user's id and username. In both cases it asks for read-storage
 * permission when that is missing. onCreate wires the account, search and refresh controls and the
 * banner, and runs queryRooms for a logged-in user. queryRooms fills roomsArray from the backend,
 * installs a GridAdapter that reads it, sets the column count from the screen width and hands the
 * tapped room's id to Chats.
 */
package ch.dortero.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

public class Home extends AppCompatActivity {

    // layout variables
    List<ParseObject> roomsArray;
    /**
     * Its text is the name filter for queryRooms.
     */
    EditText searchTxt;

    // permission variables
    MarshMallowPermission mmp = new MarshMallowPermission(this);

    @Override
    protected void onStart() {
        super.onStart();

        // check if user is already logged in
        if (ParseUser.getCurrentUser().getUsername() == null) {
            // not logged in, go to Login screen
            Intent intent = new Intent(Home.this, Login.class);
            startActivity(intent);
        }

        // else keep running
        else {

            // register for push notifications
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            installation.put("GCMSenderId", "YOUR_GCM_SENDER_ID");
            // The installation record carries the user's id and username alongside this device's
            // push registration.
            installation.put("userID", ParseUser.getCurrentUser().getObjectId());
            installation.put("username", ParseUser.getCurrentUser().getUsername());
            // A failure is only logged; the rest of onStart does not wait for the save.
            installation.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Log.i("log-", "REGISTERED FOR PUSH NOTIFICATIONS!");
                    } else {
                        Log.i("log-", "PUSH REGISTRATION FAILED: " + e.getMessage());
                    }
                }
            });
        }

        // check READ EXTERNAL STORAGE permission
        if (!mmp.checkPermissionForReadExternalStorage()) {
            mmp.requestPermissionForReadExternalStorage();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();

        // set listener for ACCOUNT button
        Button accountButt = (Button) findViewById(R.id.tab_two);
        accountButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // take user to account view
                Intent intent = new Intent(Home.this, Account.class);
                startActivity(intent);
            }
        });

        // pick reference to Search Text Ed and assign font
        searchTxt = (EditText) findViewById(R.id.hSearchTxt);
        searchTxt.setTypeface(Configs.bebasFont);

        // search when the keyboard's Search action is pressed
        searchTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's Search action triggers a query; returning false for other
                // actions leaves them to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    dismissKeyboard();
                    queryRooms();
                    handled = true;
                }
                return handled;
            }
        });

        // populate room grid view only if user is logged in
        if (ParseUser.getCurrentUser().getUsername() != null) {
            queryRooms();
        }

        // set listener for REFRESH button
        Button refButt = (Button) findViewById(R.id.hRefreshButt);
        refButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the filter text, then reruns the query.
                searchTxt.setText("");
                dismissKeyboard();
                queryRooms();
            }
        });

        // create AdMob banner ad
        AdView mAdView = (AdView) findViewById(R.id.admobBanner);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

    }

    // Rooms Query, show spinner
    void queryRooms() {

        Configs.showPD("Please wait...", Home.this);

        // prepare array with rooms from Parse
        ParseQuery query = ParseQuery.getQuery(Configs.ROOMS_CLASS_NAME);
        // The text is uppercased before the substring match, so typing "rock" finds a room named
        // "ROCK MUSIC" only if the name is stored in uppercase.
        query.whereContains(Configs.ROOMS_NAME, searchTxt.getText().toString().toUpperCase());
        // Newest rooms come first.
        query.orderByDescending(Configs.ROOMS_CREATED_AT);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException error) {
                if (error == null) {
                    roomsArray = objects;
                    Configs.hidePD();

                    // load Grid View
                    GridView aGrid = (GridView) findViewById(R.id.hRoomsGridView);

                    class GridAdapter extends BaseAdapter {

                        private Context context;

                        public GridAdapter(Context context, List<ParseObject> objects) {
                            this.context = context;
                        }

                        public View getView(int position, View cell, ViewGroup parent) {

                            // Inflates a new cell only when the grid offers none to reuse.
                            if (cell == null) {
                                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                cell = inflater.inflate(R.layout.cell_room, null);
                            }

                            // utilizing ParseObject to populate the cell
                            ParseObject rObj = roomsArray.get(position);

                            // pick Name Text view and display room name (all uppercase)
                            TextView nametxt = (TextView) cell.findViewById(R.id.crNameTxt);
                            nametxt.setTypeface(Configs.bebasFont);
                            // Names are shown in uppercase, whatever their stored case.
                            nametxt.setText(rObj.getString(Configs.ROOMS_NAME).toUpperCase());

                            // pick Image and download/display it from Parse
                            final ImageView aImage = (ImageView) cell.findViewById(R.id.crImage);
                            final ParseFile fileObject = (ParseFile) rObj.get(Configs.ROOMS_IMAGE);
                            // A recycled cell drops the image of its earlier room, and only this
                            // room's download may fill it.
                            if (aImage.getTag() != fileObject) {
                                aImage.setImageDrawable(null);
                                aImage.setTag(fileObject);
                            }
                            // The download starts on every bind, even when the cell already shows
                            // this image.
                            fileObject.getDataInBackground(new GetDataCallback() {

                                @Override
                                public void done(byte[] data, ParseException error) {
                                    if (error == null) {
                                        Bitmap bmp = BitmapFactory.decodeByteArray(
                                                data, 0, data.length);
                                        // A download for a room the cell no longer shows is
                                        // dropped, because the tag has moved on.
                                        if (bmp != null && aImage.getTag() == fileObject) {
                                            aImage.setImageBitmap(bmp);
                                        }
                                    }
                                }
                            });

                            return cell;
                        }

                        @Override
                        public int getCount() {
                            return roomsArray.size();
                        }

                        @Override
                        public Object getItem(int position) {
                            return roomsArray.get(position);
                        }

                        @Override
                        public long getItemId(int position) {
                            return position;
                        }
                    }

                    // set adapter and calculate space allowed for all columns
                    aGrid.setAdapter(new GridAdapter(Home.this, roomsArray));
                    // Each column gets 150dp converted to pixels, and the count is how many
                    // columns fit. For example, density 2 gives 300px columns, so a 1080px-wide
                    // screen fits 3.
                    float columnWidth = getResources().getDisplayMetrics().density * 150;
                    int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
                    int columns = (int) (screenWidth / columnWidth);
                    aGrid.setNumColumns(columns);

                    // set listener for room selection
                    aGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            ParseObject rObj = roomsArray.get(position);
                            Intent i = new Intent(Home.this, Chats.class);
                            Bundle extras = new Bundle();
                            // Chats.onStart reads this same "objectID" key.
                            extras.putString("objectID", rObj.getObjectId());
                            i.putExtras(extras);

                            startActivity(i);
                        }
                    });

                } else {
                    // something went wrong
                    Configs.hidePD();
                    Configs.simpleAlert(error.getMessage(), Home.this);
                }
            }
        });

    }

    // dismiss keyboard
    public void dismissKeyboard() {
        // Hides the soft keyboard using the search field's window token.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchTxt.getWindowToken(), 0);
    }

}
