/*
 * Drives uploads from the phone's storage to the stub store. SdCard lists a temporary
 * external-storage folder, and a tap or selection starts the Upload service with the chosen paths.
 * startUpload or startService then runs the service before the stored files and the final
 * notification are checked. Timing is fixed by hand: startUpload waits for the transfer and swaps
 * in a Timer that never ticks. pipe makes a transfer wait, so a cancel or a second request lands
 * while it runs. The size, wifi-only, mobile-data and failure rules are checked by toasts, dialogs
 * and notifications.
 */
package ro.privavel.digistoragefoldercopy.Proiect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ro.privavel.digistoragefoldercopy.Proiect.Upload.SdCard;
import ro.privavel.digistoragefoldercopy.Proiect.Upload.Upload;
import ro.privavel.digistoragefoldercopy.R;

public class UploadTest extends AppTest {

    /** The phone's external storage. */
    Path sd;

    @Before
    public void phone() throws Exception {
        // Each test gets a fresh folder as external storage, so files from another test never show
        // in SdCard.
        sd = tmp.newFolder("sdcard").toPath();
        ShadowEnvironment.setExternalStorageDirectory(sd);
    }

    Path local(String path, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the path's hash gives a path the same bytes on every run.
        new Random(path.hashCode()).nextBytes(bytes);
        // Parents are created so nested paths such as album/2024/b.jpg can be written directly.
        Files.createDirectories(sd.resolve(path).getParent());
        return Files.write(sd.resolve(path), bytes);
    }

    /**
     * Puts a pipe in place of a file. Its writing end opens once an upload reads the pipe, and
     * that upload then waits, as for a file still being read, until the writer is closed.
     */
    Future<OutputStream> pipe(String path) throws Exception {
        Path pipe = sd.resolve(path);
        // Needs mkfifo on the machine running the tests. waitFor makes sure the pipe exists before
        // it is opened.
        new ProcessBuilder("mkfifo", pipe.toString()).start().waitFor();
        // Opening the writing end blocks until a reader opens the pipe, so the future completes
        // only once the upload has started reading it.
        return ForkJoinPool.commonPool().submit(() -> Files.newOutputStream(pipe));
    }

    static ServiceController<Upload> startService() {
        // Delivers the next intent the app asked for as start id 1.
        return Robolectric.buildService(Upload.class, startedService()).create().startCommand(0, 1);
    }

    void age(String path, long hours) {
        // Moves the modification time back by the given hours, at 3600000 ms per hour.
        sd.resolve(path).toFile().setLastModified(System.currentTimeMillis() - hours * 3600000);
    }

    static SdCard sdCard(Meniu meniu) {
        // The upload button in Meniu opens SdCard.
        meniu.findViewById(R.id.upload).performClick();
        return next(SdCard.class);
    }

    static Intent startedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * Starts the Upload the app asked for and waits for its transfer, leaving progress and result
     * to the main looper. Its timer becomes one that never ticks: a tick runs on the timer's own
     * thread and could land after the final notification, even in a later test.
     */
    static ServiceController<Upload> startUpload() throws Exception {
        ServiceController<Upload> upload = startService();
        // Polls tasks every 5 ms until it is zero, and only then touches the timer.
        while (tasks.get() > 0) {
            Thread.sleep(5);
        }
        ((Timer) ReflectionHelpers.getField(upload.get(), "timer")).cancel();
        // The real timer is cancelled first. The replacement ignores every schedule call, so no
        // later tick can post over the result.
        ReflectionHelpers.setField(upload.get(), "timer", new Timer() {
            @Override
            public void schedule(TimerTask task, long delay, long period) {
            }
        });
        return upload;
    }

    @Test
    public void tappingAFileUploadsItIntoTheMeniuFolder() throws Exception {
        put("docs/old.txt", "old");
        Path photo = local("photo.jpg", 3000);
        Meniu meniu = openStorage();
        // docs is opened first, so the upload lands in docs rather than the root.
        tap(meniu, 0);
        tap(sdCard(meniu), 0);
        startUpload();
        settle();

        byte[] stored = Files.readAllBytes(store.resolve("docs/photo.jpg"));
        assertArrayEquals(Files.readAllBytes(photo), stored);
        assertEquals("[Upload complete: Upload complete]", notifications());
    }

