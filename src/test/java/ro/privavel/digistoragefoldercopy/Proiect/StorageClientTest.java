/*
 * Checks the storage client against the stub server directly, without the app's screens. It checks
 * that the server starts as a separate process and refuses a wrong password. It checks that a call
 * on a missing path, or a clashing name, throws StorageApiException and changes nothing. It also
 * checks that transfers report every chunk to a ProgressListener and stop, leaving no partial
 * file, once the listener reports canceled. Listener counts the reported bytes and cancels past
 * its limit.
 */
package ro.privavel.digistoragefoldercopy.Proiect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

import ro.privavel.digistoragefoldercopy.Koofr.DefaultClientFactory;
import ro.privavel.digistoragefoldercopy.Koofr.StorageApi;
import ro.privavel.digistoragefoldercopy.Koofr.StorageApiException;
import ro.privavel.digistoragefoldercopy.Koofr.transfer.ProgressListener;
import ro.privavel.digistoragefoldercopy.Koofr.transfer.upload.FileUploadData;

/** The stub storage server and the storage client's own rules. */
public class StorageClientTest extends AppTest {

    /** Cancels once more than a limit has gone through; counts what it was told. */
    static class Listener implements ProgressListener {
        final long limit;
        long total;

        Listener(long limit) {
            this.limit = limit;
        }

        public void setTotal(long total) {
            // Any call of setTotal fails the test, so the client may only report transferred
            // bytes.
            fail("the client keeps no total");
        }

        public void transferred(long bytes) {
            total += bytes;
        }

        public boolean isCanceled() {
            // Cancels once the running total exceeds limit, so a limit of Long.MAX_VALUE never
            // cancels.
            return total > limit;
        }
    }

    @Test
    public void theReadmeCommandStartsTheServerAndRefusesWrongCredentials() throws Exception {
        put("a.txt", "a");
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // Runs the server from its source file with the current JDK's java and the test's
        // temporary root. Errors are merged into the output, so the first printed line can be read
        // either way.
        Process process = new ProcessBuilder(java, "stubs/server/stub/StorageServer.java", "0",
                tmp.getRoot().getPath()).redirectErrorStream(true).start();
        try {
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            // The URL is cut from the first printed line, starting at "http", and the client reads
            // it from storage.url.
            System.setProperty("storage.url", line.substring(line.indexOf("http")));
            assertEquals("a.txt", DefaultClientFactory.create("x", EMAIL, PASSWORD).listFiles("1", "/").get(0).getName());
            try {
                DefaultClientFactory.create("x", EMAIL, "wrong");
                fail("signed in with a wrong password");
            } catch (StorageApiException e) {
                // A refused login surfaces as a StorageApiException whose message contains the 401
                // status.
                assertTrue(e.getMessage(), e.getMessage().contains("401"));
            }
        } finally {
            process.destroy();
        }
    }

    @Test
    public void missingPathsAndNamesAreErrors() throws Exception {
        StorageApi api = DefaultClientFactory.create("x", EMAIL, PASSWORD);
        put("docs/a.txt", "a");
        String[] calls = {"list", "remove", "rename", "copy", "mkdir"};
        for (String call : calls) {
            try {
                switch (call) {
                    case "list": api.listFiles("1", "/nope/"); break;
                    case "remove": api.removePath("1", "/nope"); break;
                    case "rename": api.renamePath("1", "/nope", "b"); break;
                    // Copying /docs into its own child must fail, as must creating docs where it
                    // already exists.
                    case "copy": api.copyPath("1", "/docs", "1", "/docs/inner"); break;
                    default: api.createFolder("1", "/", "docs");
                }
                fail(call + " did not fail");
            } catch (StorageApiException expected) {
            }
        }
        // None of the failed calls added anything: /docs/ still holds only a.txt.
        assertEquals(1, api.listFiles("1", "/docs/").size());
    }

    @Test
    public void transfersReportProgressAndStopWhenCanceled() throws Exception {
        // 3 << 20 is 3145728 bytes, more than the 1048576 (1 << 20) past which the cancelling
        // listeners stop.
        byte[] bytes = new byte[3 << 20];
        new Random(1).nextBytes(bytes);
        Files.createDirectories(store);
        Files.write(store.resolve("big.bin"), bytes);
        File local = tmp.newFolder("local");
        StorageApi api = DefaultClientFactory.create("x", EMAIL, PASSWORD);

        Listener whole = new Listener(Long.MAX_VALUE);
        api.filesDownload("1", "/big.bin", local.getPath() + "/", whole);
        // The whole file arrives, and every byte is reported, so the total is 3145728.
        assertEquals(bytes.length, whole.total);
        assertArrayEquals(bytes, Files.readAllBytes(new File(local, "big.bin").toPath()));

        Files.delete(store.resolve("big.bin"));
        try {
            // The local copy is uploaded with a listener that cancels past 1 MiB. The upload must
            // throw and leave nothing in the root listing.
            api.filesUpload("1", "/", new FileUploadData(new File(local, "big.bin").getPath()), new Listener(1 << 20));
            fail("upload not canceled");
        } catch (StorageApiException expected) {
        }
        assertEquals(0, api.listFiles("1", "/").size());

        try {
            // A missing remote file throws, and no nope.bin is left locally, as checked at the
            // end.
            api.filesDownload("1", "/nope.bin", local.getPath(), whole);
            fail("downloaded a missing file");
        } catch (StorageApiException expected) {
        }
        Files.write(store.resolve("big.bin"), bytes);
        File again = tmp.newFolder("again");
        try {
            // A download canceled past 1 MiB throws and must leave no big.bin in the target
            // folder.
            api.filesDownload("1", "/big.bin", again.getPath(), new Listener(1 << 20));
            fail("download not canceled");
        } catch (StorageApiException expected) {
        }
        assertFalse(new File(again, "big.bin").exists());
        assertFalse(new File(local, "nope.bin").exists());
    }
}
