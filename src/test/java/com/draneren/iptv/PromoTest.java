/*
 * Walks an administrator through the promo banner menu in AdminActivity: publishing the bundled
 * banners, pausing and reactivating one, changing its link, moving it first, adding one from the
 * gallery, and deleting it. Every action is reached by reopening the menu through promos, then
 * picking an item and an action. The test then waits for the action's toast and checks the stored
 * result through find. The network steps run off the test thread, so each check is polled with
 * App.until.
 */
package com.draneren.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PromoTest {

    private static Remote.Promo find(String id) throws Exception {
        // Scans every promo returned for the admin token, and returns null when no id matches; the
        // deletion check at the end relies on that.
        for (Remote.Promo p : Remote.loadPromos(App.adminToken(), false)) if (p.id.equals(id)) return p;
        return null;
    }

    private static void promos(AdminActivity a) throws Exception {
        // Opens the settings dialog from the admin button whose label contains "App: aviso". The
        // dialog then needs to appear before the promos item can be picked.
        for (Button b : Screens.all(a, Button.class)) if (b.getText().toString().contains("App: aviso")) b.performClick();
        App.until(() -> App.dialog() != null && shadowOf(App.dialog()).getTitle().toString().contains("Configuración"));
        App.pick("Promociones / banners");
    }

    @Test public void promosAreAddedListedAndManaged() throws Exception {
        App.reset("admin-phone");
        App.adminSession();
        AdminActivity a = Robolectric.buildActivity(AdminActivity.class).setup().get();
        promos(a);
        App.pick("Añadir / actualizar los 3 banners");
        App.until(() -> String.valueOf(App.toast()).startsWith("3 banners publicados"));
        Remote.Promo p1 = find("consultaplaca1");
        // The published image is the asset's Base64 text, the same as Remote.assetBase64 gives for
        // the same file.
        assertEquals(Remote.assetBase64(a, "promos/b1.jpg"), p1.image);
        assertTrue(find("consultaplaca3").active);

        Remote.click(App.adminToken(), "consultaplaca2");
        // find can throw while the click is still being recorded; that counts as not yet, so
        // polling goes on.
        App.until(() -> { try { return find("consultaplaca2").clicks > 0; } catch (Exception e) { return false; } });
        promos(a);
        long clicks = find("consultaplaca2").clicks;
        // The list item shows the current click count, so the label to pick has to be built from
        // the count just read.
        App.pick("Consulta Placa · Informe desde S/ 5 · 👆 " + clicks + " clics");
        App.pick("Pausar");
        App.until(() -> "Banner pausado".equals(App.toast()));
        assertFalse(find("consultaplaca2").active);
        promos(a);
        // Once paused, the banner's item starts with ⏸️.
        App.pick("⏸️ Consulta Placa · Informe");
        App.pick("Activar");
        App.until(() -> "Banner activado".equals(App.toast()));
        assertTrue(find("consultaplaca2").active);

        promos(a);
        App.pick("Informe desde S/ 5");
        App.pick("Cambiar enlace");
        App.fields().get(0).setText("https://otra.example");
        App.press(DialogInterface.BUTTON_POSITIVE);
        App.until(() -> "Enlace guardado".equals(App.toast()));
        assertEquals("https://otra.example", find("consultaplaca2").url);

        promos(a);
        App.pick("Informe desde S/ 5");
        App.pick("Mostrar primero");
        App.until(() -> "Ahora sale primero".equals(App.toast()));
        // Moving a banner first puts it at index 0 of the loaded list.
        assertEquals("consultaplaca2", Remote.loadPromos(App.adminToken(), false).get(0).id);

        // From the gallery: the picked image comes back as ACTION_GET_CONTENT's result.
        promos(a);
        App.pick("Añadir banner desde la galería");
        App.fields().get(0).setText("Oferta Navidad");
        App.press(DialogInterface.BUTTON_POSITIVE);
        // The gallery action opens a chooser for a result, and the intent inside the chooser asks
        // for content with ACTION_GET_CONTENT.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri img = Uri.parse("content://media/external/images/1");
        // Registers a stream for the content Uri, so the activity can read the image when the
        // result comes back.
        shadowOf(a.getContentResolver()).registerInputStream(img,
                a.getAssets().open("promos/b3.jpg"));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(img));
        App.until(() -> "Banner publicado".equals(App.toast()));
        Remote.Promo added = null;
        for (Remote.Promo p : Remote.loadPromos(App.adminToken(), false)) if (p.title.equals("Oferta Navidad")) added = p;
        // A gallery banner is stored with a non-empty image and a decoded bitmap.
        assertTrue(added != null && !added.image.isEmpty() && added.bmp != null);

        promos(a);
        App.pick("Oferta Navidad");
        App.pick("Eliminar");
        App.until(() -> "Banner eliminado".equals(App.toast()));
        assertEquals(null, find(added.id));
    }
}
