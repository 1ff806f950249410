package ro.privavel.digistoragefoldercopy.Proiect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

import ro.privavel.digistoragefoldercopy.R;

public class MeniuTest extends AppTest {

    @Test
    public void deleteRemovesTheSelectedItems() throws Exception {
        put("a.txt", "a");
        put("b.txt", "bb");
        put("docs/c.txt", "c");
        prefs().edit().putInt("Sort", 1).commit();
        Meniu meniu = openStorage();
        System.out.println(rows(meniu));
        select(meniu, 0, 2);
        action(meniu, R.id.delete);
        System.out.println(rows(meniu));
        assertFalse(Files.exists(store.resolve("docs")));
        assertFalse(Files.exists(store.resolve("b.txt")));
        assertTrue(Files.exists(store.resolve("a.txt")));
        menu(meniu, R.id.help);
    }
}
