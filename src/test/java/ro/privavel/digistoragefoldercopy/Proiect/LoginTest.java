/*
 * Covers log in, auto log in and the Settings screen by driving the activities. login or
 * MainActivity starts the flow, and next picks up the activity the app opened. The preferences
 * Username, Password, autlog and DW carry state from one screen, and one launch, to the next, and
 * the tests check them at each step.
 */
package ro.privavel.digistoragefoldercopy.Proiect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ro.privavel.digistoragefoldercopy.R;

/** Log in, auto log in, Settings. */
public class LoginTest extends AppTest {

    @Test
    public void logInShowsTheStorageAndTheUser() throws Exception {
        Files.createDirectories(store);
        try (RandomAccessFile big = new RandomAccessFile(store.resolve("big.bin").toFile(), "rw")) {
            // 2048 × 1024 × 1024 is 2147483648 bytes, which the storage row shows as 2 GB used of
            // 10 GB.
            big.setLength(2048L * 1024 * 1024);
        }
        User user = login(EMAIL, PASSWORD, true);

        assertEquals("[Cloud | 2 GB used of 10 GB]", rows(user).toString());
        assertEquals("Cloud", title(user));
        TextView name = (TextView) user.findViewById(R.id.user);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("Ana Pop", name.getText().toString());
        assertNotNull(((ImageView) user.findViewById(R.id.img)).getDrawable());
        // Logging in with the third argument true leaves autlog set and the email stored as
        // Username.
        assertTrue(prefs().getBoolean("autlog", false));
        assertEquals(EMAIL, prefs().getString("Username", ""));
    }

    @Test
    public void wrongPasswordReturnsToTheForm() {
        login(EMAIL, "wrong", false);

        next(MainActivity.class);
        assertEquals("Username or password incorrect", ShadowToast.getTextOfLatestToast());
        // The default "x" tells a stored empty password apart from a missing key.
        assertEquals("", prefs().getString("Password", "x"));
    }

    @Test
    public void autoLogInSkipsTheFormUnlessLoggedOut() {
        // With autlog, Username and Password stored, MainActivity finishes at once and opens User
        // without showing the form.
        prefs().edit().putBoolean("autlog", true).putString("Username", EMAIL)
                .putString("Password", PASSWORD).commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        User user = next(User.class);
        assertEquals("Ana Pop", ((TextView) user.findViewById(R.id.user)).getText().toString());

        Intent loggedOut = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("Log_Out", true);
        // The Log_Out extra keeps MainActivity open and starts nothing, even though autlog is
        // still stored.
        main = Robolectric.buildActivity(MainActivity.class, loggedOut).setup().get();
        assertFalse(main.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // With the server stopped, auto log in still opens User. User fails to fetch the user info
        // and returns to MainActivity with a toast, while the stored password is kept.
        server.stop();
        Robolectric.buildActivity(MainActivity.class).setup();
        next(User.class);
        next(MainActivity.class);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("getUserInfo failed"));
        assertEquals(PASSWORD, prefs().getString("Password", ""));
    }

    @Test
    public void settingsStoreTheRulesGoBackAndLogOut() {
        User user = login(EMAIL, PASSWORD, false);
        user.findViewById(R.id.settings).performClick();
        Settings settings = next(Settings.class);
        CheckBox dw = (CheckBox) settings.findViewById(R.id.dw);
        assertFalse(dw.isChecked());
        dw.performClick();
        assertTrue(prefs().getBoolean("DW", false));
        // The back button leads to User. Tapping its first row opens Meniu, whose menu reaches
        // Settings again with DW still checked.
        settings.findViewById(R.id.back).performClick();

        tap(next(User.class), 0);
        menu(next(Meniu.class), R.id.settings);
        settings = next(Settings.class);
        assertTrue(((CheckBox) settings.findViewById(R.id.dw)).isChecked());
        settings.onBackPressed();
        // Leaving Settings with the system back returns to Meniu at the root path.
        assertEquals("/", next(Meniu.class).getIntent().getStringExtra("Path"));

        // Log out sets both Username and Password to empty, and the MainActivity it opens stays on
        // the form.
        Robolectric.buildActivity(Settings.class).setup().get().findViewById(R.id.logout).performClick();
        assertEquals("", prefs().getString("Username", "x"));
        assertEquals("", prefs().getString("Password", "x"));
        assertFalse(next(MainActivity.class).isFinishing());
    }
}
