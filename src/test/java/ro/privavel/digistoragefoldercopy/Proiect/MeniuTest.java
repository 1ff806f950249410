/*
 * Exercises the Meniu activity over the stub store: listing and navigating folders, creating,
 * renaming, deleting, copying and moving entries, sorting, searching and help. Each test fills the
 * store with put and opens it with openStorage. It then acts through the list's taps, selections,
 * action-mode items and menu items. It checks both the rows shown and the files on disk, so a
 * change that updates only the screen, or only the store, fails. answer, search and shown drive
 * dialogs and the filter's background results through the main looper.
 */
package ro.privavel.digistoragefoldercopy.Proiect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ro.privavel.digistoragefoldercopy.R;

public class MeniuTest extends AppTest {

    /**
     * Suffix of a file row under 1 KB that was just written. A file row reads name, " | ", byte
     * count and this text, while a folder row shows nothing after the bar.
     */
    static final String NOW = " B, modified less than a minute ago";

    /** Types text into the latest dialog's name field (when given) and presses its positive button. */
    static void answer(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // answer(null) is how the sort dialog is confirmed, leaving any name field as it is.
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.numef)).setText(name);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void browseListsFoldersGoesUpAndNeedsANetwork() throws Exception {
        put("a.txt", "a");
        put("docs/c.txt", "cc");
        prefs().edit().putInt("Sort", 1).commit();
        Meniu meniu = openStorage();
        AtomicInteger changes = new AtomicInteger();
        // The observer is added after the first listing, and the count must stay 0 while the rows
        // are read.
        meniu.adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes.incrementAndGet();
            }
        });
        // Sort 1 puts the folder first. a.txt holds 1 byte, shown before the NOW suffix.
        assertEquals(Arrays.asList("docs | ", "a.txt | 1" + NOW), rows(meniu));
        assertEquals(0, changes.get());
        tap(meniu, 0);
        assertEquals("docs", title(meniu));
        assertEquals(Arrays.asList("c.txt | 2" + NOW), rows(meniu));
        meniu.findViewById(R.id.back).performClick();
        settle();
        assertEquals("Cloud", title(meniu));
        assertEquals(2, rows(meniu).size());
        // At the root, the system back leaves Meniu for User.
        meniu.onBackPressed();
        User user = next(User.class);
        // With no network, opening the storage from User passes through Meniu back to MainActivity
        // with a toast.
        network(false, false);
        tap(user, 0);
        next(Meniu.class);
        next(MainActivity.class);
        assertEquals("No Internet Connection", toast());
        network(true, false);
        // With the network back but a changed stored password, the same toast and return to
        // MainActivity follow.
        prefs().edit().putString("Password", "changed").commit();
        tap(user, 0);
        next(Meniu.class);
        next(MainActivity.class);
        assertEquals("No Internet Connection", toast());
    }

    @Test
    public void createFolderNeedsAName() throws Exception {
        put("a.txt", "a");
        Meniu meniu = openStorage();
        menu(meniu, R.id.new_folder);
        // An empty name shows a toast and creates nothing, so the menu item is opened again for a
        // valid name.
        answer("");
        assertEquals("Write folder name", toast());
        menu(meniu, R.id.new_folder);
        answer("photos");
        assertTrue(Files.isDirectory(store.resolve("photos")));
        assertTrue(rows(meniu).contains("photos | "));
    }

    @Test
    public void renameKeepsTheExtensionOfOneFile() throws Exception {
        put("report.txt", "r");
        put("z.txt", "z");
        put("zz", "z");
        prefs().edit().putInt("Sort", 1).commit();
        Meniu meniu = openStorage();
        // Sort 1 orders the rows report.txt, z.txt, zz. Picking two of them makes rename refuse
        // with a toast.
        select(meniu, 0, 1);
        action(meniu, R.id.rename);
        assertEquals("Renaming multiple files is not possible", toast());
        select(meniu, 0);
        action(meniu, R.id.rename);
        // The field is prefilled with the name before its dot, and the typed name gets ".txt"
        // back, so "final" turns report.txt into final.txt.
        EditText name = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.numef);
        assertEquals("report", name.getText().toString());
        answer("final");
        assertTrue(Files.exists(store.resolve("final.txt")));
        assertFalse(Files.exists(store.resolve("report.txt")));
        assertEquals("final.txt | 1" + NOW, rows(meniu).get(0));
        // zz has no extension, so "plain" becomes the whole new name.
        select(meniu, 2);
        action(meniu, R.id.rename);
        answer("plain");
        assertTrue(Files.exists(store.resolve("plain")));
    }

    @Test
    public void deleteRemovesAFileAndAFolderThenAllSelected() throws Exception {
        put("a.txt", "a");
        put("b.txt", "bb");
        put("c.txt", "c");
        put("docs/c.txt", "c");
        prefs().edit().putInt("Sort", 1).commit();
        Meniu meniu = openStorage();
        // Rows are docs, a.txt, b.txt, c.txt. Finishing the list's action mode through its private
        // field ends this first selection before a new one is made.
        select(meniu, 1);
        ((ActionMode) ReflectionHelpers.getField(meniu.findViewById(R.id.listView), "mChoiceActionMode")).finish();
        // Positions 0 and 2 are docs and b.txt, and the folder is deleted together with its
        // contents.
        select(meniu, 0, 2);
        action(meniu, R.id.delete);
        assertFalse(Files.exists(store.resolve("docs")));
        assertFalse(Files.exists(store.resolve("b.txt")));
        assertTrue(Files.exists(store.resolve("a.txt")));
        assertEquals(Arrays.asList("a.txt | 1" + NOW, "c.txt | 1" + NOW), rows(meniu));
        // After the delete, the rows are a.txt and c.txt. Select all extends the selection to
        // both, so the store ends up empty.
        select(meniu, 1);
        action(meniu, R.id.select_all);
        action(meniu, R.id.delete);
        assertEquals(0, store.toFile().list().length);
    }

    /** Root sorted by name: dest, docs, a.txt. Selects docs and a.txt, then pastes into dest. */
    Meniu pasteIntoDest(int action) throws Exception {
        put("a.txt", "a");
        put("docs/c.txt", "c");
        // dest is an empty folder that sorts first, so a tap at position 0 opens it for the paste.
        Files.createDirectories(store.resolve("dest"));
        prefs().edit().putInt("Sort", 1).commit();
        Meniu meniu = openStorage();
        select(meniu, 1, 2);
        action(meniu, action);
        // After copy or move, the paste button shows and stays while the user opens the target
        // folder.
        assertEquals(View.VISIBLE, meniu.findViewById(R.id.paste_move).getVisibility());
        tap(meniu, 0);
        meniu.findViewById(R.id.paste_move).performClick();
        settle();
        assertTrue(Files.exists(store.resolve("dest/a.txt")));
        assertTrue(Files.exists(store.resolve("dest/docs/c.txt")));
        // The rows are those of dest, where Meniu stays after the paste.
        assertEquals(Arrays.asList("docs | ", "a.txt | 1" + NOW), rows(meniu));
        return meniu;
    }

    /** Selects the folder at position, copies or moves it, opens it and pastes there. */
    static void pasteIntoItself(Meniu meniu, int action, int position) {
        select(meniu, position);
        action(meniu, action);
        // Opens the folder that was just selected, so the paste target is the source itself.
        tap(meniu, position);
        meniu.findViewById(R.id.paste_move).performClick();
        settle();
    }

    @Test
    public void copyPastesIntoAnotherFolderButNotIntoItself() throws Exception {
        Meniu meniu = pasteIntoDest(R.id.copy);
        assertTrue(Files.exists(store.resolve("a.txt")));
        assertTrue(Files.exists(store.resolve("docs/c.txt")));
        // Back from dest returns to the root, where docs is at position 1.
        meniu.onBackPressed();
        settle();
        pasteIntoItself(meniu, R.id.copy, 1);
        // The copy is refused with a toast, and no docs/docs appears.
        assertEquals("Fisierele nu pot fi copiate ", toast());
        assertFalse(Files.exists(store.resolve("docs/docs")));
    }

    @Test
    public void movePastesIntoAnotherFolderButNotIntoItself() throws Exception {
        Meniu meniu = pasteIntoDest(R.id.move);
        assertFalse(Files.exists(store.resolve("a.txt")));
        assertFalse(Files.exists(store.resolve("docs")));
        // After the move, Meniu shows dest with docs at position 0. Moving docs into itself is
        // refused, and its contents stay in place.
        pasteIntoItself(meniu, R.id.move, 0);
        assertEquals("Fisierele nu pot fii mutate ", toast());
        assertTrue(Files.exists(store.resolve("dest/docs/c.txt")));
        assertFalse(Files.exists(store.resolve("dest/docs/docs")));
    }

    @Test
    public void sortBySizeIsKeptForTheNextListing() throws Exception {
        put("b.txt", "bbb");
        put("c.txt", "c");
        put("a.txt", "aa");
        put("k.txt", new String(new char[1536]));
        try (RandomAccessFile big = new RandomAccessFile(store.resolve("big.bin").toFile(), "rw")) {
            // 3L << 30 is 3221225472 bytes, shown as 3.00 GB. k.txt holds 1536 characters of code
            // 0, one byte each, shown as 1.50 KB.
            big.setLength(3L << 30);
        }
        put("docs/x.txt", "xxx");
        put("docs/y.txt", "y");
        Files.createDirectories(store.resolve("docs/sub"));
        Meniu meniu = openStorage();
        menu(meniu, R.id.sort);
        // Choosing size1 in the sort dialog stores Sort as 2.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.size1).performClick();
        answer(null);
        assertEquals(2, prefs().getInt("Sort", 0));
        // By size, folders come first, then files of 1, 2, 3 and 1536 bytes and 3 GiB, with the
        // unit switching from B to KB to GB.
        assertEquals(Arrays.asList("docs | ", "c.txt | 1" + NOW, "a.txt | 2" + NOW, "b.txt | 3" + NOW,
                "k.txt | 1.50  KB, modified less than a minute ago",
                "big.bin | 3.00  GB, modified less than a minute ago"), rows(meniu));
        // The order is kept when docs is opened: sub first, then y.txt (1 B) before x.txt (3 B).
        tap(meniu, 0);
        assertEquals(Arrays.asList("sub | ", "y.txt | 1" + NOW, "x.txt | 3" + NOW), rows(meniu));
    }

    /** Types into the search field and waits for the filter thread's results to be shown. */
    static List<String> search(Meniu meniu, String text, int expected) throws InterruptedException {
        ((EditText) meniu.findViewById(R.id.stext)).setText(text);
        // Returns once the expected number of rows shows, or after the timeout with whatever is
        // shown, so the caller's assertion reports it.
        return shown(meniu, expected);
    }

    static List<String> shown(Meniu meniu, int expected) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds. Each round lets the main looper run the
        // results the filter thread posted.
        for (int i = 0; i < 500 && rows(meniu).size() != expected; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return rows(meniu);
    }

    @Test
    public void searchNarrowsTheListingAndClosesBackToTheBar() throws Exception {
        put("docs/report.txt", "r");
        put("docs/readme.md", "m");
        put("docs/notes.txt", "n");
        Files.createDirectories(store.resolve("empty"));
        prefs().edit().putInt("Sort", 1).commit();
        Meniu meniu = openStorage();
        tap(meniu, 0);
        menu(meniu, R.id.search);
        // Sort 1 lists docs as notes.txt, readme.md, report.txt, and "rep" matches only
        // report.txt.
        assertEquals(Arrays.asList("report.txt | 1" + NOW), search(meniu, "rep", 1));
        // Tapping the filtered row downloads the file it shows, not the file at that position in
        // the full listing.
        tap(meniu, 0);
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("[/docs/report.txt/]", download.getStringArrayListExtra("Download").toString());
        // "re" matches readme.md and report.txt but not notes.txt.
        assertEquals(Arrays.asList("readme.md | 1" + NOW, "report.txt | 1" + NOW), search(meniu, "re", 2));
        select(meniu, 1);
        // Deleting from the filtered list removes report.txt from the store, and the list keeps
        // the filter, leaving only readme.md.
        action(meniu, R.id.delete);
        assertTrue(Files.exists(store.resolve("docs/readme.md")));
        assertFalse(Files.exists(store.resolve("docs/report.txt")));
        assertEquals(Arrays.asList("readme.md | 1" + NOW), shown(meniu, 1));
        // button2 closes the search. The full folder, notes.txt and readme.md, shows again with
        // its title kept and the over view visible.
        meniu.findViewById(R.id.button2).performClick();
        assertEquals(2, shown(meniu, 2).size());
        assertEquals("docs", title(meniu));
        assertEquals(View.VISIBLE, meniu.findViewById(R.id.over).getVisibility());
        meniu.onBackPressed();
        settle();
        // The root rows are docs and empty. After opening empty and opening and closing the
        // search, Settings receives the current folder's path.
        tap(meniu, 1);
        menu(meniu, R.id.search);
        meniu.findViewById(R.id.button2).performClick();
        menu(meniu, R.id.settings);
        assertEquals("/empty/", next(Settings.class).getIntent().getStringExtra("Path"));
    }

    @Test
    public void helpShowsTheHelpDialog() throws Exception {
        Meniu meniu = openStorage();
        menu(meniu, R.id.help);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.textView5));
    }
}
