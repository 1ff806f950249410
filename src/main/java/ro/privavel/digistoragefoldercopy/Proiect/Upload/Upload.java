/*
 * Uploads chosen local files and folders to a remote storage account in the background and shows
 * progress in one notification. A start whose intent has extras flattens the "Upload" paths into
 * the files list, with ListFiles recursing into folders and adding to the entry count lenght and
 * the byte total suma, then runs an Uploader task. A start without extras, which the
 * notification's Cancel action sends, stops that task. Uploader logs in, creates folders and
 * uploads files in list order, while a Timer task refreshes the notification each second from
 * processedCount, elapsedSeconds and the SimpleProgressListener byte total. The main thread, the
 * task's worker thread and the timer thread all share these fields.
 */
package ro.privavel.digistoragefoldercopy.Proiect.Upload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ro.privavel.digistoragefoldercopy.Koofr.DefaultClientFactory;
import ro.privavel.digistoragefoldercopy.Koofr.StorageApi;
import ro.privavel.digistoragefoldercopy.Koofr.StorageApiException;
import ro.privavel.digistoragefoldercopy.Koofr.resources.Mount;
import ro.privavel.digistoragefoldercopy.Koofr.transfer.ProgressListener;
import ro.privavel.digistoragefoldercopy.Koofr.transfer.upload.FileUploadData;
import ro.privavel.digistoragefoldercopy.Koofr.transfer.upload.UploadData;
import ro.privavel.digistoragefoldercopy.R;

public class Upload extends Service {

	private NotificationManager mNotifyManager;
	private NotificationCompat.Builder mBuilder;
	private static final String TAG = "MyService";
	private static final String PREFS_NAME = "UserData";
	/**
	 * Server host handed to DefaultClientFactory.create together with the stored username and
	 * password.
	 */
	String hostn = "cloud-host.example";
	StorageApi api;
	List<Mount> myList;
	UploadData data;
	Uploader runner;
	ArrayList<String> uploadPaths = new ArrayList<String>();
	/**
	 * Flat upload list. A dir entry holds the folder name and a file entry holds the full local
	 * path, each with its remote parent path. ListFiles adds a folder before its contents, so the
	 * folder is created before any file goes into it.
	 */
	ArrayList<Files> files = new ArrayList<Files>();
	boolean canceled = false;

