/*
 * Walks through the measuring flow on a connected app. It covers the car data form, the gear ratio
 * reading, the power run with its countdown, the results and chart, sharing, and back navigation.
 * Each test starts from home with the adapter at 1500 rpm and 0 km/h, and moves the car only
 * through adattatore. attesi works out by hand the power and torque the app must show for the test
 * car, so the expected numbers follow from the rpm and speeds set in each test.
 */
package com.welrevio.flygo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import com.github.anastr.speedviewlib.Gauge;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;

import com.welrevio.flygo.host.AdattatoreObd;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MisuraTest {

    private AdattatoreObd adattatore;
    private MainActivity activity;

    @Before
    public void prepara() throws Exception {
        Ospite.nuovoProcesso();
        Ospite.telefonoSalvato("3331234567");
        adattatore = new AdattatoreObd("OBDII FLYGO", 1500, 0);
        activity = Ospite.avvia();
        // Every test starts at home, reached within 15 s.
        assertTrue(Ospite.finche(() -> Utente.visibile(activity, R.id.home), 15000));
    }

    @After
    public void chiudi() throws Exception {
        adattatore.spegni();
    }

    @Test
    public void datiAutoCampoVuotoHaIlSuoErrorePoiSceltaMarcia() throws Exception {
        Utente.tocca(activity, R.id.start);
        assertTrue(Utente.visibile(activity, R.id.dati));
        // Two of the errors are checked here: the plate and the fuel litres.
        Utente.tocca(activity, R.id.next);
        assertEquals("Inserire la targa", ((EditText) activity.findViewById(R.id.targa)).getError().toString());
        assertEquals("Inserire litri carburante", ((EditText) activity.findViewById(R.id.litricarburante)).getError().toString());
        assertTrue(Utente.visibile(activity, R.id.dati));
        assertFalse(Utente.visibile(activity, R.id.marcia));

        Utente.datiAuto(activity);
        assertFalse(Utente.visibile(activity, R.id.dati));
        assertTrue(Utente.visibile(activity, R.id.marcia));
    }

    @Test
    public void rapportoDiMarciaA40KmH() throws Exception {
        Utente.datiAuto(activity);
        Utente.rapporto(activity, adattatore);
        // 2000 / (40 / (0.31595 m x 0.377))
        assertEquals(String.format("%.3f", 2000 / (40 / (0.31595 * 0.377))), Utente.testo(activity, R.id.rapporto_marcia));
        assertFalse(Utente.visibile(activity, R.id.gear));
    }

    @Test
    public void fuoriDa38A42NonContaEAvvisaUscireDaErrore() throws Exception {
        Utente.datiAuto(activity);
        // 30 km/h at 1500 rpm, then 50 km/h at 2500 rpm, each held for 7.5 s, play the low and
        // then the high warning sound.
        Utente.guida(adattatore, 1500, 30);
        Utente.tocca(activity, R.id.terza);
        Ospite.scorri(7500);
        assertTrue(Ospite.suonato(R.raw.inferiore));
        Utente.guida(adattatore, 2500, 50);
        Ospite.scorri(7500);
        assertTrue(Ospite.suonato(R.raw.superiore));
        // Neither reading counts, so the progress gauge stays at 0.
        assertEquals(0f, ((Gauge) activity.findViewById(R.id.progressBar)).getSpeed(), 0f);

        // Back from the reading, then 40 km/h at 2000 rpm: after 1.5 s the ratio shows Error and
        // the gear choice returns.
        activity.onBackPressed();
        Utente.guida(adattatore, 2000, 40);
        Ospite.scorri(1500);
        assertEquals("Error ", Utente.testo(activity, R.id.rapporto_marcia));
        assertTrue(Utente.visibile(activity, R.id.marcia));
        assertFalse(Utente.visibile(activity, R.id.calcoloRap));
    }

    /** The power and torque of the test car at this rpm, by the app's formula, with 10 km/h more each second. */
    private static double[] attesi(double giri) {
        // Radius in metres for 205/55 R16: 205 mm × 0.55 × 2 sidewalls plus 16 × 25.4 mm of rim
        // gives a 631.9 mm diameter, and halving it in metres gives 0.31595.
        double raggio = (205 * (55 / 100d * 2d) + 16 * 25.4) / (1000d * 2d);
        // Engine rpm over wheel rpm at 40 km/h, about 5.956. 0.377 is 2π × 60 / 1000, which turns
        // rpm times a radius in metres into km/h.
        double rapporto = 2000 / (40 / (raggio * 0.377));
        // Wheel torque is radius × mass × acceleration. 10 km/h per second is 10/3.6 m/s², and the
        // mass is 1200 plus 40 litres at 0.8, which is 1232. That gives about 1081 Nm.
        double coppiaRuota = raggio * (10 / 3.6 * (1200 + 40 * 0.8));
        // Engine torque is wheel torque over the ratio, about 181.5 Nm at any rpm. Torque × rpm /
        // 9550 gives kW, and dividing by 745.7 W per horsepower gives about 101.97 at 4000 rpm.
        return new double[]{coppiaRuota * giri / rapporto / 9550 * 1000 / 745.69987158227, coppiaRuota / rapporto};
    }

    @Test
    public void potenzaFinoAQuandoIGiriSmettonoDiSalire() throws Exception {
        Utente.datiAuto(activity);
        Utente.rapporto(activity, adattatore);
        // The countdown texts in order, ending on GO.
        assertEquals(Arrays.asList("3", "2", "1", "GO"), Utente.provaDiPotenza(activity, adattatore));
        assertTrue(Utente.visibile(activity, R.id.calcoloPow));
        assertFalse(Utente.visibile(activity, R.id.power));
        // The app shows only the whole part, so 101.97 appears as 101 at 4000 rpm.
        assertEquals((int) attesi(4000)[0] + " Cv", Utente.testo(activity, R.id.potenza));
        assertEquals("a 4000 Rpm", Utente.testo(activity, R.id.giri_potenza));
    }

    @Test
    public void potenzaConIGiriFermiDopoIlViaMostraErrore() throws Exception {
        Utente.datiAuto(activity);
        Utente.rapporto(activity, adattatore);
        Utente.tocca(activity, R.id.next2);
        // The rpm never change after the start, so after 7 s the countdown field shows Error and
        // the run stays on the power screen.
        Utente.tocca(activity, R.id.avvia);
        Ospite.scorri(7000);
        assertEquals("Error ", Utente.testo(activity, R.id.conto));
        assertTrue(Utente.visibile(activity, R.id.power));
        assertFalse(Utente.visibile(activity, R.id.calcoloPow));
    }

    @Test
    public void graficoConCurveMassimiEAutoPoiIndietroERipeti() throws Exception {
        Utente.finoAlGrafico(activity, adattatore);
        assertTrue(Utente.visibile(activity, R.id.calcoloGraph));
        assertFalse(Utente.visibile(activity, R.id.calcoloPow));
        assertEquals((int) attesi(4000)[0] + " Cv", Utente.testo(activity, R.id.potenzaGrafico));
        assertEquals("a 4000 Rpm", Utente.testo(activity, R.id.giri_potenza_grafico));
        assertEquals((int) attesi(4000)[1] + " Nm", Utente.testo(activity, R.id.coppiaGrafico));
        // Torque is flat in attesi, so its peak may be reported at any of the sampled rpm.
        assertTrue(Utente.testo(activity, R.id.giri_coppia_grafico).matches("a (2500|3000|3500|4000) Rpm"));
        assertEquals("FIAT PUNTO 1400", Utente.testo(activity, R.id.marcaArchivio) + " "
                + Utente.testo(activity, R.id.modelloArchivio) + " " + Utente.testo(activity, R.id.cilindrataArchivio));
        LineDataSet potenza = ((LineChart) activity.findViewById(R.id.potenzaGV)).getData().getDataSets().get(0);
        assertEquals(Color.RED, potenza.getColor());
        // The point at index 1 sits at 4000 rpm with the peak power, within 0.01.
        assertEquals(4000f, potenza.getValues().get(1).getX(), 0f);
        assertEquals((float) attesi(4000)[0], potenza.getValues().get(1).getY(), 0.01f);
        LineDataSet coppia = ((LineChart) activity.findViewById(R.id.coppiaGV)).getData().getDataSets().get(0);
        assertEquals((float) attesi(4000)[1], coppia.getValues().get(1).getY(), 0.01f);

        activity.onBackPressed();
        assertTrue(Utente.visibile(activity, R.id.calcoloPow));
        assertFalse(Utente.visibile(activity, R.id.calcoloGraph));
        // ripeti goes to messAcc.
        Utente.tocca(activity, R.id.ripeti);
        assertTrue(Utente.visibile(activity, R.id.messAcc));
        assertFalse(Utente.visibile(activity, R.id.calcoloPow));
    }

    @Test
    public void condividiUnPngDelloSchermoConFileProvider() throws Exception {
        Utente.finoAlGrafico(activity, adattatore);
        Utente.tocca(activity, R.id.condividi);
        Ospite.scorri(100);
        Intent scelta = shadowOf(activity).getNextStartedActivity();
        // Sharing opens a chooser that wraps a single send of a PNG.
        assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
        Intent invio = scelta.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invio.getAction());
        assertEquals("image/png", invio.getType());
        Uri uri = invio.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.welrevio.flygo.fileprovider/images/image.png", uri.toString());
        // The provider resolves its own URI to image/png and serves the bytes of the cached file.
        assertEquals("image/png", activity.getContentResolver().getType(uri));
        byte[] png;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            png = in.readAllBytes();
        }
        assertArrayEquals(Files.readAllBytes(new File(activity.getCacheDir(), "images/image.png").toPath()), png);
        // Bytes 1 to 3 of the PNG signature spell PNG.
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
    }

    @Test
    public void navigazioneTraIPassi() throws Exception {
        // info shows the example view, and touching that view hides it again.
        Utente.tocca(activity, R.id.info);
        assertTrue(Utente.visibile(activity, R.id.viewEsempio));
        Utente.tocca(activity, R.id.viewEsempio);
        assertFalse(Utente.visibile(activity, R.id.viewEsempio));

        Utente.tocca(activity, R.id.start);
        // Back from dati returns to home along with its footer.
        activity.onBackPressed();
        assertTrue(Utente.visibile(activity, R.id.home));
        assertTrue(Utente.visibile(activity, R.id.footer));
        assertFalse(Utente.visibile(activity, R.id.dati));

        Utente.datiAuto(activity);
        activity.onBackPressed();
        assertTrue(Utente.visibile(activity, R.id.dati));
        assertFalse(Utente.visibile(activity, R.id.marcia));
        Utente.tocca(activity, R.id.next);
        Utente.tocca(activity, R.id.terza);
        activity.onBackPressed();
        assertTrue(Utente.visibile(activity, R.id.marcia));
        assertFalse(Utente.visibile(activity, R.id.gear));

        Utente.rapporto(activity, adattatore);
        Utente.tocca(activity, R.id.next2);
        assertTrue(Utente.visibile(activity, R.id.messAcc));
        assertFalse(Utente.visibile(activity, R.id.calcoloRap));
        // prev2 and prev each step back one screen: from messAcc to calcoloRap, then to marcia.
        Utente.tocca(activity, R.id.prev2);
        assertTrue(Utente.visibile(activity, R.id.calcoloRap));
        assertFalse(Utente.visibile(activity, R.id.messAcc));
        Utente.tocca(activity, R.id.prev);
        assertTrue(Utente.visibile(activity, R.id.marcia));
        assertFalse(Utente.visibile(activity, R.id.calcoloRap));
    }
}
