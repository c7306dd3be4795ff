/*
 * Runs one whole session and prints every new state of the screen to standard output. It starts
 * the map server and an adapter that answers at 1500 rpm and 0 km/h, then launches the app. It
 * answers the phone and confirmation dialogs when they show, waits for home, raises the car to
 * 3000 rpm and 50 km/h, and finally switches both off. mostra does all the printing, and ultimo
 * carries the last printed screen from one call to the next.
 */
package com.welrevio.flygo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.github.anastr.speedviewlib.Gauge;
import com.welrevio.flygo.host.AdattatoreObd;
import com.welrevio.flygo.host.ServerMappe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: runs the app under Robolectric with the adapter stand-in in range and the map server
 * stand-in up, and prints what the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Avvio {

    /**
     * The screens mostra checks, in the order their lines are printed; each id must be in the
     * activity's layout, or mostra fails on it.
     */
    private static final int[] SCHERMATE = {R.id.connessione, R.id.home, R.id.dati, R.id.marcia, R.id.gear,
            R.id.calcoloRap, R.id.messAcc, R.id.power, R.id.calcoloPow, R.id.calcoloGraph, R.id.lista_map, R.id.visGraph};

    private MainActivity activity;
    /**
     * Starting empty means the first nonempty screen is always printed, and the same screen is
     * never printed twice in a row.
     */
    private String ultimo = "";

    @Test
    public void avvia() throws Exception {
        Ospite.nuovoProcesso();
        ServerMappe server = new ServerMappe();
        AdattatoreObd adattatore = new AdattatoreObd("OBDII FLYGO", 1500, 0);
        activity = Ospite.avvia();
        mostra(1000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The same number twice: the first answer fills the entry dialog, the second the
        // confirmation that follows it; when no dialog is showing, the entry is skipped.
        for (String telefono : new String[]{"3331234567", "3331234567"}) {
            if (dialog != null && dialog.isShowing()) {
                ((EditText) dialog.findViewById(R.id.input)).setText(telefono);
                System.out.println("> il telefono " + telefono + ", OK");
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                mostra(500);
                // Re-read because confirming replaces the dialog with the next one.
                dialog = ShadowAlertDialog.getLatestAlertDialog();
            }
        }
        // Waits for home in up to 20 one-second steps; if home never shows, the run goes on
        // anyway.
        for (int secondi = 0; secondi < 20 && activity.findViewById(R.id.home).getVisibility() != View.VISIBLE; secondi++) {
            mostra(1000);
        }
        mostra(500);
        System.out.println("> l'auto sale a 3000 giri e 50 km/h");
        adattatore.imposta(3000, 50);
        // Lets four periods of Costanti.SHOW_PERIOD pass and prints at most once, at the end.
        mostra(Costanti.SHOW_PERIOD * 4);
        adattatore.spegni();
        server.ferma();
    }

    /** Lets ms pass, then prints the screen if it changed. */
    private void mostra(long ms) throws InterruptedException {
        Ospite.scorri(ms);
        StringBuilder schermo = new StringBuilder();
        // An open dialog comes first, as a [dialogo] line above the visible screens.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            schermo.append("[dialogo]");
            testi(dialog.getWindow().getDecorView(), schermo);
            schermo.append('\n');
        }
        for (int id : SCHERMATE) {
            View vista = activity.findViewById(id);
            if (vista.getVisibility() == View.VISIBLE) {
                schermo.append('[').append(activity.getResources().getResourceEntryName(id)).append(']');
                testi(vista, schermo);
                schermo.append('\n');
            }
        }
        // Printing only on change keeps the one-second waiting loop from repeating the same
        // screen.
        if (!schermo.toString().equals(ultimo)) {
            ultimo = schermo.toString();
            System.out.print(ultimo);
        }
    }

    private static void testi(View vista, StringBuilder schermo) {
        // A hidden view hides its whole subtree, so nothing under it is printed.
        if (vista.getVisibility() != View.VISIBLE) {
            return;
        }
        // Checked before the text and group cases so a gauge prints as its resource name and its
        // speed cut to an int, such as rpmView=1500.
        if (vista instanceof Gauge) {
            schermo.append(' ').append(vista.getResources().getResourceEntryName(vista.getId()))
                    .append('=').append((int) ((Gauge) vista).getSpeed());
        } else if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
            schermo.append(" \"").append(((TextView) vista).getText()).append('"');
        } else if (vista instanceof ViewGroup) {
            // Children are walked in order, depth first, so texts appear in the order of the view
            // tree.
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                testi(((ViewGroup) vista).getChildAt(i), schermo);
            }
        }
    }
}
