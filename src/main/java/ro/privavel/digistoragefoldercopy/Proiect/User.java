/*
 * Logs in to the storage service and shows the account's first mount with its used and total
 * space, the user's name and profile picture, and a settings button. onCreate sets up a custom
 * action bar, then starts AsyncTaskRunner with the credentials from the intent, or with empty
 * strings to reuse those saved in UserData. The task fetches the mounts, user info and picture.
 * onPostExecute then either builds the one-row list through meniu or returns to MainActivity with
 * an error. Tapping the row saves the free space under Marime and opens Meniu at the root path.
 */
package ro.privavel.digistoragefoldercopy.Proiect;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ro.privavel.digistoragefoldercopy.Koofr.DefaultClientFactory;
import ro.privavel.digistoragefoldercopy.Koofr.StorageApi;
import ro.privavel.digistoragefoldercopy.Koofr.StorageApiException;
import ro.privavel.digistoragefoldercopy.Koofr.resources.Mount;
import ro.privavel.digistoragefoldercopy.Koofr.resources.UserInfo;
import ro.privavel.digistoragefoldercopy.R;

public class User extends Activity {


    /**
     * Same preferences file the download service reads Username and Password from.
     */
    private static final String PREFS_NAME = "UserData";
    /**
     * Remember-login choice passed in by the intent, saved under 'autlog' after a successful
     * login.
     */
    private boolean autolog=false;
    /**
     * Free bytes on the first mount (total minus used), written to preferences when the mount row
     * is tapped.
     */
    private long marime=0;
    private ListView list;
    public RelativeLayout layout2;
    ListItemAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user);
        list = (ListView) this.findViewById(R.id.listView);
        layout2 = (RelativeLayout)findViewById(R.id.layout);

        Bundle extras = getIntent().getExtras();

        final ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar, null);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);
        int actionBarColor = getResources().getColor(R.color.action_bar);
        actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));

        // Extras carry the login form's credentials; without them, the saved pair is used.
        if (extras != null) {
            autolog = extras.getBoolean("autolog");
            AsyncTaskRunner runner = new AsyncTaskRunner();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The thread pool lets this task run alongside other AsyncTasks instead of queuing
                // behind them.
                runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,extras.getString("user"), extras.getString("password"));
            } else {
                runner.execute(extras.getString("user"), extras.getString("password"));

            }
        }
        else
        {
            AsyncTaskRunner runner = new AsyncTaskRunner();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Two empty strings send doInBackground to the saved-credentials branch.
                runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"", "");
            } else {
                runner.execute("", "");

            }
        }
    }


    private class AsyncTaskRunner extends AsyncTask<String, String, String> {

        /**
         * Error text kept only for failures other than HTTP 401; it stays null on success or when
         * credentials are refused.
         */
        private String resp;
        private ProgressDialog progDailog;
        /**
         * Mount name, used bytes and total bytes as strings, in that order, as meniu expects.
         */
        ArrayList<String> summary = new ArrayList<String>();
        List<Mount> myList= new ArrayList<Mount>();
        UserInfo user;
        Bitmap picture;
        /**
         * Profile picture stream, decoded on the UI thread in onPostExecute.
         */
        InputStream input;

        @Override
        protected String doInBackground(String... params) {

            // onProgressUpdate is empty, so this publish has no visible effect.
            publishProgress("");
            try
            {


                String hostn="storage.example";

                // If either credential is empty, both are taken from preferences.
                if(params[0].length()==0||params[1].length()==0)
                {
                    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    StorageApi api = DefaultClientFactory.create(hostn, settings.getString("Username",""), settings.getString("Password",""));
                    myList = api.getMounts();

                    // With no mounts, user stays null, and onPostExecute treats that as a failed
                    // login.
                    if(!myList.isEmpty()) {
                        summary.add(myList.get(0).getName());
                        summary.add(String.valueOf(myList.get(0).getSpaceUsed()));
                        summary.add(String.valueOf(myList.get(0).getSpaceTotal()));
                        user = api.getUserInfo();
                        input = api.getProfilePicture(user.getId());
                        marime = myList.get(0).getSpaceTotal() - myList.get(0).getSpaceUsed();
                    }
                }
                else
                {

                    StorageApi api = DefaultClientFactory.create(hostn, params[0], params[1]);
                    myList = api.getMounts();

                    if(!myList.isEmpty()) {
                        summary.add(myList.get(0).getName());
                        summary.add(String.valueOf(myList.get(0).getSpaceUsed()));
                        summary.add(String.valueOf(myList.get(0).getSpaceTotal()));
                        marime = myList.get(0).getSpaceTotal() - myList.get(0).getSpaceUsed();
                        // Credentials are written only after the server returns at least one
                        // mount, so a refused login leaves the saved pair untouched.
                        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("Username", params[0]);
                        editor.putString("Password", params[1]);
                        // Stored under the key 'autlog'; any reader must use that exact spelling.
                        editor.putBoolean("autlog", autolog);
                        editor.commit();
                        user = api.getUserInfo();
                        input = api.getProfilePicture(user.getId());
                    }
                }


            }
            catch(StorageApiException e)
            {
                e.printStackTrace();
                // Refused credentials answer HTTP 401; any other failure keeps the stored ones.
                if(!e.getMessage().contains("HTTP 401")) resp = e.getMessage();
            }

            return resp;
        }




        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // A non-cancelable spinner covers the screen until onPostExecute dismisses it.
            progDailog = new ProgressDialog(User.this, R.style.MyTheme);
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(false);
            progDailog.show();




        }

        @Override
        protected void onPostExecute(String result)
        {
            // Failure means no mount or no user info. A null result here comes from a 401 or an
            // account with no mounts, and in that case the saved credentials are wiped.
            if(myList.isEmpty() || user == null)
            {

                if(result == null) {
                    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("Username", "");
                    editor.putString("Password", "");
                    editor.commit();
                }


                Intent intent  = new Intent(getApplicationContext(), MainActivity.class);
                intent .putExtra("EXIT", false);
                // MainActivity shows the server's message when there is one, otherwise the
                // incorrect-credentials text.
                intent.putExtra("FAIL", result == null ? "Username or password incorrect" : result);
                intent.putExtra("Log_Out", true);
                startActivity(intent );
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
            else
            {
                // Success path: fill the list, then show the picture, the full name and the
                // settings button.
                meniu(summary);
                ImageView img=(ImageView)findViewById(R.id.img);
                img.setVisibility(View.VISIBLE);
                img.setImageBitmap(BitmapFactory.decodeStream(input));
                TextView usert=(TextView)findViewById(R.id.user);
                usert.setVisibility(View.VISIBLE);
                usert.setText(user.getFirstName()+" "+user.getLastName());
                ImageButton settings =(ImageButton)findViewById(R.id.settings);
                settings.setVisibility(View.VISIBLE);
                settings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(User.this, Settings.class);
                        // Source tells Settings which screen opened it.
                        intent.putExtra("Source","User");
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }


                });

            }
            // Dismissed on both paths, so the spinner never outlives the task.
            progDailog.dismiss();
        }

        @Override
        protected void onProgressUpdate(String... text)
        {

        }
    }

    /**
     * Builds a single list row for the mount from details: index 0 is the name, 1 the used bytes,
     * 2 the total bytes.
     */
    public void meniu(final ArrayList<String> details)
    {
        final TextView title=(TextView)findViewById(R.id.title);
        title.setText(details.get(0));
        title.setGravity(Gravity.CENTER_VERTICAL);


        ImageButton back=(ImageButton)findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ArrayList<Item> file = new ArrayList<Item>();
        // Used and total are parsed with Integer.parseInt, so both strings must fit in an int. The
        // row also gets type 'dir' and path '/'.
        file.add(new Item( details.get(0) ,Integer.parseInt( details.get(1)), "dir", "/",
                details.get(0), details.get(0),Long.valueOf( Integer.parseInt( details.get(2) ) )));



        adapter = new ListItemAdapter(this,R.layout.list_item_adapter,file);
        list.setAdapter(adapter);
        list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Saves the free space under Marime, then opens Meniu at the mount's root path
                // with the mount name as Cloud.
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong("Marime", marime);
                editor.commit();

                Intent intent = new Intent(User.this, Meniu.class);
                intent.putExtra("Cloud", title.getText().toString());
                intent.putExtra("Path","/");

                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            }
        });
    }

    @Override
    public void onBackPressed() {
       // finishAffinity closes this activity and every one below it in the task, instead of
       // returning to the previous screen.
       finishAffinity();

    }

}
