package com.welrevio.flygo;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.welrevio.flygo.host.AdattatoreObd;

/** What the user does: touches the app's buttons, types into its fields, drives the car. */
class Utente {

    /** The car of the tests: 205/55 R16, 1200 kg with 40 litres. */
    static final String[] AUTO = {"AB123CD", "FIAT", "PUNTO", "1400", "205", "55", "16", "1200", "40"};
    /**
     * Same order as AUTO: each field gets the value at its index.
     */
    static final int[] CAMPI = {R.id.targa, R.id.marca, R.id.modello, R.id.cilindrata, R.id.larghezza_pn,
            R.id.altezza_pn, R.id.raggio_pn, R.id.massa, R.id.litricarburante};

    /** A touch on the view, down then up, as its touch listener expects. */
    static void tocca(Activity activity, int id) {
        View vista = activity.findViewById(id);
        long ora = SystemClock.uptimeMillis();
        vista.dispatchTouchEvent(MotionEvent.obtain(ora, ora, MotionEvent.ACTION_DOWN, 1, 1, 0));
        vista.dispatchTouchEvent(MotionEvent.obtain(ora, ora, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static String testo(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean visibile(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** From home, with the link up: the form filled with the test car, then on to the gear choice. */
    static void datiAuto(Activity activity) throws InterruptedException {
        tocca(activity, R.id.start);
        for (int i = 0; i < CAMPI.length; i++) {
            ((EditText) activity.findViewById(CAMPI[i])).setText(AUTO[i]);
        }
        tocca(activity, R.id.next);
        Ospite.scorri(100);
    }

    /** The car at these values, and the app reading them. */
    static void guida(AdattatoreObd adattatore, int rpm, int kmh) throws InterruptedException {
        adattatore.imposta(rpm, kmh);
        // The wait's result is unused: after 1 s the test goes on even if the app lags.
        Ospite.finche(() -> ModuloBt.rpm == rpm && ModuloBt.km_h == kmh, 1000);
    }

    /** Third gear held at 40 km/h and 2000 rpm until the ratio shows. */
    static void rapporto(Activity activity, AdattatoreObd adattatore) throws InterruptedException {
        guida(adattatore, 2000, 40);
        tocca(activity, R.id.terza);
        // The ratio may take up to 30 s to show.
        Ospite.finche(() -> visibile(activity, R.id.calcoloRap), 30000);
    }

    /**
     * From the ratio's result: the message, AVVIA, the countdown, then full throttle from 2000 rpm
     * at 40 km/h, 500 rpm and 10 km/h more at each of the app's one-second samples up to 4000 rpm,
     * where the engine holds. Gives the countdown as shown.
     */
    static List<String> provaDiPotenza(Activity activity, AdattatoreObd adattatore) throws InterruptedException {
        tocca(activity, R.id.next2);
        tocca(activity, R.id.avvia);
        List<String> conto = new ArrayList<>();
        // the run starts, and takes its first sample, as the make shows on the graph screen
        for (int t = 0; t < 6000 && testo(activity, R.id.marcaArchivio).isEmpty(); t += 50) {
            Ospite.scorri(50);
            if (conto.isEmpty() || !conto.get(conto.size() - 1).equals(testo(activity, R.id.conto))) {
                conto.add(testo(activity, R.id.conto));
            }
        }
        // Half a second in, so each change below falls midway between two samples.
        Ospite.scorri(500);
        for (int passo = 1; passo <= 4; passo++) {
            // Steps 1 to 4: 2500/50, 3000/60, 3500/70, 4000/80 rpm/km/h.
            adattatore.imposta(2000 + 500 * passo, 40 + 10 * passo);
            Ospite.scorri(1000);
        }
        Ospite.finche(() -> visibile(activity, R.id.calcoloPow), 3000);
        return conto;
    }

    /** From home: the test car's data, its ratio and a power run, up to the graph screen. */
    static void finoAlGrafico(Activity activity, AdattatoreObd adattatore) throws InterruptedException {
        datiAuto(activity);
        rapporto(activity, adattatore);
        provaDiPotenza(activity, adattatore);
        tocca(activity, R.id.grafico);
    }
}
