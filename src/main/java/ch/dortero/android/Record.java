/*
 * Records a voice message into a cache file and posts it to a room. The button's state is the
 * recorder field: null means idle, so a tap starts recording, and non-null means recording, so a
 * tap stops, releases and sends. Without the microphone permission a tap only asks for it, and the
 * user must tap again. Sending saves a new Chat object that points to the room and the current
 * user, carries the recording as a file and is not reported. Success closes the screen and failure
 * shows the error.
 */
package ch.dortero.android;

import android.content.pm.ActivityInfo;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.IOException;

/**
 * Records a voice message and sends it to the room whose objectId comes in the "objectID" extra.
 * The first tap on the button records, the next one stops and sends.
 */
public class Record extends AppCompatActivity {

    MarshMallowPermission mmp = new MarshMallowPermission(this);
    MediaRecorder recorder;
    File audioFile;
    ParseObject roomObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();

        // A pointer object built from the id only. Nothing is fetched, and the "objectID" extra
        // must be present.
        roomObj = ParseObject.createWithoutData(Configs.ROOMS_CLASS_NAME, getIntent().getExtras().getString("objectID"));
        // Every recording overwrites the same file.
        audioFile = new File(getCacheDir(), "message.m4a");

        // set listener for RECORD / STOP button
        final Button recButt = (Button) findViewById(R.id.rRecButt);
        recButt.setTypeface(Configs.bebasFont);
        recButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mmp.checkPermissionForRecordAudio()) {
                    mmp.requestPermissionForRecordAudio();
                } else if (recorder == null) {
                    recorder = new MediaRecorder();
                    // MediaRecorder needs the source, format, encoder and output file set in this
                    // order before prepare.
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    recorder.setOutputFile(audioFile.getPath());
                    try {
                        recorder.prepare();
                        recorder.start();
                        recButt.setText("STOP");
                    } catch (IOException e) {
                        // Releasing and clearing the recorder on failure puts the button back in
                        // its idle state for the next tap.
                        recorder.release();
                        recorder = null;
                        Configs.simpleAlert(e.getMessage(), Record.this);
                    }
                } else {
                    recorder.stop();
                    recorder.release();
                    recorder = null;
                    recButt.setText("RECORD");
                    // Sent only after stop and release, so the file is complete.
                    sendMessage();
                }
            }
        });
    }

    // upload the recording and save it as a message of the room, then back to Chats
    void sendMessage() {
        Configs.showPD("Sending...", Record.this);
        ParseObject chObj = new ParseObject(Configs.CHAT_CLASS_NAME);
        chObj.put(Configs.CHAT_ROOM_POINTER, roomObj);
        chObj.put(Configs.CHAT_USER_POINTER, ParseUser.getCurrentUser());
        // The file is uploaded as part of the save, and the server then gives it an http URL.
        chObj.put(Configs.CHAT_MESSAGE, new ParseFile(audioFile));
        chObj.put(Configs.CHAT_IS_REPORTED, false);
        chObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                Configs.hidePD();
                if (e == null) {
                    finish();
                } else {
                    Configs.simpleAlert(e.getMessage(), Record.this);
                }
            }
        });
    }
}
