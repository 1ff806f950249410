/*
 * Shows one folder of the first mount as a list and runs the listing and every change to it
 * (create, rename, delete, copy, move, sort) through AsyncTaskRunner. A caller starts a runner
 * with a path or sort key plus an operation code. doInBackground logs in once, calls StorageApi
 * and edits file2, and onPostExecute copies file2 into file, which backs adapter, then rebinds the
 * list, the action bar buttons and the selection menu. Fields such as currentPath, file2, copy,
 * selectedPositions and mesaj are shared between UI callbacks and runners, so each runner works on
 * what the last callback left there. Downloads skip the runner and go straight to the DownloadFile
 * service.
 */
package ro.privavel.digistoragefoldercopy.Proiect;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ro.privavel.digistoragefoldercopy.Koofr.DefaultClientFactory;
import ro.privavel.digistoragefoldercopy.Koofr.StorageApi;
import ro.privavel.digistoragefoldercopy.Koofr.StorageApiException;
import ro.privavel.digistoragefoldercopy.Koofr.resources.File;
import ro.privavel.digistoragefoldercopy.Koofr.resources.Mount;
import ro.privavel.digistoragefoldercopy.Proiect.Download.DownloadFile;
import ro.privavel.digistoragefoldercopy.Proiect.Upload.SdCard;
import ro.privavel.digistoragefoldercopy.R;

/**
 * Navigation goes down by tapping a folder row and up with back, and each step relists with
 * operation 1. The activity can be left in three ways: back at "/" goes to User, a failed login or
 * network check goes to MainActivity, and Settings and SdCard are opened on top of it.
 */
public class Meniu extends Activity{

	/**
	 * Private preferences file used throughout: Username and Password for the first login, Sort
	 * for the chosen key 1 to 3, DW and 3g for the mobile data download rules.
	 */
	private static final String PREFS_NAME = "UserData";
	public static Handler mUiHandler=null;
	private ListView list;
	private EditText stext;
	private ImageButton closeSearch; 
	private CheckBox name,size,time;
	private LinearLayout name1,time1,size1;
	ImageButton over;
	ListItemAdapter adapter;
	StorageApi api;
	Button copy_move;