    @Test
    public void sdCardListsFoldersThenFilesAndBackReturnsToMeniu() throws Exception {
        put("a.txt", "a");
        local("zeta/inner.txt", 1536);
        local("b.txt", 2048);
        local("A.txt", 5);
        // 65 × 24 hours shows as 2 months, 50 hours as 2 days and 3 hours as 3 hours. zeta's
        // contents keep their fresh time.
        age("zeta", 65 * 24);
        age("b.txt", 50);
        age("A.txt", 3);
        SdCard sdCard = sdCard(openStorage());

        List<String> root = rows(sdCard);
        // Folders come first, and zeta shows 1.50 KB, the 1536 bytes of inner.txt.
        assertEquals("[zeta | 1.50  KB, modified 2 months ago, A.txt | 5 B, modified 3 hours ago, "
                + "b.txt | 2.00  KB, modified 2 days ago]", root.toString());
        tap(sdCard, 0);
        assertEquals("zeta", title(sdCard));
        assertEquals("[inner.txt | 1.50  KB, modified less than a minute ago]",
                rows(sdCard).toString());
        sdCard.findViewById(R.id.back).performClick();
        assertEquals(root, rows(sdCard));
        sdCard.findViewById(R.id.back).performClick();
        // peek leaves the intent queued, so next can still open the Meniu it starts. The intent
        // carries the root path and the Cloud extra.
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("/ Cloud", back.getStringExtra("Path") + " " + back.getStringExtra("Cloud"));
        assertEquals("[a.txt | 1 B, modified less than a minute ago]",
                rows(next(Meniu.class)).toString());
    }

    @Test
    public void selectedFolderAndFileAreUploadedWithTheirTree() throws Exception {
        put("keep.txt", "k");
        String[] sent = {"album/a.jpg", "album/2024/b.jpg", "album/2024/c.jpg", "note.txt"};
        for (String f : sent) {
            local(f, 700);
        }
        local("skip.txt", 6);
        SdCard sdCard = sdCard(openStorage());
        // Rows are album, note.txt, skip.txt. Select all followed by unchecking position 2 leaves
        // album and note.txt selected.
        select(sdCard, 1);
        action(sdCard, R.id.select_all);
        ((ListView) sdCard.findViewById(R.id.listView)).setItemChecked(2, false);
        action(sdCard, R.id.upload_file);
        startUpload();
        settle();

        // The album tree, including album/2024, is recreated in the store with the same bytes.
        for (String f : sent) {
            assertArrayEquals(f, Files.readAllBytes(sd.resolve(f)),
                    Files.readAllBytes(store.resolve(f)));
        }
        assertFalse(Files.exists(store.resolve("skip.txt")));
        assertEquals("[Upload complete: Upload complete]", notifications());
    }

