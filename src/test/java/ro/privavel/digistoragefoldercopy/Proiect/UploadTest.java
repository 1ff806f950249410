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
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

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
        sd = tmp.newFolder("sdcard").toPath();
        ShadowEnvironment.setExternalStorageDirectory(sd);
    }

    Path local(String path, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(path.hashCode()).nextBytes(bytes);
        Files.createDirectories(sd.resolve(path).getParent());
        return Files.write(sd.resolve(path), bytes);
    }

    void age(String path, long hours) {
        sd.resolve(path).toFile().setLastModified(System.currentTimeMillis() - hours * 3600000);
    }

    static SdCard sdCard(Meniu meniu) {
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
        ServiceController<Upload> upload = Robolectric.buildService(Upload.class, startedService())
                .create().startCommand(0, 1);
        while (tasks.get() > 0) {
            Thread.sleep(5);
        }
        ((Timer) ReflectionHelpers.getField(upload.get(), "timer")).cancel();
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
        age("zeta", 65 * 24);
        age("b.txt", 50);
        age("A.txt", 3);
        SdCard sdCard = sdCard(openStorage());

        List<String> root = rows(sdCard);
        assertEquals("[zeta | 1.00  KB, modified 2 months ago, A.txt | 5 B, modified 3 hours ago, "
                + "b.txt | 2.00  KB, modified 2 days ago]", root.toString());
        tap(sdCard, 0);
        assertEquals("zeta", title(sdCard));
        assertEquals("[inner.txt | 1.00  KB, modified less than a minute ago]",
                rows(sdCard).toString());
        sdCard.findViewById(R.id.back).performClick();
        assertEquals(root, rows(sdCard));
        sdCard.findViewById(R.id.back).performClick();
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
        select(sdCard, 1);
        action(sdCard, R.id.select_all);
        ((ListView) sdCard.findViewById(R.id.listView)).setItemChecked(2, false);
        action(sdCard, R.id.upload_file);
        startUpload();
        settle();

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
        try (RandomAccessFile big = new RandomAccessFile(sd.resolve("big.bin").toFile(), "rw")) {
            big.setLength(10240L * 1000000); // the whole quota, in the app's megabytes
        }
        Path small = local("small.txt", 4);
        SdCard sdCard = sdCard(openStorage());
        tap(sdCard, 0);
        assertEquals("Size too big ", ShadowToast.getTextOfLatestToast());

        network(false, true);
        prefs().edit().putBoolean("UW", true).commit();
        tap(sdCard, 1);
        assertEquals("Only wifi accepted ", ShadowToast.getTextOfLatestToast());
        assertNull(startedService());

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
        Intent cancel = shadowOf(posted().get(0).actions[0].actionIntent).getSavedIntent();
        settle();

        upload.withIntent(cancel).startCommand(0, 2);
        assertEquals("[Upload: Upload stopped]", notifications());
    }
}