	/**
	 * Folder shown now. The paths built here end in "/", for example "/" or "/a/b/", and back
	 * navigation and the title both cut at that trailing slash.
	 */
	String currentPath = "/";
	/**
	 * Start folder taken from the Path extra in onCreate.
	 */
	private String pathm ="/";
	long length=0;
	/**
	 * Set to 1 by search() while the search bar is up. onPostExecute then leaves the title and
	 * upload button alone and reapplies the filter.
	 */
	int searchi=0;
	/**
	 * Stays 0 until a runner has logged in and fetched the mounts, so the login happens once per
	 * activity.
	 */
	int mountsLoaded = 0;
	/**
	 * Display name of the folder shown, sent as the Cloud extra when SdCard is opened.
	 */
	String cloud = "";
	/**
	 * The selected list positions. Download, rename, delete, copy and move all read them, and
	 * each clears them afterwards.
	 */
	ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
	/**
	 * Mounts returned at login. Every operation uses only index 0.
	 */
	List<Mount> myList = new ArrayList<Mount>();
	/**
	 * Rows bound to adapter. Only onPostExecute replaces them, so selected positions index into
	 * this list.
	 */
	ArrayList<Item> file = new ArrayList<Item>();
	/**
	 * Working list edited by doInBackground and copied into file when the runner finishes.
	 */
	ArrayList<Item> file2 = new ArrayList<Item>();
	/**
	 * Items picked for Copy or Move, held until the Paste or Move button runs operation 5 or 6.
	 */
	ArrayList<Item> copy = new ArrayList<Item>();
	/**
	 * downloadPaths, downloadTypes and downloadLengths are parallel: index j in each describes the
	 * same entry.
	 */
	ArrayList<String> downloadPaths = new ArrayList<String>();
	ArrayList<String> downloadTypes = new ArrayList<String>();
	/**
	 * Outcome code set in the background and read in onPostExecute: 1 leaves the activity; 5, 6,
	 * 55 and 66 show a toast and reset it to 0.
	 */
	int mesaj=0;
	ArrayList<Long> downloadLengths = new ArrayList<Long>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.meniu);
		
		list = (ListView)findViewById(R.id.listView);

		// Extras carry Cloud and Path. Without extras no listing starts and the list stays empty.
		Bundle extras = getIntent().getExtras();
		copy_move = (Button)findViewById(R.id.paste_move);
		
		// The custom action bar holds the back, title, over and upload views that the rest of the
		// code looks up by id.
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar,null);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout);
		int actionBarColor = getResources().getColor(R.color.action_bar);
		actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));
		
		over = (ImageButton)findViewById(R.id.over);
		// The over button opens a popup menu whose actions all work on currentPath or on file.
		over.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(Meniu.this, over);
				popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.new_folder:
							create_folder(currentPath);
							popup.dismiss();
							return true;
						case R.id.help:
							LayoutInflater li = LayoutInflater.from(Meniu.this);
							View promptsView = li.inflate(R.layout.help, null);
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Meniu.this);
							alertDialogBuilder.setView(promptsView);
							TextView titlet=new TextView(getApplicationContext());
							titlet.setText("Help");
							titlet.setTextColor(Color.BLACK);
							titlet.setTextSize(20);
							titlet.setPadding(10, 10, 10, 10);
							titlet.setGravity(Gravity.CENTER);

							alertDialogBuilder.setCustomTitle(titlet);

							// set dialog message
							alertDialogBuilder
							.setCancelable(false)
							.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {


								}
							});


							// create alert dialog
							AlertDialog alertDialog = alertDialogBuilder.create();

							// show it
							alertDialog.show();
							popup.dismiss();
							return true;
						case R.id.settings:
							Intent intent = new Intent(Meniu.this,Settings.class);
							intent.putExtra("Source", "Meniu");
							
							// Settings receives the parent of the first row when the list has
							// rows, otherwise currentPath.
							if(file.size()>0){
								intent.putExtra("Path", file.get(0).getParent());
							} else {
								intent.putExtra("Path", currentPath);
							}
							
			        		intent.putExtra("Cloud", currentPath);
			        		startActivity(intent);
			        		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			        		popup.dismiss();
								return true;
						case R.id.sort:
							sort_files();
							popup.dismiss();
							return true;
						case R.id.search:
							search();
							popup.dismiss();
							return true;
						}
						return false;
					}
				});
				popup.show();
			}
		});

		// adapter is built on file itself, so after file is refilled, notifyDataSetChanged is all
		// the list needs to show the change.
		adapter = new ListItemAdapter(getApplicationContext(), R.layout.list_item_adapter, file);
		
		if(extras != null){
			cloud = extras.getString("Cloud");
			pathm = extras.getString("Path");
			currentPath=pathm; 
			AsyncTaskRunner runner = new AsyncTaskRunner();
			// executeOnExecutor with the thread pool lets this runner start without waiting behind
			// another one. Versions before Honeycomb lack that method and use execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			    // will run in parallel
				runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,pathm, "1");  
		    } else {
		    	runner.execute(pathm, "1");
			}
		}
		
	}
	
	/**
	 * The three check rows act as a single choice: tapping a row checks its box and clears the
	 * other two. The stored Sort value preselects a box. Ok saves the choice and runs operation 7
	 * with the key as text, for example name gives ("1", "7"). Ok with no box checked does
	 * nothing.
	 */
	public void sort_files(){

		LayoutInflater li = LayoutInflater.from(this);
		View promptsView = li.inflate(R.layout.sort, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptsView);
		time1 = (LinearLayout)promptsView.findViewById(R.id.time1);
		name1 = (LinearLayout)promptsView.findViewById(R.id.name1);
		size1 = (LinearLayout)promptsView.findViewById(R.id.size1);
		time = (CheckBox)promptsView.findViewById(R.id.time);
		name = (CheckBox)promptsView.findViewById(R.id.name);
		size = (CheckBox)promptsView.findViewById(R.id.size);
		
		// Sort 0, the default, leaves every box unchecked.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(settings.getInt("Sort", 0)==1){
			name.setChecked(true);
		} else if(settings.getInt("Sort", 0)==2){
			size.setChecked(true);
		} else if(settings.getInt("Sort", 0)==3){
			time.setChecked(true);
		}

		name1.setOnClickListener(new View.OnClickListener() {                

			@Override
			public void onClick(View v) {
				name.setChecked(true);
				size.setChecked(false);
				time.setChecked(false);
			}           
		});

		size1.setOnClickListener(new View.OnClickListener() {                

			@Override
			public void onClick(View v) {
				size.setChecked(true);
				time.setChecked(false);
				name.setChecked(false);
			}           
		});
		
		time1.setOnClickListener(new View.OnClickListener() {                

			@Override
			public void onClick(View v) {
				time.setChecked(true);
				size.setChecked(false);
				name.setChecked(false);
			}           
		});

		// set dialog message
		alertDialogBuilder
		.setCancelable(false)
		.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {

				if(name.isChecked()){
					SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("Sort", 1);
					editor.commit();
					
					AsyncTaskRunner runner = new AsyncTaskRunner();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					    // will run in parallel
						runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"1", "7");  
				    } else {
				    	runner.execute("1", "7");
					}
				} else if(size.isChecked()){
					SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("Sort", 2);
					editor.commit();
					
					AsyncTaskRunner runner = new AsyncTaskRunner();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					    // will run in parallel
						runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"2", "7");  
				    } else {
				    	runner.execute("2", "7");
					}
				} else if(time.isChecked()){
					SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("Sort", 3);
					editor.commit();
					
					AsyncTaskRunner runner = new AsyncTaskRunner();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					    // will run in parallel
						runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"3", "7");  
				    } else {
				    	runner.execute("3", "7");
					}
				}
			}
		}).setTitle("Sort By");

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Asks for a name for a new folder inside path. The name is trimmed, and a blank name only
	 * shows a toast. Otherwise operation 2 runs with (name, "2", path).
	 */
	public void create_folder(final String path){

		LayoutInflater li = LayoutInflater.from(this);
		View promptsView = li.inflate(R.layout.popup, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptsView);
		final EditText numef = (EditText) promptsView.findViewById(R.id.numef);

		// set dialog message
		alertDialogBuilder
		.setCancelable(false)
		.setPositiveButton("Create",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {

				String t=numef.getText().toString();
				t = t.trim();
				if(t.length() == 0){ 
					Toast.makeText(getApplication().getBaseContext(), "Write folder name",Toast.LENGTH_SHORT).show();
				} else {
					AsyncTaskRunner runner = new AsyncTaskRunner();
					runner.execute(t, "2", path);
				}
			}
		})
		.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		}).setTitle("Create Folder");

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Here path is not a folder path. It is the row position in file, written as text, which
	 * operation 4 parses back.
	 */
	public void rename_folder(final String path,final String name, final String type){

		LayoutInflater li = LayoutInflater.from(this);
		View promptsView = li.inflate(R.layout.popup, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptsView);
		final EditText numef = (EditText) promptsView.findViewById(R.id.numef);
		// For a file named "report.pdf", the field shows "report" so the extension cannot be
		// edited by accident.
		if(type.contains("file") && name.contains(".")){
			numef.setText(name.substring(0,name.lastIndexOf(".")));
		} else {
			numef.setText(name);
		}
		// set dialog message
		alertDialogBuilder
		.setCancelable(false)
		.setPositiveButton("Rename",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {

				String t=numef.getText().toString();
				
				// The extension is added back, so typing "notes" gives "notes.pdf". A result equal
				// to the old name starts no task.
				if(type.equals("file") && name.contains(".")){
					t = t + name.substring(name.lastIndexOf("."));
				}
				
				t = t.trim();
						if(t.length() == 0){ 
							Toast.makeText(getApplication().getBaseContext(), "Write file name",Toast.LENGTH_SHORT).show();
						} else {
							if(!t.equals(name)){
								AsyncTaskRunner runner = new AsyncTaskRunner();
								runner.execute(t, "4", path);
							}
						}
			}
		})
		.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		}).setTitle("Rename File");

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * At "/" this leaves for User. Deeper, it drops the last segment and relists: "/a/b/" becomes
	 * "/a/b", then "/a/", which is listed.
	 */
	@Override
	public void onBackPressed() {

		if(currentPath.equals("/")){
			Intent intent = new Intent(Meniu.this,User.class);
			startActivity(intent);
			finish();
		} else if(!currentPath.equals("/")){
				if(currentPath.length()>0){
					currentPath = currentPath.substring(0,currentPath.lastIndexOf("/"));
				}
				currentPath = currentPath.substring(0,currentPath.lastIndexOf("/")+1);
				AsyncTaskRunner runner = new AsyncTaskRunner();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				    // will run in parallel
					runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currentPath, "1");  
			    } else {
			    	runner.execute(currentPath, "1");
				}

			}
		}
		

	/**
	 * Runs one operation per instance. params[0] is a path, name or sort key, depending on the
	 * operation. params[1] is the operation code 1 to 7. Rename and create also pass params[2]. An
	 * AsyncTask instance can run only once, so every caller creates a new runner.
	 */
	private class AsyncTaskRunner extends AsyncTask<String, String, String> {

		private String resp = "";
		private ProgressDialog progDailog;
		/**
		 * Host passed to the client factory on the first login.
		 */
		String hostn="cloud.example";

		@Override
		protected String doInBackground(String... params) {

			String p=params[0];
			// parseInt throws on anything other than a number. Every caller here passes one of "1"
			// to "7".
			int operation=Integer.parseInt(params[1]);

			// Logs in with the stored credentials and loads the mounts only once. If it throws,
			// mountsLoaded stays 0 and the task ends as with no network. Every operation below
			// works on the first mount.
			if(mountsLoaded == 0)
			{
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				try {
					api = DefaultClientFactory.create(hostn, settings.getString("Username", ""), settings.getString("Password", ""));
					myList = api.getMounts();
					mountsLoaded = 1;
				} catch (StorageApiException e) {
					e.printStackTrace();
					mesaj=1;
					return resp;
				}

			}

			switch (operation) {
			case 1: //listFolder
				// Without a connected wifi or mobile network, mesaj is set to 1 and onPostExecute
				// leaves the activity.
				if (haveNetworkConnection())
				{
					try {
						String b;
						// Clearing file2 first makes the result replace the old listing instead of
						// adding to it.
						file2.clear();
						for(final File f : api.listFiles(myList.get(0).getId(), p)){
							// Parent name example: p "/a/b/" is cut to "/a/b", then to the part
							// after the last slash, "b". For p "/" the mount name is used.
							b=p;
							if(b.length()>1){
								b = b.substring(0,b.lastIndexOf("/"));  //segment anterior = parent
								b = b.substring(b.lastIndexOf("/")+1, b.length());
								if(b=="/"){
									b=myList.get(0).getName();
								}
							} else {
								b=myList.get(0).getName();
							}
							// Each row path is p + name + "/", so a folder row can be passed back
							// as p to open it, and the runners cut the trailing slash off before
							// calling the API.
							file2.add(new Item(f.getName(),f.getSize(),f.getType(),p+f.getName()+"/",p,b, f.getModified()));
						}

						//sort
						if(file2.size()!=0){
							SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
							if(settings.getInt("Sort", 0)==1){
								Collections.sort(file2, new Comparator<Item>() {
									public int compare(Item p1, Item p2) {
										return p1.getName().compareToIgnoreCase(p2.getName());
									}});
								Collections.sort(file2, new Comparator<Item>() {
									public int compare(Item p1, Item p2) {
										return p1.getType().compareToIgnoreCase(p2.getType());
									}});
							} else if(settings.getInt("Sort", 0)==2){
								Collections.sort(file2, new Comparator<Item>() {
									public int compare(Item p1, Item p2) {
										return Long.compare(p1.getData(), p2.getData());
									}});
								Collections.sort(file2, new Comparator<Item>() {
									public int compare(Item p1, Item p2) {
										return p1.getType().compareToIgnoreCase(p2.getType());
									}});
							} else if(settings.getInt("Sort", 0)==3){
								Collections.sort(file2, new Comparator<Item>() {
									public int compare(Item p1, Item p2) {
										return p1.getModified().compareTo(p2.getModified());
									}});
								Collections.sort(file2, new Comparator<Item>() {
									public int compare(Item p1, Item p2) {
										return p1.getType().compareToIgnoreCase(p2.getType());
									}});
							}
						}

					} catch (StorageApiException e) {
						e.printStackTrace();
						mesaj=1;
					}
				} else {
					mesaj=1;
				}
				break;

			// Creates folder p under currentPath and appends its row to file2 without relisting.
			// If createFolder throws, no row is added and the list stays as it was.
			case 2: //create folder

				String c=params[2];
				if(c.length()>1){
					c.substring(0,c.length()-1);

				}
				try {
					api.createFolder(myList.get(0).getId(), currentPath, p);
					file2.add(new Item(p, 0L, "dir", c+p+"/", c,currentPath,0L));
				} catch (StorageApiException e) {
					e.printStackTrace();
				}
				break;

			case 3://delete file
				int i;
				int del;
				// Positions are sorted and removed from the highest down, so earlier indexes stay
				// valid. For example, [4, 1] deletes 4 and then 1.
				Collections.sort(selectedPositions);
				for(i=selectedPositions.size()-1; i >= 0;i--){
					try {
						// Cuts the trailing slash from the row path: "/a/x/" becomes "/a/x".
						String path3 = file.get(selectedPositions.get(i)).getPath().substring(0,file.get(selectedPositions.get(i)).getPath().length()-1);
						del= selectedPositions.get(i);
						api.removePath(myList.get(0).getId(), path3);
						// del is a primitive int, so this is remove(int index), not
						// remove(Object). The index is removed from file2, which holds the same
						// entries as file after the last onPostExecute; file changes there only.
						file2.remove(del);
						Log.v("DeleteF ", myList.get(0).getId()+"  "+path3+" "+file.size());
					} catch (StorageApiException e) {
						e.printStackTrace();
					}
				}
				// Cleared even when some removals failed, so the next selection starts empty.
				selectedPositions.clear();
				break;

			case 4: //rename

				// pos is the position that rename_folder passed as text. The renamed row keeps its
				// size, type, parent and time, and gets the new name and path parent + p + "/".
				int pos=Integer.parseInt(params[2]);
				String cc = file.get(pos).getPath();
				Item item = file.get(pos);
				String path4 = cc.substring(0,cc.length()-1);
				try {
					api.renamePath(myList.get(0).getId(), path4, p);
					file2.set(pos, new Item(p, item.getData(), item.getType(), item.getParent()+p+"/", item.getParent(), item.getParentName(), item.getModified()));
				} catch (StorageApiException e) {
					e.printStackTrace();
				}
				break;
			// Copies each queued item into currentPath. A target inside the item itself, such as
			// pasting "/a/" into "/a/b/", sets mesaj to 55 and stops the loop. Items earlier in
			// the queue are already copied at that point, and later ones are skipped.
			case 5://copy

				int ii;
				for(ii=0;ii<copy.size();ii++){
					if(currentPath.startsWith(copy.get(ii).getPath())){
						mesaj=55;
						break;
					} else {
						try {
							String pa = currentPath;
							if(pa.length()>1){
								pa = pa.substring(0,pa.lastIndexOf("/"));  //segment anterior = parent
								pa = pa.substring(pa.lastIndexOf("/")+1, pa.length());
								if(pa=="/"){
									pa=myList.get(0).getName();
								}
							} else {
								pa=myList.get(0).getName();
							}
							// Destination name example: item path "/a/x/" gives "x", and with
							// currentPath "/b/" the copy goes to "/b/x".
							String as = copy.get(ii).getPath().substring(0,copy.get(ii).getPath().length()-1);
							as = as.substring(as.lastIndexOf("/")+1, as.length());
							api.copyPath(myList.get(0).getId(), copy.get(ii).getPath().substring(0,copy.get(ii).getPath().length()-1), myList.get(0).getId(),currentPath+as);
							// The new row is appended to the listing of currentPath without asking
							// the server again.
							file2.add(new Item(copy.get(ii).getName(), copy.get(ii).getData(), copy.get(ii).getType(), currentPath+copy.get(ii).getName()+"/", currentPath, pa, copy.get(ii).getModified()));
							mesaj=5;
						} catch (StorageApiException e) {
							e.printStackTrace();
						}
					}
				}
				// The queue and the selection are emptied whatever the outcome, so Paste cannot
				// run twice on the same items.
				copy.clear();
				selectedPositions.clear();
				break;

			// Same as copy, but it calls movePath and uses mesaj 66 for the guard and 6 for
			// success.
			case 6://move
				int j;
				for(j=0;j<copy.size();j++){
					if(currentPath.startsWith(copy.get(j).getPath())){
						mesaj=66;
						break;
					} else {
						try {
							String as = copy.get(j).getPath().substring(0,copy.get(j).getPath().length()-1);
							as = as.substring(as.lastIndexOf("/")+1, as.length());
							api.movePath(myList.get(0).getId(), copy.get(j).getPath().substring(0,copy.get(j).getPath().length()-1), myList.get(0).getId(), currentPath+as);

							String pa = currentPath;
							if(pa.length()>1){
								pa = pa.substring(0,pa.lastIndexOf("/"));  //segment anterior = parent
								pa = pa.substring(pa.lastIndexOf("/")+1, pa.length());
								if(pa=="/"){
									pa=myList.get(0).getName();
								}
							} else {
								pa=myList.get(0).getName();
							}
							file2.add(new Item(copy.get(j).getName(), copy.get(j).getData(), copy.get(j).getType(), currentPath+copy.get(j).getName()+"/", currentPath, pa, copy.get(j).getModified()));
							mesaj=6;
						} catch (StorageApiException e) {
							e.printStackTrace();
						}
					}
				}

				copy.clear();
				selectedPositions.clear();
				break;
			// Re-sorts the rows already in file2 by key p (1 name, 2 size, 3 modified time), using
			// the same two-pass stable sort as a listing. Nothing is fetched from the server.
			case 7:
				if(Integer.parseInt(p)==1){
					Collections.sort(file2, new Comparator<Item>() {
						public int compare(Item p1, Item p2) {
							return p1.getName().compareToIgnoreCase(p2.getName());
						}});
					Collections.sort(file2, new Comparator<Item>() {
						public int compare(Item p1, Item p2) {
							return p1.getType().compareToIgnoreCase(p2.getType());
						}});
				} else if(Integer.parseInt(p)==2){
					Collections.sort(file2, new Comparator<Item>() {
						public int compare(Item p1, Item p2) {
							return Long.compare(p1.getData(), p2.getData());
						}});
					Collections.sort(file2, new Comparator<Item>() {
						public int compare(Item p1, Item p2) {
							return p1.getType().compareToIgnoreCase(p2.getType());
						}});
				} else if(Integer.parseInt(p)==3){
					Collections.sort(file2, new Comparator<Item>() {
						public int compare(Item p1, Item p2) {
							return p1.getModified().compareTo(p2.getModified());
						}});
					Collections.sort(file2, new Comparator<Item>() {
						public int compare(Item p1, Item p2) {
							return p1.getType().compareToIgnoreCase(p2.getType());
						}});
				}
				break;
			}
			return resp;
		}

		/**
		 * A non-cancelable progress dialog covers the screen until onPostExecute dismisses it.
		 */
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			progDailog = new ProgressDialog(Meniu.this, R.style.MyTheme);
			progDailog.setIndeterminate(false);
			progDailog.setCancelable(false);
			progDailog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after every operation, so it rebuilds the list state and
			// handlers each time, whatever the operation was.
			over.setVisibility(View.VISIBLE);
			ImageButton back=(ImageButton)findViewById(R.id.back);
			back.setVisibility(View.VISIBLE);
			back.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			// file gets the rows of file2, and only here do selection positions start referring to
			// the new listing.
			file.clear();
			file.addAll(file2);
			if(file.size()>0){
				if(file.get(0).getParent()!=""){
					// After a listing, the first row's parent and parent name become currentPath
					// and cloud.
					currentPath = file.get(0).getParent();
					cloud = file.get(0).getParentName();
					if(searchi==0){
						// The upload button opens SdCard for the folder shown, passing its path
						// and cloud name.
						ImageButton up = (ImageButton)findViewById(R.id.upload);
						up.setVisibility(View.VISIBLE);
						up.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								Intent intent= new Intent(Meniu.this,SdCard.class);
								intent.putExtra("Path", file.get(0).getParent());
								intent.putExtra("Cloud",cloud);
								startActivity(intent);
								overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

							}
						});

						TextView title = (TextView)findViewById(R.id.title);
				        title.setText(file.get(0).getParentName());
				        title.setGravity(Gravity.CENTER_VERTICAL);
					}
				}
			} else {
				// With an empty listing, the title comes from currentPath: "/a/b/" gives "b",
				// "/a/" gives "a", and "/" stays "/".
				if(searchi==0){
					TextView title = (TextView)findViewById(R.id.title);
					cloud=title.getText().toString();

					ImageButton up = (ImageButton)findViewById(R.id.upload);
					up.setVisibility(View.VISIBLE);
					up.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							Intent intent= new Intent(Meniu.this,SdCard.class);
							intent.putExtra("Path", currentPath);
							intent.putExtra("Cloud",cloud);
							startActivity(intent);
							overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

						}
					});

					if(currentPath.length()>1){
						String titl=currentPath.substring(0,currentPath.length()-1);
						if(titl.substring(1,titl.length()).contains("/")){
							title.setText(titl.substring(titl.lastIndexOf("/")+1, titl.length()));
						} else {
							title.setText(titl.substring(1,titl.length()));
						}
					}   else {
						title.setText(currentPath);
					}
					title.setGravity(Gravity.CENTER_VERTICAL);
				}
			}


			adapter.notifyDataSetChanged();
			list.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			// The search narrows the new listing too.
			if(searchi==1){
				adapter.getFilter().filter(stext.getText());
			}
			// Multi-choice modal mode lets a long press start the selection action bar driven by
			// the listener below.
			list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, final int row, long id) {

					// Tapping a folder opens it. Tapping a file starts a download. The row is
					// taken from the adapter's shown list, which a search narrows.
					final int position = file.indexOf(adapter.data.get(row));
					if(file.get(position).getType().equals("dir")){


						currentPath = file.get(position).getPath();
						AsyncTaskRunner runner = new AsyncTaskRunner();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						    // will run in parallel
							runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,file.get(position).getPath(), "1");  
					    } else {
					    	runner.execute(file.get(position).getPath(), "1");
						}
					} else {

						// Download rules: with mobile data only, DW true refuses the download, 3g
						// true starts it at once, and otherwise a prompt asks first. On wifi it
						// starts directly. In each case, a DownloadFile service that is already
						// running blocks a second start.
						ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
						boolean is3g = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
						boolean isWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
						if (!is3g && !isWifi)
						{
							Toast.makeText(getApplicationContext(),"Network connection is  OFF ", Toast.LENGTH_LONG).show();		 
						}

						if(is3g && !isWifi && !isMyServiceRunning(DownloadFile.class)){

							SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
							if(settings.getBoolean("DW", false) != true){
								if(settings.getBoolean("3g", false) != true){

									LayoutInflater li = LayoutInflater.from(Meniu.this);
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
											Meniu.this);

									View promptsView = li.inflate(R.layout.wifi_3g, null);
									final CheckBox r = (CheckBox)promptsView.findViewById(R.id.remember);

									alertDialogBuilder.setView(promptsView);

									// set dialog message
									alertDialogBuilder
									.setCancelable(false)
									.setPositiveButton("Download",
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {

											// Remember saves 3g as true, so later downloads on
											// mobile data skip this prompt.
											if(r.isChecked()){
												SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
												SharedPreferences.Editor editor = settings.edit();
												editor.putBoolean("3g", true);
												editor.commit();
											}

											// The service receives paths, types and sizes as
											// lists, and for a single tap also the size alone as
											// Length.
											Intent intent2 = new Intent(Meniu.this,DownloadFile.class);
											ArrayList<String> a= new ArrayList<String>();
											ArrayList<Long> l= new ArrayList<Long>();
											a.add(file.get(position).getPath());
											downloadTypes.add(file.get(position).getType());
											l.add(file.get(position).getData());
											intent2.putExtra("Download", a);
											intent2.putExtra("Type", downloadTypes);
											intent2.putExtra("Length", file.get(position).getData());
											intent2.putExtra("Length2", l);
											startService(intent2);
											// downloadTypes is a shared field and is cleared so
											// the next download starts from an empty list.
											a.clear();
											downloadTypes.clear();
										}
									})
									.setNegativeButton("Cancel",
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											dialog.cancel();
										}
									}).setTitle("Download on 3G");

									// create alert dialog
									AlertDialog alertDialog = alertDialogBuilder.create();

									// show it
									alertDialog.show();

								} else {

									Intent intent2 = new Intent(Meniu.this,DownloadFile.class);
									ArrayList<String> a = new ArrayList<String>();
									ArrayList<Long> l= new ArrayList<Long>();
									a.add(file.get(position).getPath());
									downloadTypes.add(file.get(position).getType());
									l.add(file.get(position).getData());
									intent2.putExtra("Download", a);
									intent2.putExtra("Type", downloadTypes);
									intent2.putExtra("Length", file.get(position).getData());
									intent2.putExtra("Length2", l);
									startService(intent2);
									a.clear();
									downloadTypes.clear();
								}
							} else {
								Toast.makeText(getApplicationContext(),"Only wifi accepted ",Toast.LENGTH_LONG).show();
							}
						} else {
							if(isWifi && !isMyServiceRunning(DownloadFile.class)){
								Intent intent2 = new Intent(Meniu.this,DownloadFile.class);
								ArrayList<String> a = new ArrayList<String>();
								ArrayList<Long> l= new ArrayList<Long>();
								a.add(file.get(position).getPath());
								downloadTypes.add(file.get(position).getType());
								l.add(file.get(position).getData());
								intent2.putExtra("Download", a);
								intent2.putExtra("Type", downloadTypes);
								intent2.putExtra("Length", file.get(position).getData());
								intent2.putExtra("Length2", l);
								startService(intent2);
								a.clear();
								downloadTypes.clear();
							} else {
								Toast.makeText(getApplicationContext(),"Download already running ",Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			});

			list.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

				// Each change follows checked, also for a row that "Select all" checks again.
				// selectedPositions keeps the selected positions in file for the actions below.
				public void onItemCheckedStateChanged(ActionMode mode, int row, long id, boolean checked) {
					int checkedCount = list.getCheckedItemCount();
					mode.setTitle(checkedCount + " Selected");
					int position = file.indexOf(adapter.data.get(row));
					adapter.selectView(row, checked);

					if(checked && !selectedPositions.contains(position)){
						selectedPositions.add(position);
					}  else if(!checked && selectedPositions.contains(position)){
						selectedPositions.remove(selectedPositions.indexOf(position));
					}

				}

				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					switch(item.getItemId()){

					// Fills the three parallel download lists from the selected rows, one entry
					// per position.
					case R.id.downlod: 
						downloadPaths.clear();
						downloadTypes.clear();
						downloadLengths.clear();
						for(int j=0;j<selectedPositions.size();j++){
							downloadPaths.add(file.get(selectedPositions.get(j)).getPath());
							downloadTypes.add(file.get(selectedPositions.get(j)).getType());
							downloadLengths.add(file.get(selectedPositions.get(j)).getData());
						}

						ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
						boolean is3g = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
						boolean isWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
						if (!is3g && !isWifi)
						{
							Toast.makeText(getApplicationContext(),"Network connection is  OFF ", Toast.LENGTH_LONG).show();		 
						}

						if(is3g && !isWifi && !isMyServiceRunning(DownloadFile.class)){

							SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
							if(settings.getBoolean("DW", false) != true){
								if(settings.getBoolean("3g", false) != true){

									LayoutInflater li = LayoutInflater.from(Meniu.this);
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
											Meniu.this);

									View promptsView = li.inflate(R.layout.wifi_3g, null);
									final CheckBox r = (CheckBox)promptsView.findViewById(R.id.remember);

									alertDialogBuilder.setView(promptsView);

									// set dialog message
									alertDialogBuilder
									.setCancelable(false)
									.setPositiveButton("Download",
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {

											if(r.isChecked()){
												SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
												SharedPreferences.Editor editor = settings.edit();
												editor.putBoolean("3g", true);
												editor.commit();
											}

											Intent intent2 = new Intent(Meniu.this,DownloadFile.class);
											intent2.putExtra("Download", downloadPaths);
											intent2.putExtra("Type", downloadTypes);
											intent2.putExtra("Length2", downloadLengths);
											startService(intent2);
											downloadPaths.clear();
											downloadTypes.clear();
										}
									})
									.setNegativeButton("Cancel",
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											dialog.cancel();
										}
									}).setTitle("Download on 3G");

									// create alert dialog
									AlertDialog alertDialog = alertDialogBuilder.create();

									// show it
									alertDialog.show();

								} else {

									Intent intent2 = new Intent(Meniu.this,DownloadFile.class);
									intent2.putExtra("Download", downloadPaths);
									intent2.putExtra("Type", downloadTypes);
									intent2.putExtra("Length2", downloadLengths);
									startService(intent2);
									downloadPaths.clear();
									downloadTypes.clear();
								}
							} else {
								Toast.makeText(getApplicationContext(),"Only wifi accepted ",Toast.LENGTH_LONG).show();
							}
						} else {
							if(isWifi && !isMyServiceRunning(DownloadFile.class)){
								Intent intent2 = new Intent(Meniu.this,DownloadFile.class);
								intent2.putExtra("Download", downloadPaths);
								intent2.putExtra("Type", downloadTypes);
								intent2.putExtra("Length2", downloadLengths);
								startService(intent2);
								downloadPaths.clear();
								downloadTypes.clear();
							} else {
								Toast.makeText(getApplicationContext(),"Download already running ",Toast.LENGTH_LONG).show();
							}
						}

						// The selection is cleared and the mode closed even when no download was
						// started.
						selectedPositions.clear();
						mode.finish();
						return true;

					case R.id.rename:

						// Rename works on exactly one row and passes its position, name and type
						// to rename_folder.
						if(selectedPositions.size()>1){
							Toast.makeText(getApplication().getBaseContext(), "Renaming multiple files is not possible",Toast.LENGTH_SHORT).show();
							selectedPositions.clear();
						} else {
							rename_folder(String.valueOf(selectedPositions.get(0)),file.get(selectedPositions.get(0)).getName(),file.get(selectedPositions.get(0)).getType());
							selectedPositions.clear();
						}
						mode.finish();
						return true;

					case R.id.delete:
						// Operation 3 reads selectedPositions in the background and clears it when
						// done.
						AsyncTaskRunner runner = new AsyncTaskRunner();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						    // will run in parallel
							runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"", "3");  
					    } else {
					    	runner.execute("", "3");
						}
						mode.finish();
						return true;

					// Queues the selected rows in copy and shows a Paste button. Tapping it copies
					// into whichever folder is shown at that time, so the user can navigate first.
					case R.id.copy:
						int i;
						for(i=0;i<selectedPositions.size();i++){
							copy.add(file.get(selectedPositions.get(i)));
						}
						selectedPositions.clear();
						copy_move.setVisibility(View.VISIBLE);
						copy_move.setText(" Paste ");
						copy_move.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								AsyncTaskRunner runner = new AsyncTaskRunner();
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								    // will run in parallel
									runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currentPath, "5");  
							    } else {
							    	runner.execute(currentPath, "5");
								}
								copy_move.setVisibility(View.GONE);
							}
						});

						mode.finish();
						return true;

					// Like copy, but the button runs operation 6, which moves instead. That
					// operation reads currentPath, so the empty first parameter is not used.
					case R.id.move:
						int j;
						for(j=0;j<selectedPositions.size();j++){
							copy.add(file.get(selectedPositions.get(j)));
						}
						selectedPositions.clear();
						copy_move.setVisibility(View.VISIBLE);
						copy_move.setText(" Move ");
						copy_move.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								AsyncTaskRunner runner = new AsyncTaskRunner();
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								    // will run in parallel
									runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"", "6");  
							    } else {
							    	runner.execute("", "6");
								}
								copy_move.setVisibility(View.GONE);
							}
						});

						mode.finish();
						return true;

					case R.id.select_all:

						// Checking each row fires onItemCheckedStateChanged for it, which adds its
						// position to selectedPositions.
						for(int u=0;u<list.getCount();u++){
							list.setItemChecked(u, true);
						}

						return true;
					default:
						return false;

					}
				}

				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					// A selection dismissed with back leaves its positions; a new one starts empty.
					selectedPositions.clear();
					mode.getMenuInflater().inflate(R.menu.list_menu, menu);
					return true;
				}

				public void onDestroyActionMode(ActionMode mode) {
				}

				// Returning false tells the mode the menu did not change.
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}
			});

			progDailog.dismiss();


			// Codes 5, 6, 55 and 66 each show a toast and reset mesaj, so it is shown once.
			if(mesaj!=0){
				if(mesaj==1){
					// On code 1 the activity hands a FAIL text to MainActivity and finishes
					// itself.
					Intent intent = new Intent(getBaseContext(),
							MainActivity.class);
					intent.putExtra("EXIT", false);
					intent.putExtra("FAIL", "No Internet Connection");
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in,
							android.R.anim.fade_out);
					finish();
				} else if(mesaj==5){
					Toast.makeText(getApplication().getBaseContext(), "Fisiere copiate", Toast.LENGTH_SHORT).show();
					mesaj=0;
				} else if(mesaj==6){
					Toast.makeText(getApplication().getBaseContext(), "Fisiere mutate", Toast.LENGTH_SHORT).show();
					mesaj=0;
				} else if(mesaj==55){
					Toast.makeText(getApplication().getBaseContext(), "Fisierele nu pot fi copiate ", Toast.LENGTH_SHORT).show();
					mesaj=0;
				} else if(mesaj==66){
					Toast.makeText(getApplication().getBaseContext(), "Fisierele nu pot fii mutate ", Toast.LENGTH_SHORT).show();
					mesaj=0;
				}
			}
		}

		@Override
		protected void onProgressUpdate(String... text) {

		}
	}

	/**
	 * Swaps in the search bar and sets searchi to 1. Each keystroke filters adapter on file, and
	 * onPostExecute reapplies the filter after any operation while searching.
	 */
	public void search(){
		searchi=1;
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.search_bar,null);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout);


		stext = (EditText)findViewById(R.id.stext);
		stext.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				adapter.getFilter().filter(cs);
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		ImageButton back=(ImageButton)findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		closeSearch=(ImageButton)findViewById(R.id.button2);
		closeSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Closing search shows the whole listing again and inflates a fresh action bar. back,
				// title, over and upload are new views and must be found and bound again.
				searchi=0;
				stext.setText("");
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(stext.getWindowToken(), 0);
				ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar,null);
				ActionBar actionBar = getActionBar();
				actionBar.setDisplayShowHomeEnabled(false);
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayShowCustomEnabled(true);
				actionBar.setCustomView(actionBarLayout);
				int actionBarColor = getResources().getColor(R.color.action_bar);
				actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));

				ImageButton back=(ImageButton)findViewById(R.id.back);
				back.setVisibility(View.VISIBLE);
				back.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});

				// Same title rule as an empty listing: "/a/b/" shows "b".
				final TextView title=(TextView)findViewById(R.id.title);
				if(currentPath.length()>1){
					String titl=currentPath.substring(0,currentPath.length()-1);
					if(titl.substring(1,titl.length()).contains("/")){
						title.setText(titl.substring(titl.lastIndexOf("/")+1, titl.length()));
					} else {
						title.setText(titl.substring(1,titl.length()));
					}
				}   else {
					title.setText(currentPath);
				}
				title.setGravity(Gravity.CENTER_VERTICAL);

				// The new over button needs its popup bound again. Its Settings entry sends the
				// title text as Cloud.
				over = (ImageButton)findViewById(R.id.over);
				over.setVisibility(View.VISIBLE);
				over.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						PopupMenu popup = new PopupMenu(Meniu.this, over);
						popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								switch (item.getItemId()) {
								case R.id.new_folder:
									create_folder(currentPath);
									popup.dismiss();
									return true;
								case R.id.help:
									LayoutInflater li = LayoutInflater.from(Meniu.this);
									View promptsView = li.inflate(R.layout.help, null);
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Meniu.this);
									alertDialogBuilder.setView(promptsView);
									TextView titlet=new TextView(getApplicationContext());
									titlet.setText("Help");
									titlet.setTextColor(Color.BLACK);
									titlet.setTextSize(20);
									titlet.setPadding(10, 10, 10, 10);
									titlet.setGravity(Gravity.CENTER);

									alertDialogBuilder.setCustomTitle(titlet);

									// set dialog message
									alertDialogBuilder
									.setCancelable(false)
									.setPositiveButton("Ok",
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {


										}
									});


									// create alert dialog
									AlertDialog alertDialog = alertDialogBuilder.create();

									// show it
									alertDialog.show();
									popup.dismiss();
									return true;
								case R.id.settings:
									Intent intent = new Intent(Meniu.this,Settings.class);
									intent.putExtra("Source", "Meniu");
									if(file.size()>0){
										intent.putExtra("Path", file.get(0).getParent());
									} else {
										intent.putExtra("Path", currentPath);
									}
					        		intent.putExtra("Cloud", title.getText().toString());
					        		startActivity(intent);
					        		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					        		popup.dismiss();
										return true;
								case R.id.sort:
									sort_files();
									popup.dismiss();
									return true;
								case R.id.search:
									search();
									popup.dismiss();
									return true;
								}
								return false;
							}
						});
						popup.show();
					}
				});

				// Upload uses the first row's parent, or currentPath when the list is empty.
				ImageButton up = (ImageButton)findViewById(R.id.upload);
				up.setVisibility(View.VISIBLE);
				up.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent= new Intent(Meniu.this,SdCard.class);
						if(file.size()>0){
							intent.putExtra("Path", file.get(0).getParent());
						}  else {
							intent.putExtra("Path", currentPath);
						}
						intent.putExtra("Cloud",title.getText().toString());
						startActivity(intent);
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

					}
				});
			}
		});
	}

	/**
	 * Looks through every running service for one whose class name matches. The download code uses
	 * it to refuse a second DownloadFile start.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any network reported as WIFI or MOBILE by type name is connected. Used before a
	 * listing.
	 */
	private boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}
		return haveConnectedWifi || haveConnectedMobile;
	}
}