	/**
	 * One notification id for every notification, so each one replaces the last.
	 */
	int id = 1;
	public int lenght = 0;
	Timer timer;
	TimerTask progressTask;
	ArrayList<Files> file;
	/**
	 * Remote target folder from the "Path" extra. It is the parent path of the top-level entries
	 * and the prefix of every deeper one.
	 */
	String pathm = "";
	SimpleProgressListener progressListener;
	long suma = 0;
	volatile int processedCount = 0;
	/**
	 * onPostExecute posts the final notification and stops the service only while this is 0.
	 */
	int mesaj = 0;
	volatile int elapsedSeconds = 0;
	/**
	 * Static flag that outside code can read. It is set true on each start and false in onDestroy.
	 */
	public static Boolean mIsServiceRunning = false;
	Notification notification;
	String localPath = "";
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent.getExtras() != null) {
			// A request that arrives while an upload runs is not taken, so the running list stays
			// as it is.
			if (runner != null && runner.getStatus() != AsyncTask.Status.FINISHED) return START_NOT_STICKY;
			// files, lenght and suma only ever grow while being filled, so they are zeroed before
			// each new request.
			files.clear();
			uploadPaths.clear();
			lenght = 0;
			suma = 0;
			pathm = intent.getStringExtra("Path");
			// This extra must be present, since its size() is read in the loop below.
			uploadPaths = intent.getStringArrayListExtra("Upload");

			for (int i = 0; i < uploadPaths.size(); i++) {
				File p = new File(uploadPaths.get(i));
				if (p.isDirectory()) {
					// Example: with pathm "/Backup/" and folder Photos holding a.jpg, this adds
					// ("Photos", "/Backup/"), and ListFiles adds (".../Photos/a.jpg",
					// "/Backup/Photos/").
					files.add(new Files(p.getName(), "dir", pathm, 0));
					lenght++;
					ListFiles(p, pathm);

				} else {
					lenght++;
					// The full local path goes in the name slot because Uploader opens it with
					// FileUploadData.
					files.add(new Files(p.getPath(), "file", pathm, p.length()));

					suma += p.length();


				}

			}

				// The Cancel action restarts this service with an intent that has no extras, so
				// that start takes the else branch below.
				Intent intent1 = new Intent(this, Upload.class);
				PendingIntent pendingIntent = PendingIntent.getService(getBaseContext(), 999, intent1, 0);
				mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mBuilder = new NotificationCompat.Builder(this);
				mBuilder.setPriority(Notification.PRIORITY_MAX).setWhen(
						0);

				mBuilder.setContentTitle("Upload").setContentText(
						"Upload in progress")
						.setSmallIcon(R.drawable.upload).addAction(
								android.R.drawable.ic_menu_close_clear_cancel,
								"Cancel", pendingIntent);

				// Start the upload in a background thread
				file = files;
				runner = new Uploader();
				// doInBackground reads the file field rather than these arguments.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							files, files.size());
				else runner.execute(files, files.size());
		}

		else {
			// Cancel request: restart the active connection, then stop the upload
			if (ConnectionType() == 1) {
				(
						(WifiManager) getSystemService(Context.WIFI_SERVICE))
						.setWifiEnabled(false);
				(
						(WifiManager) getSystemService(Context.WIFI_SERVICE))
						.setWifiEnabled(true);
			}

			else if (ConnectionType() == 2) {
				turnData(false);
				turnData(true);
			}
			// canceled is reported through SimpleProgressListener.isCanceled. cancel(true)
			// interrupts the worker thread and routes the end of the task to onCancelled instead
			// of onPostExecute.
			canceled = true;
			if (runner != null) runner.cancel(true);
			runner = null;

			if (progressTask != null) progressTask.cancel();
			// Waits for a tick that is running, so that none posts after "Upload stopped".
			if (progressTask != null) synchronized (progressTask) { progressTask = null; }
			mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// A fresh builder, so the stopped notification has no progress bar and no Cancel
			// action.
			mBuilder = new NotificationCompat.Builder(this);
			mBuilder.setPriority(Notification.PRIORITY_MAX).setWhen(
					0);
			mBuilder.setContentTitle("Upload").setContentText("Upload stopped").setSmallIcon(
					R.drawable.upload);

			mNotifyManager.notify(id, mBuilder.build());

			Intent intent1 = new Intent(this, Upload.class);
			stopService(intent1);
		}

		mIsServiceRunning = true;

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mIsServiceRunning = false;
	}



	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	/**
	 * Logs in with the stored credentials and uploads every entry into the first mount returned.
	 * The result is the count of entries not uploaded.
	 */
	private class Uploader extends AsyncTask<Object, Integer, Integer> {

		@Override
		protected Integer doInBackground(Object... params) {
			// A new Timer for each run. onPostExecute or onCancelled cancels it.
			timer = new Timer();
			progressListener = new SimpleProgressListener();
			// A missing username or password is read as an empty string.
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			myList = new ArrayList<Mount>();
			int failed = 0;
			try {
				api = DefaultClientFactory.create(hostn, settings.getString(
						"Username", ""), settings.getString("Password", ""));
				// Only the first mount is used, through myList.get(0), for every folder and file.
				myList = api.getMounts();

			} catch (StorageApiException e) {
				// After a failed login myList is still the empty list made above, so the check
				// below reports every entry as failed.
				e.printStackTrace();
			}
			// With no login or no mount, nothing can be uploaded.
			if (myList.isEmpty()) return file.size();
			// An empty list skips the loop and returns 0, which onPostExecute shows as "Upload
			// complete".
			if (file.size() != 0) {
				// onProgressUpdate runs once, with index 0, and that call schedules the
				// once-a-second notification timer.
				publishProgress(0);
				for (int i = 0; i < file.size() && !isCancelled(); i++) {
					// While offline, an entry is skipped with no retry and counts as failed, and
					// processedCount does not advance. processedCount is the processed-entry count that
					// the timer shows as progress.
					if (haveNetworkConnection()) {
						if (file.get(i).getType().equals("dir")) {
							try {
								// Creates a folder with the entry's name under its remote parent
								// path, in the first mount.
								api.createFolder(myList.get(0).getId(), file
										.get(i).getPath(), file.get(i).getName());

							} catch (StorageApiException e) {
								// Also reached for a folder that already exists. Its files still go
								// into it, and a file that fails counts on its own.
								e.printStackTrace();
							}
						} else {
								localPath = file.get(i).getName();
								data = new FileUploadData(localPath);
								// Bytes and seconds count per file.
								progressListener.setTotal(0);
								elapsedSeconds = 0;
								try {
									api.filesUpload(myList.get(0).getId(), file
											.get(i).getPath(), data, progressListener);

								} catch (StorageApiException e) {
									e.printStackTrace();
									failed++;
								}
							}

						
						// Counts entries processed, not entries that succeeded, so a failed upload
						// still moves the progress bar.
						processedCount++;
					} 
					else failed++;

				}

			}

			return failed;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The bar's maximum is the entry count. This runs on the main thread before
			// doInBackground, so the first notification, with its Cancel action, appears at once.
			mBuilder.setProgress(lenght, 0, false);
			mNotifyManager.notify(id, mBuilder.build());

		}

		@Override
		protected void onProgressUpdate(final Integer... values) {

			// doInBackground only publishes 0, so index is always the first entry.
			final int index = values[0];

			// A single file gets a byte-level bar for that file. Any other list gets a bar that
			// counts entries.
			if (file.size() == 1 && file.get(0).getType() == "file") {
				progressTask = new TimerTask() {

					@Override
					public synchronized void run() {
						if (progressTask != this || isCancelled()) return;
						// Bytes to MB (1048576 bytes). Example: a 5,242,880-byte file with
						// 1,048,576 bytes sent gives size 5.0 and size2 1.0.
						double size = file.get(index).getLength() / 1048576.0;
						double size2 = progressListener.getTotal() / 1048576.0;
						String sizes = "MB";
						// elapsedSeconds counts the one-second ticks, so this gives the average KB per
						// second since the file started.
						double speed = ((progressListener.getTotal() / 1024.0) / (elapsedSeconds + 1));
						String speeds = "KB";

						// The unit keeps the int-cast bar values meaningful. Example: a
						// 307,200-byte file is 0.29 MB, so it switches to KB and the bar becomes
						// setProgress(300, KB sent) instead of a maximum of 0.
						if (size > 1024) {
							sizes = "GB";
							size = size / 1024;
							size2 = size2 / 1024;
						}

						else if (size < 1) {
							size *= 1024;
							size2 *= 1024;
							sizes = "KB";
						}
						// More than 1024 KB/s is shown in MB/s.
						if (speed > 1024) {
							speeds = "MB";
							speed = speed / 1024;
						}
						elapsedSeconds++;
						
						mBuilder.setPriority(Notification.PRIORITY_MAX).setWhen(0);
						mBuilder.setProgress((int) size, (int) size2, false);
						mBuilder.setContentTitle(new File((file.get(index)
								.getName())).getName());
						mBuilder.setContentText(String.format(
								"Uploading %.2f" + sizes + "/%.2f" + sizes,
								size, size2));
						mBuilder.setContentInfo(String.format("Speed:%.2f"+speeds+"/s",speed));
						if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
							notification = mBuilder.build();
						} else {
							notification = mBuilder.getNotification();
						}
						// Marks the progress notification ongoing, so the user can't swipe it
						// away.
						notification.flags |= Notification.FLAG_NO_CLEAR
								| Notification.FLAG_ONGOING_EVENT;
						mNotifyManager.notify(
								id, notification);

					}
				};
				// The first run is immediate, then one run every 1000 ms on the timer thread.
				timer.schedule(progressTask, 0, 1000);
			} else if (file.size() != 0) {

				progressTask = new TimerTask() {

					@Override
					public synchronized void run() {
						if (progressTask != this || isCancelled()) return;
						// processedCount reaches the entry count after the last entry, before the timer
						// stops.
						int k = Math.min(processedCount, file.size() - 1);
						// The increment comes before the speed division, so the divisor is at
						// least 1.
						elapsedSeconds++;
						double sizeall = suma / 1048576.0;
						String sizealls = "MB";

						double size = file.get(k).getLength() / 1048576.0;
						double size2 = progressListener.getTotal() / 1048576.0;
						String sizes = "MB";
						double speed = ((progressListener.getTotal() / 1024.0) / elapsedSeconds);
						String speeds = "KB";

						if (sizeall > 1024) {
							sizealls = "GB";
							sizeall = sizeall / 1024;

						}

						else if (sizeall < 1) {
							sizeall *= 1024;
							sizealls = "KB";
						}

						if (size > 1024) {
							sizes = "GB";
							size = size / 1024;
							size2 = size2 / 1024;
						}

						else if (size < 1) {
							size *= 1024;
							size2 *= 1024;
							sizes = "KB";
						}
						if (speed > 1024) {
							speeds = "MB";
							speed = speed / 1024;
						}

						mBuilder.setPriority(Notification.PRIORITY_MAX).setWhen(0);
						// Shows the size of the whole upload, then the current file's sent and
						// total sizes.
						mBuilder.setContentText(String.format(
								"Uploading %.2f" + sizealls + " %.2f" + sizes
										+ "/%.2f" + sizes, sizeall, size, size2));
						mBuilder.setContentInfo(String.format("Speed:%.2f"+speeds+"/s",speed));
						// A file entry holds a full path, so getName trims it to the last segment.
						// A folder entry already holds only the name.
						if (file.get(k).getType()=="file") mBuilder.setContentTitle(new File(file.get(k).getName()).getName());
						else mBuilder.setContentTitle(file.get(k).getName());
						// Unlike the single-file bar, this one counts entries, not bytes.
						mBuilder.setProgress(lenght, processedCount, false);
						if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
							notification = mBuilder.build();
						} else {
							notification = mBuilder.getNotification();
						}
						notification.flags |= Notification.FLAG_NO_CLEAR
								| Notification.FLAG_ONGOING_EVENT;
						mNotifyManager.notify(
								id, notification);

					}
				};

				timer.schedule(progressTask, 0, 1000);

			}

			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Stops all progress tasks, and waits for one that is running, before the final
			// notification replaces the progress one. elapsedSeconds and processedCount are reset so
			// the next run counts from zero.
			timer.cancel();
			if (progressTask != null) synchronized (progressTask) { progressTask = null; }
			elapsedSeconds = 0;
			processedCount = 0;
			if (mesaj == 0) {
				// Complete only when no entry was skipped and no file failed.
				if (result == 0) {

					mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					mBuilder = new NotificationCompat.Builder(Upload.this);
					mBuilder.setPriority(Notification.PRIORITY_MAX).setWhen(0);
					mBuilder.setContentText("Upload complete");
					mBuilder.setContentTitle("Upload complete");
					mBuilder.setContentInfo("");
					mBuilder.setProgress(0, 0, false).setSmallIcon(R.drawable.upload);

					mNotifyManager.notify(id, mBuilder.build());
				} else {
					mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					mBuilder = new NotificationCompat.Builder(Upload.this);
					mBuilder.setPriority(Notification.PRIORITY_MAX).setWhen(0);
					mBuilder.setContentText("Upload failed");
					mBuilder.setContentTitle("Connection error");
					mBuilder.setContentInfo("");
					mBuilder.setProgress(0, 0, false).setSmallIcon(R.drawable.upload);

					mNotifyManager.notify(id, mBuilder.build());
				}
				// The service ends here after each finished upload. onDestroy clears
				// mIsServiceRunning.
				stopSelf();
				Intent intent1 = new Intent(Upload.this, Upload.class);
				stopService(intent1);
			}
		}

		// A cancelled task gets this instead of onPostExecute. timer is still null when the task
		// was cancelled before it started.
		@Override
		protected void onCancelled() {
			if (timer != null) timer.cancel();
		}

	}

	/**
	 * Appends each child of f to files, adding 1 to lenght and each file's size to suma. path is
	 * the remote parent of f, so children get path + f.getName() + "/".
	 */
	public void ListFiles(File f, String path) {
		File[] files2 = f.listFiles();
		// listFiles returns null for an unreadable folder or an I/O error. That folder's contents
		// are then left out, while its own dir entry stays.
		if (files2 == null) return;

		for (File file : files2) {
			if (file.isDirectory()) {

				lenght++;
				files.add(new Files(file.getName(), "dir", path + f.getName()
						+ "/", 0));

				ListFiles(file, path + f.getName() + "/");
			} else {
				lenght++;
				files.add(new Files(file.getPath(), "file", path
						+ f.getName() + "/", file.length()));

				suma += file.length();
			}

		}

	}

	/**
	 * Sums the byte counts that the upload library reports through transferred. Uploader resets it
	 * with setTotal(0) before each file, and the timer task reads it.
	 */
	class SimpleProgressListener implements ProgressListener {
		private long total = 0;

		public void transferred(long bytes) {
			setTotal(total + bytes);
		}

		public void setTotal(long bytes) {
			total = bytes;
		}

		/**
		 * The bytes transferred since the last setTotal. For example, three callbacks of 1000 bytes
		 * after setTotal(0) give 3000.
		 */
		public long getTotal() {
			return total;
		}

		@Override
		public boolean isCanceled() {
			return canceled;
		}
	}

	/**
	 * True when any network whose type name is WIFI or MOBILE reports connected. Uploader checks
	 * this before each entry.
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

	// 1 = Wi-Fi, 2 = mobile data, 0 = no connection
	private int ConnectionType() {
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

		// When Wi-Fi and mobile data are both connected, Wi-Fi wins.
		return haveConnectedWifi ? 1 : haveConnectedMobile ? 2 : 0;

	}

	// Switches mobile data through the hidden setMobileDataEnabled method of the connectivity service
	void turnData(boolean ON) {
		ConnectivityManager conman = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {

			Field iConnectivityManagerField;

			// Reads ConnectivityManager's private mService field through reflection to reach the
			// underlying service object, then looks up setMobileDataEnabled(boolean) on that
			// object's class.
			iConnectivityManagerField = Class.forName(conman.getClass()
					.getName()).getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);

			Object iConnectivityManager;

			iConnectivityManager = iConnectivityManagerField.get(conman);

			Class<?> iConnectivityManagerClass;

			iConnectivityManagerClass = Class.forName(iConnectivityManager
					.getClass().getName());

			Method setMobileDataEnabledMethod;

			setMobileDataEnabledMethod = iConnectivityManagerClass
					.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);

			setMobileDataEnabledMethod.setAccessible(true);

			setMobileDataEnabledMethod.invoke(iConnectivityManager, ON);

		}

		catch (ClassNotFoundException e) {
			// Each reflection failure is only printed, so in that case the call leaves mobile data
			// as it was.
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

}
