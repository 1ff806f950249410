/*
 * Drives the download path end to end under Robolectric. A test fills the stub store, then taps or
 * selects rows in Meniu, and the app asks for a DownloadFile service. nextService picks that
 * request up, and download runs it to its end before the saved tree and the final notification are
 * checked. download fixes the order of the service's background work, main-looper progress update,
 * Timer tick and result, so every test sees the same final notification. tree turns a folder into
 * a sorted path-to-content map, so a store folder and the phone's Download folder can be compared
 * whole.
 */
package ro.privavel.digistoragefoldercopy.Proiect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ro.privavel.digistoragefoldercopy.Proiect.Download.DownloadFile;
import ro.privavel.digistoragefoldercopy.R;

public class DownloadTest extends AppTest {

    /** The phone's Download/ folder, which a device already has. */
    static Path downloads() throws IOException {
        // createDirectories returns the path whether or not the folder already exists, so a test
        // can call this before or after the app writes to it.
        return Files.createDirectories(Environment.getExternalStorageDirectory().toPath().resolve("Download"));
    }

    /** Every folder and file under root, a file with its bytes, by relative path. */
    static Map<String, String> tree(Path root) throws IOException {
        // Keys are relative, so trees under two different roots can compare equal. The root itself
        // maps "" to "/", and the TreeMap keeps a failing assertion's message sorted by path.
        Map<String, String> tree = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                // Folders map to "/" and files to their byte list, so a file with different bytes,
                // or a folder where a file should be, makes the maps unequal.
                tree.put(root.relativize(p).toString(), Files.isDirectory(p) ? "/" : Arrays.toString(Files.readAllBytes(p)));
            }
        }
        return tree;
    }

    static Notification latest() {
        // Takes the first entry of posted() as the notification to inspect.
        return posted().get(0);
    }

    /**
     * Runs the DownloadFile the app started to its end in a fixed order: its task's work, its
     * progress update (which starts the Timer, whose first tick notifies at once), that tick, then
     * its result, which cancels the Timer. So no tick overwrites the result and no thread is left.
     * On the way it checks that the progress notification's Cancel restarts it without extras.
     */
    static DownloadFile download() throws Exception {
        Intent intent = nextService();
        assertEquals(DownloadFile.class.getName(), intent.getComponent().getClassName());
        // Robolectric creates the service and delivers the intent as start id 1, which sets off
        // the runner task.
        DownloadFile service = Robolectric.buildService(DownloadFile.class, intent).create().startCommand(0, 1).get();
        // The progress notification is already posted here. Its first action must be Cancel, and
        // its intent must carry no extras, the case that startedWithoutExtrasAsByCancelItStops
        // covers.
        Notification.Action cancel = latest().actions[0];
        assertEquals("Cancel", cancel.title.toString());
        assertNull(shadowOf(cancel.actionIntent).getSavedIntent().getExtras());
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(service, "runner");
        // Blocks until the background work ends, failing after 30 seconds instead of hanging.
        task.get(30, TimeUnit.SECONDS);
        // The progress update is posted to the main looper. Running one task at a time stops as
        // soon as progressTask exists, before the result can run.
        while (ReflectionHelpers.getField(service, "progressTask") == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        long end = System.currentTimeMillis() + 30000;
        // The first tick comes from the Timer thread, so this polls every 5 ms, for up to 30 s,
        // for a notification with the ongoing flag.
        while ((latest().flags & Notification.FLAG_ONGOING_EVENT) == 0) {
            assertTrue("no progress tick", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        // Only now is the result let through, after the tick, so the final notification is the one
        // checked.
        settle();
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        return service;
    }

    static Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void tappingAFileDownloadsIt() throws Exception {
        put("notes.txt", "hello notes");
        Path download = downloads();
        Meniu meniu = openStorage();
        noMobileRadio();
        tap(meniu, 0);
        Object progress = ReflectionHelpers.getField(ReflectionHelpers.getField(download(), "runner"), "progressListener");
        assertEquals("hello notes", new String(Files.readAllBytes(download.resolve("notes.txt"))));
        // "hello notes" is 11 bytes, so the runner's progress listener must report a total of 11.
        assertEquals(11L, (long) ReflectionHelpers.callInstanceMethod(progress, "getTotal"));
        assertEquals("[Download complete: Download complete]", notifications());
    }

    @Test
    public void selectedFilesAndAFolderAreSavedAsATree() throws Exception {
        put("a.txt", "A");
        byte[] bytes = new byte[20000];
        new Random(7).nextBytes(bytes);
        Files.write(store.resolve("b.bin"), bytes);
        put("docs/c.txt", "C");
        put("docs/sub/d.txt", "DDD");
        put("docs/sub/e.txt", "E");
        put("other/x.txt", "not chosen");
        // Sort 1 makes the rows read docs, other, a.txt, b.bin, as the next assertion checks for
        // the first three.
        prefs().edit().putInt("Sort", 1).commit();
        Path download = downloads();
        Meniu meniu = openStorage();
        assertTrue(rows(meniu).toString().startsWith("[docs | , other | , a.txt | "));
        // Positions 2, 0 and 3 are a.txt, docs and b.bin, so other stays unselected.
        select(meniu, 2, 0, 3);
        action(meniu, R.id.downlod);
        download();
        // other was not chosen, so it is removed from the store before the whole store is compared
        // with the Download folder.
        Files.delete(store.resolve("other/x.txt"));
        Files.delete(store.resolve("other"));
        assertEquals(tree(store), tree(download));
        assertEquals("[Download complete: Download complete]", notifications());
        // Selecting b.bin alone and downloading again checks the request's Length2 extra, which
        // carries its 20000 bytes. This service is never run.
        select(meniu, 3);
        action(meniu, R.id.downlod);
        assertEquals("[20000]", nextService().getSerializableExtra("Length2").toString());
    }

    @Test
    public void aFolderInAFolderWithBracketsInItsNameIsSavedAsATree() throws Exception {
        put("my (1)/docs/sub/d.txt", "D");
        Path download = downloads();
        Meniu meniu = openStorage();
        // Opens "my (1)" first, so docs is chosen from inside it and lands in Download as
        // docs/sub/d.txt, without the outer folder.
        tap(meniu, 0);
        select(meniu, 0);
        action(meniu, R.id.downlod);
        download();
        assertEquals(tree(store.resolve("my (1)")), tree(download));
        assertEquals("[Download complete: Download complete]", notifications());
    }

    @Test
    public void aFileOrFolderGoneFromTheServerFailsTheDownload() throws Exception {
        put("a.txt", "A");
        put("docs/c.txt", "C");
        prefs().edit().putInt("Sort", 1).commit();
        Meniu meniu = openStorage();
        // a.txt is deleted after the listing is shown, so its row still exists while the server no
        // longer has it, and the download must report a connection error.
        Files.delete(store.resolve("a.txt"));
        tap(meniu, 1);
        download();
        assertEquals("[Connection error: Download failed]", notifications());
        Files.delete(store.resolve("docs/c.txt"));
        Files.delete(store.resolve("docs"));
        select(meniu, 0);
        action(meniu, R.id.downlod);
        download();
        assertEquals("[Connection error: Download failed]", notifications());
    }

    @Test
    public void withoutNetworkOrOnMobileDataWithWifiOnlyNothingStarts() throws Exception {
        put("a.txt", "A");
        Meniu meniu = openStorage();
        // With no connection at all, the tap only shows a toast. The text has a double space and a
        // trailing space, exactly as the app shows it.
        network(false, false);
        tap(meniu, 0);
        assertTrue(ShadowToast.showedToast("Network connection is  OFF "));
        network(false, true);
        // On mobile data with DW set, the tap is refused with a toast, and neither tap starts a
        // service.
        prefs().edit().putBoolean("DW", true).commit();
        tap(meniu, 0);
        assertEquals("Only wifi accepted ", ShadowToast.getTextOfLatestToast());
        assertNull(nextService());
    }

    @Test
    public void onMobileDataItAsksUntilTheAnswerIsRemembered() throws Exception {
        put("a.txt", "A");
        Meniu meniu = openStorage();
        network(false, true);
        tap(meniu, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download on 3G", shadowOf(dialog).getTitle().toString());
        assertNull(nextService());
        // Ticking remember before confirming stores "3g" as true, and the confirmed tap starts the
        // service with the file's path.
        dialog.findViewById(R.id.remember).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(prefs().getBoolean("3g", false));
        assertEquals("[/a.txt/]", nextService().getStringArrayListExtra("Download").toString());

        // With "3g" remembered, a second tap starts the service at once and shows no new dialog,
        // so the latest dialog is still the first one.
        tap(meniu, 0);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("[/a.txt/]", nextService().getStringArrayListExtra("Download").toString());
    }

    @Test
    public void startedWithoutExtrasAsByCancelItStops() {
        // An intent without extras, as the progress notification's Cancel sends, must post a
        // stopped notification and stop the service.
        Intent cancel = new Intent(RuntimeEnvironment.getApplication(), DownloadFile.class);
        Robolectric.buildService(DownloadFile.class, cancel).create().startCommand(0, 1);
        settle();
        assertEquals("[Download: Download stopped]", notifications());
        assertEquals(DownloadFile.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());
    }
}
