/*
 * Base class for Robolectric tests. Before each test it writes an account file and an avatar into
 * a temporary folder, starts StorageServer there and points the app at it through the storage.url
 * property, so StorageApi talks to it over local HTTP. AsyncTasks are counted by a replaced
 * executor and still run on real threads, which is why settle() loops, idling the main looper
 * until the count is zero. The static helpers act as a user: login and openStorage start screens,
 * next() launches whatever the app requested, and rows, title and notifications read back what is
 * shown.
 */
package ro.privavel.digistoragefoldercopy.Proiect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.view.ActionMode;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import ro.privavel.digistoragefoldercopy.R;
import stub.StorageServer;

/**
 * Runs the app under Robolectric against a stub storage server in a temporary folder, with helpers
 * that act as the user and wait for the app's background tasks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ParcelingContext.class)
public abstract class AppTest {

    /** Hands a started service its own parcelled copy of the intent, as Android does. */
    @Implements(className = "android.app.ContextImpl")
    public static class ParcelingContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            // Parcelling and unparcelling hands the service a separate Intent, so an extra that
            // cannot be parcelled, or a later change to the caller's intent, shows up in tests as
            // it would on a device.
            Parcel parcel = Parcel.obtain();
            service.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            return super.startService(copy);
        }
    }

    /**
     * These are the values login() types, and startServer writes the same pair into the account
     * file.
     */
    static final String EMAIL = "ana@example.com";
    static final String PASSWORD = "secret";

    /** AsyncTasks started and not yet done; they still run on the real thread pool. */
    static final AtomicInteger tasks = new AtomicInteger();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    StorageServer server;
    /** The stub's stored files: the storage's "/". */
    Path store;

    @Before
    public void startServer() throws IOException {
        Path dir = tmp.getRoot().toPath();
        Files.write(dir.resolve("account.properties"), ("email=" + EMAIL + "\npassword=" + PASSWORD
                + "\nfirstName=Ana\nlastName=Pop\nquotaMB=10240\npicture=avatar.png\nmountName=Cloud\n")
                .getBytes(StandardCharsets.UTF_8));
        Files.copy(Paths.get("src/main/res/drawable/file_icon.png"), dir.resolve("avatar.png"));
        store = dir.resolve("files");
        // Port 0 is read back through getPort() below, so the URL uses whatever port the server
        // reports.
        server = new StorageServer(0, dir);
        server.start();
        // storage.url is a JVM-wide property, so it must be set before the test creates any
        // client.
        System.setProperty("storage.url", "http://127.0.0.1:" + server.getPort());
        network(true, false);
        // The counter rises on submit, before the task reaches the pool, and falls in finally even
        // if the task throws, so settle() never sees zero while a task is queued or running.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
    }

    /** Sets which networks the phone reports connected. */
    static void network(boolean wifi, boolean mobile) {
        ShadowConnectivityManager shadow = shadowOf((ConnectivityManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        shadow.clearAllNetworks();
        String[] names = {"MOBILE", "WIFI"};
        boolean[] connected = {mobile, wifi};
        // Index 0 is TYPE_MOBILE and 1 is TYPE_WIFI, matching the names array; each gets a
        // NetworkInfo whose connected flag comes from the arguments.
        for (int type = 0; type < 2; type++) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(connected[type] ? DetailedState.CONNECTED
                    : DetailedState.DISCONNECTED, type, 0, true, connected[type]);
            // The type name is set by reflection because newInstance takes none, so getTypeName()
            // returns MOBILE or WIFI.
            ReflectionHelpers.setField(info, "mTypeName", names[type]);
            shadow.setNetworkInfo(type, info);
            shadow.addNetwork(ShadowNetwork.newInstance(type + 1), info);
        }
    }

    /** A phone without a mobile radio reports no mobile network at all. */
    static void noMobileRadio() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ShadowConnectivityManager.class,
                "networkTypeToNetworkInfo")).remove(ConnectivityManager.TYPE_MOBILE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    Path put(String path, String text) throws IOException {
        // path is relative to store: put("a/b.txt", "x") creates store/a if needed and writes
        // b.txt in UTF-8, replacing any existing content.
        Path p = store.resolve(path);
        Files.createDirectories(p.getParent());
        return Files.write(p, text.getBytes(StandardCharsets.UTF_8));
    }

    SharedPreferences prefs() {
        // This is the preferences file the activities use, so tests can read or seed what login
        // and Settings store.
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserData", 0);
    }

    /** Waits until no AsyncTask is pending and the main looper has nothing left to do. */
    static void settle() {
        // Gives up after 30 s, so a task that never ends fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Idling runs posted results such as onPostExecute, which may start more tasks, so the
            // loop exits only when both checks pass together.
            shadowOf(Looper.getMainLooper()).idle();
            if (tasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("background work did not finish");
    }

    /** Starts the activity that the app last asked for, checking that it is of the given class. */
    static <T extends Activity> T next(Class<T> type) {
        // getNextStartedActivity consumes the recorded intent, so successive calls handle launches
        // in the order they happened.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The recorded intent is passed on, so the new activity sees the extras the app sent.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    static List<Notification> posted() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The posted notifications as "title: text". */
    static String notifications() {
        List<String> all = new ArrayList<>();
        for (Notification n : posted()) {
            all.add(n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT));
        }
        return all.toString();
    }

    /** Fills MainActivity's form and logs in. */
    static User login(String user, String password, boolean keep) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.username)).setText(user);
        ((EditText) main.findViewById(R.id.password)).setText(password);
        // The box is always toggled once and toggled back when keep is false, so both paths go
        // through its click handling.
        main.findViewById(R.id.keep).performClick();
        if (!keep) {
            main.findViewById(R.id.keep).performClick();
        }
        main.findViewById(R.id.login).performClick();
        return next(User.class);
    }

    /** From the start: logs in and taps the storage row, reaching Meniu at "/". */
    static Meniu openStorage() {
        User user = login(EMAIL, PASSWORD, false);
        tap(user, 0);
        return next(Meniu.class);
    }

    static void tap(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // A null view still fires the list's item click listener, with id equal to position;
        // settle() then waits for any loading that starts.
        list.performItemClick(null, position, position);
        settle();
    }

    /** Long-press selection: checks the rows, which starts the list's multi-choice action mode. */
    static void select(Activity activity, int... positions) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        for (int position : positions) {
            list.setItemChecked(position, true);
        }
    }

    /** Taps an item of the selection's action mode. */
    static void action(Activity activity, int itemId) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // The action mode and its callback are private fields of the list, so they are read by
        // reflection, and the callback is invoked directly, as a tap would.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertNotNull("no selection", mode);
        ActionMode.Callback callback = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(itemId));
        settle();
    }

    /** Taps an item of Meniu's menu button. */
    static void menu(Activity activity, int itemId) {
        activity.findViewById(R.id.over).performClick();
        // The shadow records the popup that the menu button just opened, so its listener can be
        // called with the chosen item.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        settle();
    }

    /** What the listing shows: each row's name and size line. */
    static List<String> rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with no recycled view, so the text read is exactly what the
            // adapter binds for that position.
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.titlu)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.size)).getText());
        }
        return rows;
    }

    static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }
}
