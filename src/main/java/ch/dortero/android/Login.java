/*
 * Signs a user in with the typed username and password. A tap shows the shared progress dialog and
 * calls Parse in the background. The callback hides the dialog, then either opens Home and closes
 * this screen, or shows the server's error text, for example "Invalid username/password.", in an
 * alert and leaves the fields as they are.
 */
package ch.dortero.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Log-in screen that Home opens when nobody is logged in. Users are made by the operator.
 */
public class Login extends AppCompatActivity {

    /**
     * Kept as fields so the click listener reads whatever text they hold at the moment of the tap.
     */
    EditText usernameTxt;
    EditText passwordTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();

        usernameTxt = (EditText) findViewById(R.id.lUsernameTxt);
        usernameTxt.setTypeface(Configs.bebasFont);
        passwordTxt = (EditText) findViewById(R.id.lPasswordTxt);
        passwordTxt.setTypeface(Configs.bebasFont);

        // set listener for LOG IN button
        Button loginButt = (Button) findViewById(R.id.lLoginButt);
        loginButt.setTypeface(Configs.bebasFont);
        loginButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Configs.showPD("Please wait...", Login.this);
                // Both fields are passed as plain strings, and nothing is checked locally before
                // Parse answers.
                ParseUser.logInInBackground(usernameTxt.getText().toString(), passwordTxt.getText().toString(),
                        new LogInCallback() {
                            @Override
                            public void done(ParseUser user, ParseException e) {
                                Configs.hidePD();
                                if (e == null) {
                                    // a new Home, which queries the rooms now that a user is logged in
                                    Intent intent = new Intent(Login.this, Home.class);
                                    // FLAG_ACTIVITY_CLEAR_TOP removes every activity above an
                                    // existing Home in the task before it is shown.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    // Finishing keeps Back on Home from returning to the log-in
                                    // form.
                                    finish();
                                } else {
                                    Configs.simpleAlert(e.getMessage(), Login.this);
                                }
                            }
                        });
            }
        });
    }
}
