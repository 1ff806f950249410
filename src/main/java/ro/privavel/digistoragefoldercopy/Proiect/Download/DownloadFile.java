/*
 * Downloads the selected remote files and folders into the device's Download directory and keeps a
 * progress notification up to date. onStartCommand reads the selected paths, types and lengths
 * from the intent and starts a Downloader task. An intent without extras instead sets the cancel
 * flag and stops the service. The Downloader first lists folders breadth first through the storage
 * API to build a flat list of FileD entries, then creates local folders and downloads files in
 * list order. A once-a-second timer task reads the shared processedCount, suma and listener byte
 * total to redraw the notification, and the listener's isCanceled reads the shared canceled flag.
 */
package ro.privavel.digistoragefoldercopy.Proiect.Download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import ro.privavel.digistoragefoldercopy.Koofr.DefaultClientFactory;
import ro.privavel.digistoragefoldercopy.Koofr.StorageApi;
import ro.privavel.digistoragefoldercopy.Koofr.StorageApiException;
import ro.privavel.digistoragefoldercopy.Koofr.resources.File;
import ro.privavel.digistoragefoldercopy.Koofr.resources.Mount;
import ro.privavel.digistoragefoldercopy.Koofr.transfer.ProgressListener;
import ro.privavel.digistoragefoldercopy.R;

public class DownloadFile extends Service {

    /**
     * Preferences file that holds the saved Username and Password, which the Downloader passes to
     * the storage API.
     */
    private static final String PREFS_NAME = "UserData";
    private static final String TAG = "MyService";
    String hostn="storage.example";
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;

    /**
     * Parallel lists: index i of downloadPaths, downloadTypes and downloadLengths describes the
     * same selected item. Each selected path has one trailing character that the Downloader drops,
     * and folder paths added during listing end in '/'.
     */
    ArrayList<String> downloadPaths = new ArrayList<String>();
    ArrayList<String> downloadTypes = new ArrayList<String>();
    ArrayList<Long> downloadLengths= new ArrayList<Long>();
    TimerTask progressTask;
    Notification notification;

