/*
 * Shows the logged-in user's name, lets the user switch the "tenMessLimit" preference, and logs
 * out. The switch is loaded from the default shared preferences and falls back to
 * Configs.tenMessLimit when the key was never written, and every change is stored at once. Logging
 * out covers the screen with the shared progress dialog until Parse calls back, then closes the
 * activity with or without an exception.
 */
package ch.dortero.android;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Shows who is logged in, sets the ten-message limit that Chats reads and logs out.
 */
public class Account extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();

        TextView usernameTxt = (TextView) findViewById(R.id.aUsernameTxt);
        usernameTxt.setTypeface(Configs.bebasFont);
        usernameTxt.setText(ParseUser.getCurrentUser().getUsername());

        // the "tenMessLimit" setting that Chats reads
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Account.this);
        Switch tenMessSwitch = (Switch) findViewById(R.id.aTenMessSwitch);
        tenMessSwitch.setChecked(settings.getBoolean("tenMessLimit", Configs.tenMessLimit));
        tenMessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply updates the in-memory preferences immediately and writes to disk later, so
                // Chats sees the new value as soon as it reads it again.
                settings.edit().putBoolean("tenMessLimit", isChecked).apply();
            }
        });

        // set listener for LOG OUT button: back to Home, which then sends to Login
        Button logoutButt = (Button) findViewById(R.id.aLogoutButt);
        logoutButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Configs.showPD("Please wait...", Account.this);
                ParseUser.logOutInBackground(new LogOutCallback() {
                    @Override
                    public void done(ParseException e) {
                        // The dialog is static in Configs and holds this activity, so it is hidden
                        // before the activity finishes.
                        Configs.hidePD();
                        finish();
                    }
                });
            }
        });
    }
}
