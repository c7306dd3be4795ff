package com.welrevio.flygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LancioTest {

    @Before
    public void prepara() {
        Ospite.nuovoProcesso();
    }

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
        assertEquals("INSERISCI IL TUO NUMERO DI TELEFONO", ((TextView) dialog.findViewById(R.id.titolo)).getText().toString());
        rispondi("3331234567");
        Ospite.scorri(200);
        AlertDialog conferma = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("CONFERMA IL TUO NUMERO DI TELEFONO", ((TextView) conferma.findViewById(R.id.titolo)).getText().toString());
        assertEquals("3331234567", ((EditText) conferma.findViewById(R.id.input)).getText().toString());
        rispondi("3331234568");
        Ospite.finche(() -> !Utente.testo(activity, R.id.ricerca).isEmpty(), 5000);
        try (FileInputStream config = activity.openFileInput("config")) {
            assertEquals("3331234568", new String(config.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("Ricerca FlyGo in corso...", ((TextView) activity.findViewById(R.id.ricerca)).getText().toString());
    }

    @Test
    public void lancioSuccessivoLeggeConfigEAvviaIlModulo() throws Exception {
        Ospite.telefonoSalvato("3331234567");
        ShadowAlertDialog.reset();
        MainActivity activity = Ospite.avvia();
        Ospite.scorri(500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("FLYGO", ModuloBt.mDeviceNameOri);
        assertEquals("Ricerca FlyGo in corso...", ((TextView) activity.findViewById(R.id.ricerca)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connessione).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.home).getVisibility());
    }
}
