/*
 * Entry screen that either forwards to User at once, based on the "UserData" preferences, or shows
 * the form and hands what is typed to User as intent extras. It never contacts the server itself;
 * User receives "user", "password" and the check box state under "autolog". It finishes itself on
 * both paths, so back never returns to the form.
 */
package ro.privavel.digistoragefoldercopy.Proiect;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ro.privavel.digistoragefoldercopy.R;

/**
 * The login form. With "autlog" stored and a stored Username it goes straight to User, unless it
 * was opened with "Log_Out".
 */
public class MainActivity extends Activity {

    private static final String PREFS_NAME = "UserData";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Auto-forward needs the stored flag and a non-empty stored username, and the Log_Out
        // extra overrides both. Returning before setContentView means no layout is ever inflated
        // on that path.
        if (settings.getBoolean("autlog", false) && settings.getString("Username", "").length() > 0
                && !getIntent().getBooleanExtra("Log_Out", false)) {
            startActivity(new Intent(MainActivity.this, User.class));
            finish();
            return;
        }

        setContentView(R.layout.main);
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar, null);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar)));
        ((TextView) findViewById(R.id.title)).setText(R.string.app_name);

        // A "FAIL" extra carries an error text from whichever screen restarted this one and is
        // shown once as a long toast.
        if (extras != null && extras.getString("FAIL") != null) {
            Toast.makeText(getApplicationContext(), extras.getString("FAIL"), Toast.LENGTH_LONG).show();
        }

        final EditText user = (EditText) findViewById(R.id.username);
        final EditText password = (EditText) findViewById(R.id.password);
        final CheckBox keep = (CheckBox) findViewById(R.id.keep);
        Button login = (Button) findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, User.class);
                // The username is trimmed but the password is passed as typed, so leading or
                // trailing spaces in a password are kept.
                intent.putExtra("user", user.getText().toString().trim());
                intent.putExtra("password", password.getText().toString());
                intent.putExtra("autolog", keep.isChecked());
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                // Finishing removes the form from the back stack, so back from User does not
                // return here.
                finish();
            }
        });
    }
}