    @Test
    public void tooBigOrOnMobileDataTheSettingsDecide() throws Exception {
        put("keep.txt", "k");
        // 10240 × 1000000 is 10240000000 bytes. Tapping it at position 0 gives a toast, while
        // small.txt at position 1 is used for the rest of the test.
        try (RandomAccessFile big = new RandomAccessFile(sd.resolve("big.bin").toFile(), "rw")) {
            big.setLength(10240L * 1000000); // the whole quota, in the app's megabytes
        }
        Path small = local("small.txt", 4);
        SdCard sdCard = sdCard(openStorage());
        tap(sdCard, 0);
        assertEquals("Size too big ", ShadowToast.getTextOfLatestToast());

        network(false, true);
        // On mobile data with UW set, the tap is refused, and no service starts.
        prefs().edit().putBoolean("UW", true).commit();
        tap(sdCard, 1);
        assertEquals("Only wifi accepted ", ShadowToast.getTextOfLatestToast());
        assertNull(startedService());

        // Without UW, the mobile-data dialog asks. Remembering and confirming stores "3g" and
        // starts the service with small.txt's path.
        prefs().edit().putBoolean("UW", false).commit();
        tap(sdCard, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Upload on 3G", shadowOf(dialog).getTitle().toString());
        ((CheckBox) dialog.findViewById(R.id.remember)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(prefs().getBoolean("3g", false));
        assertEquals(List.of(small.toString()),
                startedService().getStringArrayListExtra("Upload"));
    }

    @Test
    public void cancelFromTheNotificationStopsTheUpload() throws Exception {
        put("keep.txt", "k");
        local("a.txt", 3);
        tap(sdCard(openStorage()), 0);
        ServiceController<Upload> upload = startUpload();
        // The cancel intent is taken from the first action of the progress notification.
        Intent cancel = shadowOf(posted().get(0).actions[0].actionIntent).getSavedIntent();
        settle();

        // Delivered as start id 2, the cancel stops the upload. Delivering it again as start id 3
        // leaves the same single stopped notification.
        upload.withIntent(cancel).startCommand(0, 2);
        assertEquals("[Upload: Upload stopped]", notifications());
        upload.withIntent(cancel).startCommand(0, 3);
        assertEquals("[Upload: Upload stopped]", notifications());
    }

    @Test
    public void cancelStopsTheEntriesStillToCome() throws Exception {
        local("album/a.jpg", 5);
        // Rows are album and pipe, and both are selected, so the upload blocks on the pipe while
        // the cancel arrives.
        Future<OutputStream> writer = pipe("pipe");
        SdCard sdCard = sdCard(openStorage());
        select(sdCard, 0, 1);
        action(sdCard, R.id.upload_file);
        ServiceController<Upload> upload = startService();
        try (OutputStream held = writer.get(30, TimeUnit.SECONDS)) {
            // An intent without extras, delivered while the pipe's writer is still held, acts as
            // the cancel. Closing the writer afterwards lets the transfer return.
            upload.withIntent(new Intent(sdCard, Upload.class)).startCommand(0, 2);
        }
        settle();

        // album never reaches the store, and the final notification is the stopped one.
        assertFalse(Files.exists(store.resolve("album")));
        assertEquals("[Upload: Upload stopped]", notifications());
    }

    @Test
    public void aRequestDuringAnUploadLeavesItWhole() throws Exception {
        local("album/a.jpg", 5);
        local("note.txt", 4);
        Future<OutputStream> writer = pipe("pipe");
        SdCard sdCard = sdCard(openStorage());
        // Rows are album, note.txt and pipe. album and pipe are selected, and tapping note.txt
        // asks for a second upload.
        select(sdCard, 0, 2);
        action(sdCard, R.id.upload_file);
        tap(sdCard, 1);
        ServiceController<Upload> upload = startService();
        try (OutputStream held = writer.get(30, TimeUnit.SECONDS)) {
            // The second request arrives while the pipe is held open. note.txt never reaches the
            // store, while the first upload still completes.
            upload.withIntent(startedService()).startCommand(0, 2);
        }
        settle();

        assertTrue(Files.exists(store.resolve("pipe")));
        assertTrue(Files.exists(store.resolve("album/a.jpg")));
        assertFalse(Files.exists(store.resolve("note.txt")));
        assertEquals("[Upload complete: Upload complete]", notifications());
    }

    @Test
    public void progressShowsTheBytesOfTheFileBeingSent() throws Exception {
        // Two files of 1 << 20 = 1048576 bytes each, so the notification shows 2.00MB in all and
        // 1.00MB of 1.00MB for the file.
        local("a.bin", 1 << 20);
        local("b.bin", 1 << 20);
        SdCard sdCard = sdCard(openStorage());
        select(sdCard, 0, 1);
        action(sdCard, R.id.upload_file);
        ServiceController<Upload> upload = startUpload();
        shadowOf(Looper.getMainLooper()).runOneTask(); // the progress update
        // a tick after the last entry, before the result stops the timer
        ((TimerTask) ReflectionHelpers.getField(upload.get(), "progressTask")).run();
        assertEquals("[a.bin: Uploading 2.00MB 1.00MB/1.00MB]", notifications());
        // The result then replaces the progress with the complete notification.
        settle();
        assertEquals("[Upload complete: Upload complete]", notifications());
    }

    @Test
    public void droppedNetworkServerErrorOrBadLoginReportTheUploadFailed() throws Exception {
        put("docs/old.txt", "old");
        local("a.txt", 3);
        Meniu meniu = openStorage();
        tap(meniu, 0);
        SdCard sdCard = sdCard(meniu);
        String failed = "[Connection error: Upload failed]";

        tap(sdCard, 0);
        network(false, false); // off while the upload runs, back before it ends
        startUpload();
        network(true, false);
        settle();
        assertEquals(failed, notifications());

        // Deleting the target folder, and later changing the stored password, each end in the same
        // failed notification.
        Files.delete(store.resolve("docs/old.txt"));
        Files.delete(store.resolve("docs")); // removed meanwhile from elsewhere
        tap(sdCard, 0);
        startUpload();
        settle();
        assertEquals(failed, notifications());

        prefs().edit().putString("Password", "changed").commit();
        tap(sdCard, 0);
        startUpload();
        settle();
        assertEquals(failed, notifications());
    }

    @Test
    public void withoutAMobileRadioTapAndSelectionStillUpload() throws Exception {
        Path a = local("a.txt", 3);
        Path b = local("b.txt", 3);
        SdCard sdCard = sdCard(openStorage());
        // With no mobile radio, neither the tap nor the selection asks about mobile data, and each
        // starts the service with just its own path.
        noMobileRadio();
        tap(sdCard, 0);
        assertEquals(List.of(a.toString()), startedService().getStringArrayListExtra("Upload"));
        select(sdCard, 1);
        action(sdCard, R.id.upload_file);
        assertEquals(List.of(b.toString()), startedService().getStringArrayListExtra("Upload"));
    }

    @Test
    public void emptyStorageBackReturnsToMeniu() {
        SdCard sdCard = sdCard(openStorage());
        // An empty external storage lists nothing, and back still returns to Meniu.
        assertEquals(List.of(), rows(sdCard));
        sdCard.findViewById(R.id.back).performClick();
        next(Meniu.class);
    }
}
