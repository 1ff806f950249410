/*
 * Options screen backed by the shared "UserData" preferences. Two check boxes write their booleans
 * as soon as they change. Logout blanks the stored credentials and restarts the login screen in a
 * new task. Both the back arrow and the system back go through onBackPressed, which rebuilds the
 * screen it came from using the extras this screen was started with.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import ro.privavel.digistoragefoldercopy.R;

/**
 * "DW" and "UW" limit downloads and uploads to Wi-Fi. Opened from User or Meniu ("Source"); back
 * returns there, to Meniu with its "Path" and "Cloud".
 */
public class Settings extends Activity {

    private static final String PREFS_NAME = "UserData";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar, null);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar)));
        ((TextView) findViewById(R.id.title)).setText("Settings");

        ImageButton back = (ImageButton) findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        bind((CheckBox) findViewById(R.id.dw), "DW");
        bind((CheckBox) findViewById(R.id.uw), "UW");

        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                // Blanking Username alone stops MainActivity's auto-forward, which needs a
                // non-empty name, even without the Log_Out extra.
                editor.putString("Username", "");
                editor.putString("Password", "");
                // commit() returns after the write, so the blank values are in place before
                // MainActivity starts and reads them.
                editor.commit();

                Intent intent = new Intent(Settings.this, MainActivity.class);
                intent.putExtra("Log_Out", true);
                // NEW_TASK with CLEAR_TASK drops every activity in the task, so back from the
                // login screen cannot reach screens of the logged-out session.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        });
    }

    private void bind(CheckBox box, final String key) {
        // The initial state is set before the listener is attached, so loading the stored value
        // does not trigger a write of the same value.
        box.setChecked(getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(key, false));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                editor.putBoolean(key, checked);
                editor.commit();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent;
        // Only an explicit "Meniu" source returns there, passing back the Path and Cloud extras
        // this screen was given; a missing or other source goes to User.
        if ("Meniu".equals(getIntent().getStringExtra("Source"))) {
            intent = new Intent(Settings.this, Meniu.class);
            intent.putExtra("Path", getIntent().getStringExtra("Path"));
            intent.putExtra("Cloud", getIntent().getStringExtra("Cloud"));
        } else {
            intent = new Intent(Settings.this, User.class);
        }
        // CLEAR_TOP reuses an existing instance of the target lower in the stack and removes what
        // lies above it, instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
