package ro.privavel.digistoragefoldercopy.Proiect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ro.privavel.digistoragefoldercopy.R;

public class LoginTest extends AppTest {

    @Test
    public void logInShowsTheStorageAndTheUser() throws Exception {
        Files.createDirectories(store);
        try (RandomAccessFile big = new RandomAccessFile(store.resolve("big.bin").toFile(), "rw")) {
            big.setLength(2048L * 1024 * 1024);
        }
        User user = login(EMAIL, PASSWORD, true);

        assertEquals("[Cloud | 2 GB used of 10 GB]", rows(user).toString());
        assertEquals("Cloud", title(user));
        TextView name = (TextView) user.findViewById(R.id.user);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("Ana Pop", name.getText().toString());
        assertNotNull(((ImageView) user.findViewById(R.id.img)).getDrawable());
        assertTrue(prefs().getBoolean("autlog", false));
    }
}
