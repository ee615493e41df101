/*
 * Checks that the test application is OreiclApp, that Spanish is the starting language, and that
 * the login screen shows its two field hints and its button in Spanish.
 */
package com.draneren.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test public void launcherShowsTheLoginScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof OreiclApp);
        assertEquals("es", I18n.lang());
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Screens.all returns views in tree order, so the first field is the user and the second
        // the password.
        List<EditText> fields = Screens.all(a, EditText.class);
        assertEquals("Usuario", fields.get(0).getHint().toString());
        assertEquals("Contraseña", fields.get(1).getHint().toString());
        Button go = Screens.all(a, Button.class).get(0);
        assertEquals("Entrar", go.getText().toString());
    }
}
