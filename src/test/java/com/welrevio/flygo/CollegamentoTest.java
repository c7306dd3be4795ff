/*
 * Checks the link to the adapter with a phone number already saved. The app must connect within 15
 * s, send the eight start commands in order, and move from the connection screen to home, where
 * the rpm and speed needles follow the adapter. A dropped link must bring back the connection
 * screen, and the next connection must send the same start sequence again.
 */
package com.welrevio.flygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.github.anastr.speedviewlib.ImageSpeedometer;
import com.welrevio.flygo.host.AdattatoreObd;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollegamentoTest {

    /**
     * The exact prefix of commands after each connection; only this prefix is compared, whatever
     * the app sends after it.
     */
    private static final List<String> AVVIO = Arrays.asList("ATD", "ATSP0", "09", "ATDP", "ATST0D", "ATE0", "01 0C", "01 0D");

    private AdattatoreObd adattatore;
    private MainActivity activity;

    @Before
    public void prepara() throws Exception {
        Ospite.nuovoProcesso();
        // A saved number means no phone dialog stands between launch and connection.
        Ospite.telefonoSalvato("3331234567");
        adattatore = new AdattatoreObd("OBDII FLYGO", 1500, 0);
        activity = Ospite.avvia();
    }

    @After
    public void chiudi() throws Exception {
        adattatore.spegni();
    }

    /**
     * Casts to ImageSpeedometer, so only ids of that type can be passed.
     */
    private float lancetta(int id) {
        return ((ImageSpeedometer) activity.findViewById(id)).getSpeed();
    }

    @Test
    public void sequenzaDiAvvioPoiGiriEVelocitaSuGliIndicatori() throws Exception {
        assertTrue(Ospite.finche(() -> ModuloBt.connesso, 15000));
        assertEquals(AVVIO, adattatore.comandi().subList(0, AVVIO.size()));
        Ospite.scorri(200);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.connessione).getVisibility());
        // 1500 and 0 are the values the adapter was built with.
        assertEquals(1500f, lancetta(R.id.rpmView), 0f);
        assertEquals(0f, lancetta(R.id.speedView), 0f);

        adattatore.imposta(3250, 87);
        Ospite.scorri(200);
        // The module's static fields and both needles must all carry the new values within 200 ms.
        assertEquals(3250, ModuloBt.rpm);
        assertEquals(87, ModuloBt.km_h);
        assertEquals(3250f, lancetta(R.id.rpmView), 0f);
        assertEquals(87f, lancetta(R.id.speedView), 0f);
    }

    @Test
    public void linkCadutoRiportaAllaConnessioneERicollegaDaCapo() throws Exception {
        assertTrue(Ospite.finche(() -> ModuloBt.connesso, 15000));
        // the scan that found the adapter ends after its 10 s period
        Ospite.scorri(4000);
        // Commands sent before the drop; a restart must begin at this index or later.
        int prima = adattatore.comandi().size();
        adattatore.cadeLink();
        assertTrue(Ospite.finche(() -> !ModuloBt.connesso, 2000));
        Ospite.scorri(200);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connessione).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.home).getVisibility());

        assertTrue(Ospite.finche(() -> ModuloBt.connesso, 15000));
        List<String> dopo = adattatore.comandi();
        // The last ATD marks the newest start: with 10 commands before the drop, it must sit at
        // index 10 or later.
        int daCapo = dopo.lastIndexOf("ATD");
        assertTrue(daCapo >= prima);
        assertEquals(AVVIO, dopo.subList(daCapo, daCapo + AVVIO.size()));
        Ospite.scorri(200);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home).getVisibility());
    }
}