    /**
     * Set on a stop request or when the task finishes. It silences the timer task and is reported
     * to the transfer through SimpleProgressListener.isCanceled.
     */
    boolean canceled = false;
    /**
     * True from the first onStartCommand until onDestroy; it is static, so it can be read without
     * an instance.
     */
    public static Boolean mIsServiceRunning = false;
    /**
     * One fixed notification id, so every progress, stopped, complete or failed message replaces
     * the same notification.
     */
    int id=1;
    /**
     * Set to 1 by a stop request; onPostExecute then skips its complete or failed notice, so
     * 'Download stopped' stays on screen.
     */
    int mesaj=0;
    /**
     * Index of the fileList entry being processed. The background loop writes it and the timer
     * thread reads it to choose which entry to display.
     */
    int processedCount=0;
    public int lenght=0;
    /**
     * Timer ticks since the updates began, used as the divisor for the average speed.
     */
    int elapsedSeconds =0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        downloadPaths.clear();
        downloadTypes.clear();
        // Extras mean a new download request. The Cancel action's intent carries none, so it lands
        // in the stop branch below.
        if(intent.getExtras() != null) {
            downloadPaths=intent.getStringArrayListExtra("Download");
            downloadTypes=intent.getStringArrayListExtra("Type");
            // Length2 holds the byte sizes of the selected items; files found inside folders get
            // their sizes from the listing instead.
            downloadLengths= (ArrayList<Long>) intent.getSerializableExtra("Length2");

            Intent ni = new Intent(getApplicationContext(), DownloadFile.class);
            // PendingIntent that sends an intent with no extras back to this service, which is how
            // the Cancel button reaches the stop branch.
            PendingIntent pendingIntent = PendingIntent.getService(getBaseContext(), 1000, ni, 0);

            mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setPriority(Notification.PRIORITY_MAX).setWhen(0);
            mBuilder.setContentTitle(getResources().getString(R.string.Donwload)).setSmallIcon(R.drawable.upload)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", pendingIntent);

            // With exactly one selected item, downloading starts at once. With several, folders
            // must be listed before the total size is known.
            if(downloadLengths.size()==1)
                mBuilder.setContentText("Download in progress");
            else  mBuilder.setContentText("Calculating folder size");

            runner = new Downloader();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Passes the list object itself, so the task's paths and downloadPaths are the
                // same list and subfolders appended during listing grow both. The thread pool lets
                // this task run alongside other AsyncTasks instead of queuing behind them.
                runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,downloadPaths, downloadPaths.size());
            } else {
                runner.execute(downloadPaths, downloadPaths.size());
            }
        }
        else {
            // Stop path: set the flag read by the listener and the timer, cancel the timer task,
            // post 'Download stopped', then stop the service.
            canceled=true;
            mesaj=1;
            if(progressTask!=null)
                synchronized (progressTask) { progressTask.cancel(); }
            mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setPriority(Notification.PRIORITY_MAX).setWhen(0);
            mBuilder.setContentTitle("Download").setContentText("Download stopped").setSmallIcon(R.drawable.upload);
            mNotifyManager.notify(id, mBuilder.build());
            Intent stopService = new Intent(this, DownloadFile.class);
            stopService(stopService);
        }
        mIsServiceRunning = true;
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }
    Downloader runner;

    //fisier-download
    private class Downloader extends AsyncTask<Object, Integer, Integer> {

        /**
         * Flat work list built in phase one. A subfolder's entry is added when its parent is
         * listed, before the subfolder's own contents, so folders are always created before the
         * files inside them.
         */
        ArrayList<FileD> fileList=new ArrayList<>();
        SimpleProgressListener progressListener;
        ArrayList<String> paths;
        Timer timer=new Timer();
        /**
         * Total bytes of all files to download, summed during listing and shown as the overall
         * size.
         */
        long suma=0;

        @Override
        protected Integer doInBackground(Object... params) {
            // failed counts StorageApiExceptions. A listing failure adds one, and the loops below
            // then work with the entries collected before it.
            int i, failed = 0;

            paths=(ArrayList<String> )params[0];
            List<Mount> myList = new ArrayList<Mount>();
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            StorageApi api = null;
            try {
                // Credentials come from the preferences saved at login; empty strings are passed
                // when none are stored.
                api = DefaultClientFactory.create(hostn, settings.getString("Username", ""), settings.getString("Password", ""));
                // Only the first mount is used, for both listing and downloading.
                myList = api.getMounts();

                String folder,parentPrefix="";
                // Indices below selectedCount are the user's selections; higher indices are
                // subfolders appended by this loop.
                int selectedCount=paths.size();

                // subfolders found while listing are appended to paths and visited by the same loop
                for (i = 0; i < paths.size(); i++) {
                    // downloadTypes gets a 'dir' for each appended subfolder, which keeps it
                    // index-aligned with paths.
                    if(downloadTypes.get(i).contains("dir"))
                    {

                        if(selectedCount>i) {
                            // For the selection '/Photos/2020/', folder becomes '/Photos/2020',
                            // parentPrefix becomes '/Photos' and folder becomes '2020', so the
                            // local tree starts at Download/2020.
                            folder = paths.get(i).substring(0, paths.get(i).length() - 1);
                            parentPrefix = folder.substring(0, folder.lastIndexOf("/"));
                            folder = folder.substring(folder.lastIndexOf("/") + 1);
                            fileList.add(new FileD("", "", folder, "dir", 0L));
                        }
                        else
                        {
                            // A subfolder's display path drops the prefix of the most recent
                            // selected folder: with parentPrefix '/Photos', '/Photos/2020/Trip/'
                            // becomes '/2020/Trip/'.
                            folder = paths.get(i).replaceFirst(Pattern.quote(parentPrefix), "");
                        }

                        for (File f : api.listFiles(myList.get(0).getId(), paths.get(i))) {
                            if (f.getType().contains("dir")) {
                                // Appending raises the loop bound, so each nested level is listed
                                // in turn, breadth first.
                                paths.add(paths.get(i) + f.getName() + "/");
                                downloadTypes.add("dir");
                                // Subfolder entry: the parent's remote path, the destination
                                // relative to Download, and the name to create.
                                fileList.add(new FileD(paths.get(i), folder + "/", f.getName(), f.getType(), 0L));

                            } else {
                                suma=suma+f.getSize();
                                // File entry: full remote path, local folder relative to Download,
                                // name, and size for the per-file display.
                                fileList.add(new FileD(paths.get(i) + f.getName(), folder + "/", f.getName(), f.getType(), f.getSize()));
                            }
                        }
                    }
                    else
                    {
                        // A selected file goes straight into Download. Its path loses its last
                        // character, and the name taken from the last '/' keeps that slash.
                        suma=suma+downloadLengths.get(i);
                        String filePath=paths.get(i).substring(0, paths.get(i).length() - 1);

                        fileList.add(new FileD(filePath, "", filePath.substring(filePath.lastIndexOf("/")),
                                "file",downloadLengths.get(i)));
                    }
                }

            } catch (StorageApiException e) {
                e.printStackTrace();
                failed++;
            }

               for(i=0;i<fileList.size();i++)
                Log.v("Download",fileList.get(i).getSourcePath() +" "+fileList.get(i).getDestinationFolder() +" "+fileList.get(i).getName()+" "+fileList.get(i).getType());


            // Phase two: everything is written below the external storage Download directory.
            java.io.File root=new java.io.File(Environment.getExternalStorageDirectory().getAbsolutePath());
            java.io.File downloadDir=new java.io.File(root.getPath() + "/Download");

            progressListener=new SimpleProgressListener();
            // This single publish starts the once-a-second notification timer on the UI thread.
            publishProgress(0);
            for (i = 0; i < fileList.size(); i++) {

                if(fileList.get(i).getType().contains("dir")) {

                    String target = root.getPath() + "/Download/" + fileList.get(i).getDestinationFolder()+
                            fileList.get(i).getName();
                    // The canonical-path check keeps a created folder inside Download even if a
                    // remote name contains '..' segments.
                    if (isInsideFolder(downloadDir, target))
                        new java.io.File(target).mkdir();
                }
                else if(fileList.get(i).getType().contains("file")) {
                    String destination = root.getPath() + "/Download/" + fileList.get(i).getDestinationFolder();
                    // Both the folder and the final file path must resolve inside Download;
                    // otherwise the entry is skipped and not counted as a failure.
                    if (isInsideFolder(downloadDir, destination)
                            && isInsideFolder(downloadDir, destination + fileList.get(i).getName()))
                    try {
                        // The listener adds up transferred bytes for the timer, and its isCanceled
                        // reports the service's canceled flag.
                        api.filesDownload(myList.get(0).getId(), fileList.get(i).getSourcePath(),
                                destination,progressListener);

                    } catch (StorageApiException e) {
                        e.printStackTrace();
                        failed++;
                    }
                }

                // Incremented for every entry, including folders and skipped files, so the timer's
                // index moves through the whole list.
                processedCount++;
            }
            // 0 means every listing and download call succeeded.
            return failed;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Posts the initial notification before background work begins.
            mBuilder.setProgress(lenght, 0, false);
            mNotifyManager.notify(id, mBuilder.build());
        }

        protected void onProgressUpdate(Integer... progress) {

            // Each call schedules a new timer task; doInBackground publishes once, so a single
            // task is active.
            progressTask = new TimerTask() {
                @Override
                public synchronized void run() {
                    // After a stop or completion, the task returns without touching the
                    // notification.
                    if (canceled)
                        return;
                    elapsedSeconds++;
                    // Reads the background counter once, so the check and the lookups below use
                    // the same index.
                    int processed = processedCount;

                    // Once every entry is processed, the text is left unchanged and only
                    // re-posted.
                    if (processed != fileList.size()) {
                        // Single-file mode shows the done and total size of that file. Otherwise
                        // the text shows the overall size, the current entry's size and the
                        // listener's running byte total.
                        if(fileList.size()==1&&downloadTypes.get(0).contains("file")) {
                            String sizes = "MB", speeds = "KB";
                            // Sizes start in MB: a suma of 3,145,728 bytes gives 3.00.
                            double size = suma / 1048576.0, size2 = progressListener.getTotal() / 1048576.0;
                            double speed = (progressListener.getTotal() / 1024.0) / elapsedSeconds;

                            // Above 1024 MB both values switch to GB, and below 1 MB they switch
                            // to KB. For example, a 524,288-byte total is 0.5 MB and is shown as
                            // 512.00KB.
                            if (size > 1024) {
                                sizes = "GB";
                                size2 = size2 / 1024;

                                size = size / 1024;
                            } else if (size < 1) {
                                size = size * 1024;

                                size2 = size2 * 1024;

                                sizes = "KB";
                            }

                            // Speed starts in KB/s: 2,097,152 bytes after 2 ticks is 1024 KB/s,
                            // which is not above 1024, so it stays in KB. Faster rates switch to
                            // MB/s.
                            if (speed > 1024) {
                                speeds = "MB";
                                speed = speed / 1024;
                            }
                            // Integer division sets the bar's maximum and position in whole MB.
                            mBuilder.setProgress((int) (suma / (1024 * 1024)), (int) (progressListener.getTotal() / (1024 * 1024)), false);
                            mBuilder.setContentTitle(fileList.get(processed).getName());
                            mBuilder.setContentText(String.format("Downloading %.2f" + sizes + "/%.2f" + sizes , size, size2));
                            mBuilder.setContentInfo(String.format("Speed:%.2f" + speeds + "/s", speed));


                            }
                       else {
                            String sizealls="MB",sizes="MB",speeds="KB";
                            // sizeall is the total of all files, size is the current entry's
                            // length (0 for folders), and size2 is the listener's running byte
                            // total.
                            double sizeall=suma/1048576.0,size=fileList.get(processed).getLength()/1048576.0,size2=progressListener.getTotal()/1048576.0;
                            double speed=(progressListener.getTotal()/1024.0)/elapsedSeconds;

                            if(sizeall>1024)
                            {
                                sizealls="GB";
                                sizeall=sizeall/1024;
                            }
                            else if(sizeall<1)
                            {
                                sizeall=sizeall*1024;

                                sizealls="KB";
                            }

                            if(size>1024)
                            {
                                sizes="GB";
                                size=size/1024;

                                size2=size2/1024;
                            }
                            else if(size<1)
                            {
                                size=size*1024;

                                size2=size2*1024;
                                sizes="KB";

                            }

                            if(speed>1024)
                            {
                                speeds="MB";
                                speed=speed/1024;
                            }
                            // In multi-item mode the bar counts entries: processed out of
                            // fileList.size().
                            mBuilder.setProgress(fileList.size(), processed, false);
                            mBuilder.setContentTitle(fileList.get(processed).getName());

                            mBuilder.setContentText(String.format("Downloading %.2f" + sizealls +
                                    "  %.2f" + sizes + "/%.2f" + sizes, sizeall, size, size2));

                            mBuilder.setContentInfo(String.format("Speed:%.2f" + speeds + "/s", speed));


                        }

                    }


                    // Only API 16 uses build(); every other version uses getNotification().
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN)
                        notification = mBuilder.build();

                    else {
                        notification = mBuilder.getNotification();
                    }
                    // The ongoing and no-clear flags stop the user from dismissing the progress
                    // notification.
                    notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                    mNotifyManager.notify(id, notification);
                }
            };

            // Runs at once, then every 1000 ms on the Timer's own thread.
            timer.schedule(progressTask, 0L, 1000);

            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Locking the task waits for a run() in progress, so no progress update can overwrite
            // the final message below.
            synchronized (progressTask) {
                canceled = true;
            }
            // Stops the timer thread and resets the counters in case this service instance is
            // started again.
            timer.cancel();
            elapsedSeconds =0;
            processedCount =0;

        // Skipped after a user stop, which has already posted 'Download stopped'.
        if(mesaj==0) {
            // Success needs zero failures and a connected network; any other outcome is reported
            // as a connection error.
            if (haveNetworkConnection() && result == 0) {
                mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mBuilder = new NotificationCompat.Builder(DownloadFile.this);
                mBuilder.setPriority(Notification.PRIORITY_MAX).setWhen(0);
                mBuilder.setContentText("Download complete");
                mBuilder.setContentTitle("Download complete");
                mBuilder.setContentInfo("");
                // setProgress(0, 0, false) removes the bar from the final notification.
                mBuilder.setProgress(0, 0, false).setSmallIcon(R.drawable.upload);
                mNotifyManager.notify(id, mBuilder.build());
            } else {
                mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mBuilder = new NotificationCompat.Builder(DownloadFile.this);
                mBuilder.setPriority(Notification.PRIORITY_MAX).setWhen(0);
                mBuilder.setContentText("Download failed");
                mBuilder.setContentTitle("Connection error");
                mBuilder.setContentInfo("");
                mBuilder.setProgress(0, 0, false).setSmallIcon(R.drawable.upload);
                mNotifyManager.notify(id, mBuilder.build());
            }
            // The service stops itself once the result is posted.
            Intent stopService = new Intent(DownloadFile.this, DownloadFile.class);
            stopService(stopService);
        }
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        mIsServiceRunning = false;
    }

    @Override
    public IBinder onBind(Intent intext) {
        return null;
    }

    /**
     * Resolves both paths canonically, which handles '.', '..' and symlinks, then accepts the base
     * itself or anything below it. The separator suffix stops '/x/Download2' from matching
     * '/x/Download'. An IOException counts as outside.
     */
    private boolean isInsideFolder(java.io.File base, String path) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = new java.io.File(path).getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + java.io.File.separator);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * True when any network reported as WIFI or MOBILE is connected; other network types are
     * ignored.
     */
    private boolean haveNetworkConnection() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo[] = cm.getAllNetworkInfo();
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


    /**
     * Running byte count for the timer's display. One instance serves all files, so total keeps
     * growing across downloads.
     */
    class SimpleProgressListener implements ProgressListener {

        private long total=0;

        @Override
        public void transferred(long bytes) {
            // bytes is a delta and is added to the running total.
            setTotal(total+bytes);
        }

        @Override
        public void setTotal(long bytes) {
            // Overwrites the running count instead of adding to it.
            total = bytes;
        }

        public long getTotal()
        {
            return total;
        }

        @Override
        public boolean isCanceled() {
            // Reports the service's canceled flag, set by the Cancel action or on completion.
            return canceled;
        }
    }

}
