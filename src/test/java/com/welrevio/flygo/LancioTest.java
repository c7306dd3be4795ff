/*
 * Checks what happens right after launch. On the first launch the app asks for the phone number
 * and then for a confirmation, and writes the number to the private file config. When a number is
 * already saved, no dialog opens and the search starts at once. The module's service starts only
 * once the fine location permission is granted.
 */
package com.welrevio.flygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LancioTest {

    @Before
    public void prepara() {
        Ospite.nuovoProcesso();
    }

    /**
     * Types into the latest dialog's input and presses its positive button; a dialog must be
     * showing, or this fails on null.
     */
    private static void rispondi(String numero) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(numero);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void primoLancioChiedeIlTelefonoEScriveConfig() throws Exception {
        MainActivity activity = Ospite.avvia();
        Ospite.finche(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The entry dialog and the confirmation that follows it use the same titolo and input ids.
        assertEquals("INSERISCI IL TUO NUMERO DI TELEFONO", ((TextView) dialog.findViewById(R.id.titolo)).getText().toString());
        rispondi("3331234567");
        Ospite.scorri(200);
        // an empty confirmation asks for the number again
        rispondi("");
        Ospite.scorri(200);
        // The same dialog object, still showing, proves that no confirmation was opened for an
        // empty answer.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(dialog.isShowing());
        rispondi("3331234567");
        Ospite.scorri(200);
        AlertDialog conferma = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("CONFERMA IL TUO NUMERO DI TELEFONO", ((TextView) conferma.findViewById(R.id.titolo)).getText().toString());
        // The confirmation comes prefilled with the number typed in the first dialog.
        assertEquals("3331234567", ((EditText) conferma.findViewById(R.id.input)).getText().toString());
        // A different number is accepted here, and the file below holds this one, so the
        // confirmation's text is what gets saved.
        rispondi("3331234568");
        // The search message appearing marks that the number was saved and the search has started.
        Ospite.finche(() -> !Utente.testo(activity, R.id.ricerca).isEmpty(), 5000);
        try (FileInputStream config = activity.openFileInput("config")) {
            // The file holds only the digits, with no newline.
            assertEquals("3331234568", new String(config.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("Ricerca FlyGo in corso...", ((TextView) activity.findViewById(R.id.ricerca)).getText().toString());
    }

    @Test
    public void lancioSuccessivoLeggeConfigEAvviaIlModulo() throws Exception {
        Ospite.telefonoSalvato("3331234567");
        // Clears dialogs left over from earlier tests, so the null check below sees only this
        // launch.
        ShadowAlertDialog.reset();
        MainActivity activity = Ospite.avvia();
        Ospite.scorri(500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The module looks for devices named FLYGO.
        assertEquals("FLYGO", ModuloBt.mDeviceNameOri);
        assertEquals("Ricerca FlyGo in corso...", ((TextView) activity.findViewById(R.id.ricerca)).getText().toString());
        // The connection screen and the footer show until a link is made, while home stays hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connessione).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.home).getVisibility());
    }

    @Test
    public void senzaPermessoDiPosizioneLoChiedeEAvviaIlModuloQuandoConcesso() throws Exception {
        Ospite.telefonoSalvato("3331234567");
        Application app = RuntimeEnvironment.getApplication();
        // Denied before launch, so the activity finds the permission missing on its first start.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the user grants it from the system's dialog a second later
        Thread utente = new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        });
        utente.start();
        // Setup runs the full lifecycle, and the permission request is made during it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest richiesta = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(richiesta.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // No service is started while the permission is missing.
        assertNull(shadowOf(app).getNextStartedService());

        // Joining makes sure the grant has happened before the result is delivered.
        utente.join();
        // The test delivers the result itself, with the same request code and permissions.
        activity.onRequestPermissionsResult(richiesta.requestCode, richiesta.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Once the permission is granted, the module's service starts with DEVICE_NAME set to
        // FLYGO.
        assertEquals("FLYGO", shadowOf(app).getNextStartedService().getStringExtra("DEVICE_NAME"));
    }
}
