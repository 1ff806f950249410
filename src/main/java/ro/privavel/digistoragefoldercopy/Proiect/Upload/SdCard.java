/*
 * Lets the user browse external storage and pick one file or several to hand to the Upload
 * service. onCreate shows the storage root through make, which lists a directory with directories
 * first and names in case-insensitive order, and wires tap, multi-select and back handling to that
 * listing. A tapped directory or the back button calls make again, so the list, adapter and
 * listeners are rebuilt on each move, while parentPath and firstPath carry the position between
 * calls. Before starting Upload, both tap and multi-select check the size limit stored under
 * "Marime", the connected networks, the "UW" and "3g" preferences and whether Upload already runs.
 */
package ro.privavel.digistoragefoldercopy.Proiect.Upload;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import ro.privavel.digistoragefoldercopy.Proiect.Meniu;
import ro.privavel.digistoragefoldercopy.R;

public class SdCard extends Activity{

	/**
	 * Rebuilt by each make call; the multi-select listener reads its selected positions when
	 * uploading.
	 */
	SdCardItemAdapter adapter;
	private ListView list;
	private String path;
	/**
	 * Taken from the "Path" extra, sent to Upload as "Path" with each request and handed back to
	 * Meniu on leaving; stays "/" when the intent has no extras, and becomes null when extras
	 * exist without that key.
	 */
	private String pathm ="/";
	private String parentPath ="/";
	/**
	 * Only carried from the launching intent back to Meniu.
	 */
	private String cloud = "";
	private String firstPath = "";
	/**
	 * Paths for the next Upload request, shared by the tap and multi-select handlers; each handler
	 * clears and refills it before use, and the confirm dialog's Upload button reads it at click
	 * time.
	 */
	ArrayList<String> file = new ArrayList<String>();
	/**
	 * Preferences file holding the "Marime" size limit and the "UW" and "3g" flags read below.
	 */
	private static final String PREFS_NAME = "UserData";


	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sdcard);
		list = (ListView)findViewById(R.id.listView);


		ViewGroup vg = (ViewGroup)getLayoutInflater().inflate(R.layout.action_bar, null);
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(vg);


		
		int color = getResources().getColor(R.color.action_bar);
		actionBar.setBackgroundDrawable(new ColorDrawable(color));


		// Root of external storage; path keeps it for the whole activity and onBackPressed
		// compares against it to know when to leave.
		final File hdd = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
		TextView titlu = (TextView)findViewById(R.id.title);
		path = hdd.getPath();
		firstPath = path;
		titlu.setText("Upload");

		// The listing is built before the extras are read; pathm and cloud are only read later by
		// the click and back handlers.
		make(hdd);

		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pathm = extras.getString("Path");
			cloud = extras.getString("Cloud");

		}
	}


	/**
	 * Shows the contents of hdd and replaces the adapter, item click, multi-select and back-button
	 * handlers with new ones that close over this listing's files array, so a position always
	 * indexes the listing on screen.
	 */
	public void make(final File hdd){
  
		ImageButton backButton = (ImageButton) findViewById(R.id.back);
		backButton.setVisibility(View.VISIBLE);

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Routes the on-screen back button through the same logic as the system back key.
				SdCard.this.onBackPressed();
			}
		});
 

		// A directory that cannot be read lists as empty.
		final File[] listed = hdd.listFiles();
		final File[] files= listed != null ? listed : new File[0];
		// First pass: case-insensitive name order.
		Arrays.sort( files, new Comparator<File>(){
			public int compare(File f1, File f2)
			{
				return f1.getName().compareToIgnoreCase(f2.getName());
			} });

		// directories before files, keeping the name order within each group
		Arrays.sort( files, new Comparator<File>(){
			public int compare(File f1, File f2)
			{
				// Since "dir" sorts before "file", this pass puts directories first; Arrays.sort
				// on objects is stable, so the name order from the first pass survives inside each
				// group.
				String t1 = "" , t2 = "";	
				if(f1.isDirectory())
					t1 = "dir";
				else
					t1= "file";

				if(f2.isDirectory())
					t2 = "dir";
				else
					t2= "file";
				return t1.compareToIgnoreCase(t2);
			} });

		
		// parentPath is the directory now shown. For an empty directory it falls back to
		// firstPath, which is an entry of the previous listing, so back still returns there. For
		// example, open /sdcard/A (first entry /sdcard/A/x), then the empty /sdcard/A/B;
		// parentPath is /sdcard/A/x and back calls make(/sdcard/A). An empty root falls back to
		// the root itself, so back leaves for Meniu.
		if(files.length>0){
			parentPath = files[0].getParent();
			firstPath = files[0].getPath();
		}
		else
			parentPath = firstPath;
		
		// A new adapter also starts with an empty selection set.
		adapter = new SdCardItemAdapter(this, R.layout.list_item_adapter,files);
		list.setAdapter(adapter);
		// Long-press starts the multi-select action mode handled by the listener below.
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		list.setOnItemClickListener(new OnItemClickListener(){


			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				// An entry that is neither a directory nor a regular file when tapped, for example
				// one removed since listing, falls to the last else and shows the size toast.
				if(files[position].isDirectory()){
					TextView titlu = (TextView)findViewById(R.id.title);
					titlu.setText(files[position].getName());
					titlu.setGravity(Gravity.CENTER_VERTICAL);
					make(files[position]);
					
				}
				else if(files[position].isFile()){
					// Integer division by 1,000,000 gives whole megabytes, rounded down, compared
					// with "Marime" (default 0, so nothing passes until it is set). For example
					// 2,500,000 bytes gives 2, which passes only when "Marime" is 3 or more.
					if( ((files[position].length()/1000000 ) < settings.getLong("Marime", 0))){ 



						ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						// A device without a mobile data radio has no mobile network info.
						boolean is3g = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
						boolean isWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
						// Nothing is started when neither network is up.
						if (( !is3g  &&  !isWifi ) ){
							Toast.makeText(getApplicationContext(), "Network connection is  OFF ", Toast.LENGTH_LONG).show();
						}
						else if( (  is3g  && !isWifi  && !isMyServiceRunning(Upload.class))){
							// Mobile data only: while "UW" is set, nothing is uploaded. With
							// Wi-Fi also connected, Wi-Fi wins and the branch below uploads.
							if(!settings.getBoolean("UW", false)){
								// Without the saved "3g" flag the user confirms each mobile upload
								// in a dialog; ticking remember stores the flag so later uploads
								// skip the dialog.
								if(!settings.getBoolean("3g", false)){

									LayoutInflater li = LayoutInflater.from(SdCard.this);
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SdCard.this);
									View promptsView = li.inflate(R.layout.wifi_3g, null);
									final CheckBox rememberBox= (CheckBox)promptsView.findViewById(R.id.remember);
									alertDialogBuilder.setView(promptsView);
									// set dialog message
									alertDialogBuilder
									.setCancelable(false)
									.setPositiveButton("Upload",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											if(rememberBox.isChecked()){
												SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
												SharedPreferences.Editor editor = settings.edit();
												editor.putBoolean("3g", true);
												editor.commit(); 
											}
											// Refilled here, at click time, so the request carries
											// only this tapped file.
											file.clear();
											Intent data = new Intent(SdCard.this, Upload.class);
											data.putExtra("Path", pathm);
											file.add(files[position].getPath());
											data.putExtra("Upload" , file);
											// Upload receives the destination path and a
											// one-element list of local paths.
											startService(data);
										}
									}).setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											dialog.cancel();
										}
									}).setTitle("Upload on 3G");
									// create alert dialog
									AlertDialog alertDialog = alertDialogBuilder.create();
									alertDialog.show(); 	
								}
								else{
									file.clear();
									Intent data = new Intent(SdCard.this, Upload.class);
									data.putExtra("Path", pathm);
									file.add(files[position].getPath());
									data.putExtra("Upload" , file);
									startService(data);
								}
							}
							else{
								Toast.makeText(getApplicationContext(), "Only wifi accepted ", Toast.LENGTH_LONG).show();
							}
						}
						else if ( isWifi &&  !isMyServiceRunning(Upload.class)){
							file.clear();
							Intent data = new Intent(SdCard.this, Upload.class);
							data.putExtra("Path", pathm);
							file.add(files[position].getPath());
							data.putExtra("Upload" , file);
							startService(data);
						}
						else
							Toast.makeText(getApplicationContext(), "Upload already running ", Toast.LENGTH_LONG).show();

					}
					else
						Toast.makeText(getApplicationContext(), "Size too big ", Toast.LENGTH_LONG).show();

				}
				else
					Toast.makeText(getApplicationContext(), "Size too big ", Toast.LENGTH_LONG).show();

			}
		});

		list.setMultiChoiceModeListener(new MultiChoiceModeListener() {


			public void onItemCheckedStateChanged(final ActionMode mode, final int position, final long id, final boolean checked) {
				// The adapter's set follows checked, also for a row that "Select all" checks again.
				final int checkedCount = list.getCheckedItemCount();
				mode.setTitle(checkedCount + " Selected");
				adapter.selectView(position, checked);
			}


			// Inflates the upload_menu entries handled in onActionItemClicked.
			public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.upload_menu, menu);
				return true;
			}


			public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {	
				// Returning false tells the framework the menu was not changed.
				return false;
			}


			public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
				switch (item.getItemId()) {
				case R.id.upload_file:

					// Only checked positions are kept in this set, each mapped to true; walking it
					// from the end adds the paths in descending position order.
					SparseBooleanArray selected = adapter
							.getSelectedIds();
					long size =0;
					file.clear();
					for (int i = (selected.size() - 1); i >= 0; i--) {
						if (selected.valueAt(i)) {
							file.add(files[selected.keyAt(i)].getPath());
							// Sizes add up in bytes and the limit check uses the total: two files
							// of 600,000 bytes sum to 1,200,000, which is 1 after division and
							// passes when "Marime" is 2 or more.
							size=size+ files[selected.keyAt(i)].length();
						}
					}

					SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
					if( ((size/1000000)< settings.getLong("Marime", 0))){



						ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						boolean is3g = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
						boolean isWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
						// Same network and preference rules as a single tap, but file already
						// holds the whole selection, so the handlers below send it without
						// refilling.
						if (( !is3g  &&  !isWifi ) ){
							Toast.makeText(getApplicationContext(), "Network connection is  OFF ", Toast.LENGTH_LONG).show();
						}
						else if( (  is3g  && !isWifi  && !isMyServiceRunning(Upload.class))){
							if(!settings.getBoolean("UW", false)){
								if(!settings.getBoolean("3g", false)){

									LayoutInflater li = LayoutInflater.from(SdCard.this);
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SdCard.this);
									View promptsView = li.inflate(R.layout.wifi_3g, null);
									final CheckBox rememberBox= (CheckBox)promptsView.findViewById(R.id.remember);
									alertDialogBuilder.setView(promptsView);
									// set dialog message
									alertDialogBuilder
									.setCancelable(false)
									.setPositiveButton("Upload",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											if(rememberBox.isChecked()){
												SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
												SharedPreferences.Editor editor = settings.edit();
												editor.putBoolean("3g", true);
												editor.commit(); 
											}
											Intent data = new Intent(SdCard.this, Upload.class);
											data.putExtra("Path", pathm);
											data.putExtra("Upload" , file);
											startService(data);
										}
									}).setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											dialog.cancel();
										}
									}).setTitle("Upload on 3G");
									// create alert dialog
									AlertDialog alertDialog = alertDialogBuilder.create();
									alertDialog.show(); 	
								}
								else{
									Intent data = new Intent(SdCard.this, Upload.class);
									data.putExtra("Path", pathm);
									data.putExtra("Upload" , file);
									startService(data);
								}
							}
							else{
								Toast.makeText(getApplicationContext(), "Only wifi accepted ", Toast.LENGTH_LONG).show();
							}
						}
						else if ( isWifi &&  !isMyServiceRunning(Upload.class)){
							Intent data = new Intent(SdCard.this, Upload.class);
							data.putExtra("Path", pathm);
							data.putExtra("Upload" , file);
							startService(data);
						}
						else
							Toast.makeText(getApplicationContext(), "Upload already running ", Toast.LENGTH_LONG).show();

					}
					else
						Toast.makeText(getApplicationContext(), "Size too big ", Toast.LENGTH_LONG).show();




					// The mode closes whatever the outcome; onDestroyActionMode then clears the
					// adapter's selection.
					mode.finish();
					return true;
				case R.id.select_all:
					// Each setItemChecked call raises onItemCheckedStateChanged, which keeps the
					// adapter's set and the title count in step; the mode stays open.
					for(int i=0;i<list.getCount();i++)
						list.setItemChecked(i, true);
					return true;
				default:
					return false;
				}

			}


			public void onDestroyActionMode(final ActionMode mode) {
				// Replaces the selection set, so a later mode starts empty.
				adapter.removeSelection();
			}

		});

	}

	
	/**
	 * At the root, returns to Meniu with the Path and Cloud values received; elsewhere shows the
	 * parent of the listed directory, taken from parentPath, and sets the title to that parent's
	 * name.
	 */
	public void onBackPressed() {
       if(path.equals(parentPath)){
		    Intent data = new Intent(SdCard.this, Meniu.class);
			// CLEAR_TOP reuses an existing Meniu in the task and closes the activities above it;
			// finish then removes this one as well.
			data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			data.putExtra("Path", pathm);
			data.putExtra("Cloud", cloud);
			startActivity(data);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			finish();
       }
       else{
           File dir = new File(parentPath);
           File parent = new File(dir.getParent());
           make(parent);
			TextView titlu = (TextView)findViewById(R.id.title);
			titlu.setText(parent.getName());
			titlu.setGravity(Gravity.CENTER_VERTICAL);
       }
				

	}

	private boolean isMyServiceRunning(final Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);		
		// Matches by class name across the running services; Integer.MAX_VALUE places no cap on
		// how many are returned.
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
