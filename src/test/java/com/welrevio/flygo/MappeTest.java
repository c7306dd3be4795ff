/*
 * Checks the map archive against a running ServerMappe. The tests save a power run as a named map,
 * get a save refused, and list this phone's maps by plate. They filter the list with a search,
 * open a map with its peaks and charts, and lay a second map over it. They also repeat the test
 * from a map and share a map as an image. Maps reach the server either through the app's SALVA
 * dialog or directly through HttpHandler, and each test launches the app only after the server is
 * up. archivio always sets up the same data: two maps on AB123CD, one on ZZ999XY and one for
 * another phone.
 */
package com.welrevio.flygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.welrevio.flygo.host.AdattatoreObd;
import com.welrevio.flygo.host.ServerMappe;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MappeTest {

    /**
     * A new server for each test, stopped in chiudi.
     */
    private ServerMappe server;
    /**
     * Only tests that need a connection create an adapter, so chiudi switches it off only when it
     * is set.
     */
    private AdattatoreObd adattatore;
    private MainActivity activity;

    @Before
    public void prepara() throws Exception {
        Ospite.nuovoProcesso();
        server = new ServerMappe();
    }

    @After
    public void chiudi() throws Exception {
        server.ferma();
        if (adattatore != null) {
            adattatore.spegni();
        }
    }

    /** A launch with the adapter in range, up to the graph of a power run, then SALVA with this name. */
    private void provaSalvata(String nome) throws Exception {
        Ospite.telefonoSalvato("3331234567");
        adattatore = new AdattatoreObd("OBDII FLYGO", 1500, 0);
        activity = Ospite.avvia();
        // The power run needs a connection, so the test waits up to 15 s for home.
        assertTrue(Ospite.finche(() -> Utente.visibile(activity, R.id.home), 15000));
        Utente.finoAlGrafico(activity, adattatore);
        Utente.tocca(activity, R.id.salva);
        Ospite.scorri(200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("INSERISCI IL NOME DEL TEST", ((TextView) dialog.findViewById(R.id.titolo)).getText().toString());
        ((EditText) dialog.findViewById(R.id.input)).setText(nome);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the dialog that replaces the name dialog, since that dialog carries the
        // outcome of the save.
        Ospite.finche(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog, 5000);
    }

    @Test
    public void salvaLaMappaSulServer() throws Exception {
        provaSalvata("prova 1");
        assertEquals("Mappa salvata", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Map<String, String> mappa = server.mappe().get(0);
        // The name typed as prova 1 is stored in upper case; the fields are joined with spaces so
        // they can be compared in one line.
        assertEquals("AB123CD 3331234567 PROVA 1 FIAT PUNTO 1400 205.0 55.0 16.0 1200.0 40", String.join(" ",
                mappa.get("targa"), mappa.get("phone"), mappa.get("nome"), mappa.get("marca"), mappa.get("modello"),
                mappa.get("cilindrata"), mappa.get("p1"), mappa.get("p2"), mappa.get("p3"), mappa.get("massa"), mappa.get("litri")));
        // Curves are stored as rpm_value pairs, each ended by a colon. The pattern fixes the start
        // at 2000 rpm with 0, and about 101 at 4000 rpm, which is what MisuraTest.attesi gives for
        // that rpm.
        assertTrue(mappa.get("potenza").matches("2000\\.0_0\\.0:2500\\.0_[0-9.]+:3000.*:4000\\.0_101\\.[0-9]+:"));
        // Torque is pinned only at its 2500 rpm point, about 181.5 Nm, the value the same formula
        // gives at any rpm.
        assertTrue(mappa.get("coppia").matches("2000\\.0_0\\.0:2500\\.0_181\\.[0-9]+:.*:"));
    }

    @Test
    public void serverCheRifiutaMostraSalvaNo() throws Exception {
        // an empty name ends the wait for it, and the server refuses it
        provaSalvata("");
        // The outcome dialog's title tells a refused save from a stored one.
        assertEquals("Mappa non salvata", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(server.mappe().isEmpty());
    }

    /**
     * Two runs whose peaks the tests check: POTENZA_1 peaks at 90 at 3500 rpm and COPPIA_1 at 183
     * at 3500; POTENZA_2 peaks at 99 at 4200 and COPPIA_2 at 188 at 3200.
     */
    private static final String POTENZA_1 = "2000.0_0.0:2500.0_60.0:3000.0_75.0:3500.0_90.0:";
    private static final String COPPIA_1 = "2000.0_0.0:2500.0_170.0:3000.0_178.0:3500.0_183.0:";
    private static final String POTENZA_2 = "1800.0_0.0:2400.0_58.0:3200.0_84.0:4200.0_99.0:";
    private static final String COPPIA_2 = "1800.0_0.0:2400.0_172.0:3200.0_188.0:4200.0_168.0:";

    /** Three maps of this phone on two plates, one of another phone; then the app's archive from the connection screen. */
    private ListView archivio() throws Exception {
        return archivio(R.id.archivio2);
    }

    /** The same maps, and the archive from this button: archivio2 on the connection screen, archivio on home. */
    private ListView archivio(int pulsante) throws Exception {
        // Saved in this order; the list later shows ZZ999XY, saved last, above AB123CD.
        salvata("3331234567", "AB123CD", "PROVA 1", POTENZA_1, COPPIA_1);
        salvata("3331234567", "AB123CD", "PROVA 2", POTENZA_2, COPPIA_2);
        salvata("3331234567", "ZZ999XY", "STRADA", POTENZA_1, COPPIA_1);
        // A map of another phone, which must not show up in this phone's archive.
        salvata("3339999999", "CD456EF", "ALTRO", POTENZA_1, COPPIA_1);
        Ospite.telefonoSalvato("3331234567");
        activity = Ospite.avvia();
        // Home needs the adapter connected, while the connection screen shows without one.
        Ospite.finche(() -> Utente.visibile(activity, pulsante == R.id.archivio ? R.id.home : R.id.connessione), 15000);
        Utente.tocca(activity, pulsante);
        Ospite.scorri(500);
        return activity.findViewById(R.id.map_list);
    }

    private static void salvata(String telefono, String targa, String nome, String potenza, String coppia) {
        // The server answers 1 for a stored map; HttpHandler sends the spaces in names such as
        // PROVA 1 as %20.
        assertEquals("1", new HttpHandler().makeServiceCall("http://flygo-maps.example/appFlyGo/mappaAdd.php?targa=" + targa
                + "&phone=" + telefono + "&nome=" + nome + "&marca=FIAT&modello=PUNTO&cilindrata=1400&p1=205.0&p2=55.0&p3=16.0"
                + "&massa=1200.0&litri=40&potenza=" + potenza + "&coppia=" + coppia));
    }

    private static String riga(ListView lista, int posizione, int colonna) {
        // Builds the row's view straight from the adapter and reads one column, so no layout pass
        // is needed.
        return ((TextView) lista.getAdapter().getView(posizione, null, lista).findViewById(colonna)).getText().toString();
    }

    @Test
    public void archivioUnaRigaPerTargaECercaFiltra() throws Exception {
        ListView lista = archivio();
        assertTrue(Utente.visibile(activity, R.id.lista_map));
        // One row per plate of this phone, so two rows, with CD456EF left out.
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("ZZ999XY", riga(lista, 0, R.id.targa_list));
        assertEquals("AB123CD", riga(lista, 1, R.id.targa_list));
        assertEquals("FIAT PUNTO 1400", riga(lista, 1, R.id.marca_list) + " " + riga(lista, 1, R.id.modello_list)
                + " " + riga(lista, 1, R.id.cilindrata_list));
        // Six two-digit fields, dot-separated, then colon-separated.
        assertTrue(riga(lista, 1, R.id.data_list).matches("\\d\\d\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // On a plate row, n_map is 2 for AB123CD, which holds two maps.
        assertEquals("2", ((Map<?, ?>) lista.getAdapter().getItem(1)).get("n_map"));

        ((EditText) activity.findViewById(R.id.cerca)).setText("3c");
        Ospite.scorri(500);
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals("AB123CD", riga(lista, 0, R.id.targa_list));
    }

    @Test
    public void rigaToccataMentreUnaRicercaAttendeIlServerSiApre() throws Exception {
        ListView lista = archivio();
        // the server holds its answers while the test holds its lock
        synchronized (server) {
            ((EditText) activity.findViewById(R.id.cerca)).setText("AB");
            Thread.sleep(500);
            // Row 1 is AB123CD in the unfiltered list, and the tap lands while the search is still
            // waiting.
            lista.performItemClick(null, 1, 1);
        }
        Ospite.scorri(1000);
        // Once the lock is released, the list holds AB123CD's two maps with PROVA 2, saved later,
        // first, so the tap opened the plate even though a search was pending.
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("PROVA 2", riga(lista, 0, R.id.targa_list));
    }

    @Test
    public void archivioSenzaServerMostraConnessione() throws Exception {
        // Stopped before launch, so every archive request fails to connect.
        server.ferma();
        Ospite.telefonoSalvato("3331234567");
        activity = Ospite.avvia();
        Ospite.scorri(200);
        Utente.tocca(activity, R.id.archivio2);
        Ospite.scorri(1000);
        // A failed request shows a dialog titled Connessione assente.
        assertEquals("Connessione assente", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** In the archive, the plate with two maps, then its older map. */
    private void apri(ListView lista) throws Exception {
        // Row 1 of the plate list is AB123CD; row 1 of its map list is PROVA 1, the map saved
        // first.
        lista.performItemClick(null, 1, 1);
        Ospite.scorri(500);
        lista.performItemClick(null, 1, 1);
        Ospite.scorri(500);
    }

    @Test
    public void targaConPiuMappeLeElencaEUnaMappaSiApre() throws Exception {
        ListView lista = archivio();
        lista.performItemClick(null, 1, 1);
        Ospite.scorri(500);
        // A plate with two maps lists them, with each map's name in the targa_list column.
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("PROVA 2", riga(lista, 0, R.id.targa_list));
        assertEquals("PROVA 1", riga(lista, 1, R.id.targa_list));
        assertEquals("1", ((Map<?, ?>) lista.getAdapter().getItem(1)).get("n_map"));

        // Tapping a map leaves the list for that map's own screen.
        lista.performItemClick(null, 1, 1);
        Ospite.scorri(500);
        assertTrue(Utente.visibile(activity, R.id.visGraph));
        assertFalse(Utente.visibile(activity, R.id.lista_map));
        StringBuilder dati = new StringBuilder();
        for (int id : new int[]{R.id.targaArchivio, R.id.nomeArchivio, R.id.p1Archivio, R.id.p2Archivio, R.id.p3Archivio,
                R.id.massaArchivio, R.id.litriArchivio, R.id.marcaArchivio2, R.id.modelloArchivio2, R.id.cilindrataArchivio2}) {
            dati.append(Utente.testo(activity, id)).append(' ');
        }
        // Every field of the opened map, in the order of the ids above, each followed by a space.
        assertEquals("AB123CD PROVA 1 205.0 55.0 16.0 1200.0 40 FIAT PUNTO 1400 ", dati.toString());
        // The screen's date matches the date on the map's row.
        assertEquals(riga(lista, 1, R.id.data_list), Utente.testo(activity, R.id.dataArchivio));
        // The peaks of POTENZA_1 and COPPIA_1: 90 at 3500 rpm, and 183.
        assertEquals("90 Cv", Utente.testo(activity, R.id.potenzaGrafico2));
        assertEquals("a 3500 Rpm", Utente.testo(activity, R.id.giri_potenza_grafico2));
        assertEquals("183 Nm", Utente.testo(activity, R.id.coppiaGrafico2));
        // The spinner offers the plate's maps in the list's order, with the opened one selected.
        Spinner spinner = activity.findViewById(R.id.spinner);
        assertEquals("PROVA 2", spinner.getAdapter().getItem(0));
        assertEquals("PROVA 1", spinner.getSelectedItem());
        LineData potenza = ((LineChart) activity.findViewById(R.id.potenzaGVC)).getData();
        // The second data set's point at index 1 carries 90, the peak of POTENZA_1.
        assertEquals(90f, potenza.getDataSets().get(1).getValues().get(1).getY(), 0f);
    }

    @Test
    public void confrontoSovrapponeLAltraMappa() throws Exception {
        apri(archivio());
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(0);
        Ospite.scorri(500);
        // The opened map's peak stays in the fields ending in 2, while PROVA 2's peaks fill those
        // ending in 3: 99 at 4200 rpm and 188 at 3200.
        assertEquals("90 Cv", Utente.testo(activity, R.id.potenzaGrafico2));
        assertEquals("99 Cv", Utente.testo(activity, R.id.potenzaGrafico3));
        assertEquals("a 4200 Rpm", Utente.testo(activity, R.id.giri_potenza_grafico3));
        assertEquals("188 Nm", Utente.testo(activity, R.id.coppiaGrafico3));
        assertEquals("a 3200 Rpm", Utente.testo(activity, R.id.giri_coppia_grafico3));
        LineData coppia = ((LineChart) activity.findViewById(R.id.coppiaGVC)).getData();
        // Two sets: the chosen map first in white, with its 188 peak, then the opened map in red
        // with 183.
        assertEquals(2, coppia.getDataSets().size());
        assertEquals(Color.WHITE, coppia.getDataSets().get(0).getColor());
        assertEquals(188f, coppia.getDataSets().get(0).getValues().get(1).getY(), 0f);
        assertEquals(Color.RED, coppia.getDataSets().get(1).getColor());
        assertEquals(183f, coppia.getDataSets().get(1).getValues().get(1).getY(), 0f);
    }

    @Test
    public void ripetiTestRiportaAlModuloCompilatoConLaMappa() throws Exception {
        // The archive button on home is reached only after connecting, so this test needs an
        // adapter.
        adattatore = new AdattatoreObd("OBDII FLYGO", 1500, 0);
        apri(archivio(R.id.archivio));
        Utente.tocca(activity, R.id.ripetiTest);
        Ospite.scorri(200);
        assertTrue(Utente.visibile(activity, R.id.dati));
        assertFalse(Utente.visibile(activity, R.id.visGraph));
        StringBuilder modulo = new StringBuilder();
        for (int id : Utente.CAMPI) {
            modulo.append(Utente.testo(activity, id)).append(' ');
        }
        // The form takes the map's values; the tyre sizes lose their .0, while the mass keeps it.
        assertEquals("AB123CD FIAT PUNTO 1400 205 55 16 1200.0 40 ", modulo.toString());
        Utente.tocca(activity, R.id.next);
        // next goes straight to the gear choice, so no field of the refilled form is flagged
        // empty.
        assertTrue(Utente.visibile(activity, R.id.marcia));
    }

    @Test
    public void condividiUnaMappa() throws Exception {
        apri(archivio());
        Utente.tocca(activity, R.id.condividi2);
        Ospite.scorri(100);
        // The started activity carries the send intent in EXTRA_INTENT.
        Intent invio = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invio.getAction());
        assertEquals("image/png", invio.getType());
        // The image goes out as a FileProvider content URI for images/image.png in the cache.
        assertEquals("content://com.welrevio.flygo.fileprovider/images/image.png",
                invio.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(new File(activity.getCacheDir(), "images/image.png").length() > 0);
        // The button row is visible after sharing.
        assertTrue(Utente.visibile(activity, R.id.rowButton2));
    }
}
