package com.welrevio.flygo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of a run, as Android and the user give it: a new process, the permissions
 * granted at install, sounds that Robolectric accepts (it plays none), the launch of MainActivity,
 * the start of the service it asks for, and time passing on the main looper.
 */
class Ospite {

    /**
     * Synchronized because the provider runs on whatever thread prepares a MediaPlayer.
     */
    private static final List<DataSource> SUONI = Collections.synchronizedList(new ArrayList<>());

    /** A new process: ModuloBt's statics as the class starts them. */
    static void nuovoProcesso() {
        // Robolectric keeps statics from test to test, so each one starts from these values.
        ModuloBt.rpm = 0;
        ModuloBt.km_h = 0;
        ModuloBt.Command_type = null;
        ModuloBt.mDeviceNameOri = null;
        ModuloBt.mBluetoothGatt = null;
        ModuloBt.mConnectionState = 0;
        ModuloBt.enable_read = false;
        ModuloBt.Send_Command = false;
        ModuloBt.SCANSIONE = false;
        ModuloBt.connesso = false;
        // Granted up front so the app's permission checks pass with no prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET);
        SUONI.clear();
        ShadowMediaPlayer.setMediaInfoProvider(sorgente -> {
            SUONI.add(sorgente);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
    }

    /** Whether the app has played this raw sound since the process started. */
    static boolean suonato(int raw) {
        // Matches only a sound the app opened by this exact resource URI.
        return SUONI.contains(DataSource.toDataSource("android.resource://com.welrevio.flygo/" + raw));
    }

    /** The phone number of an earlier launch. */
    static void telefonoSalvato(String telefono) throws Exception {
        // Mode 0 is private and overwrites any earlier file.
        try (FileOutputStream config = RuntimeEnvironment.getApplication().openFileOutput("config", 0)) {
            config.write(telefono.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Launches MainActivity and starts ModuloBt from the intent it sent, as Android does. */
    static MainActivity avvia() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric starts no service itself; this pops the intent, null if none.
        Intent servizio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (servizio != null) {
            Robolectric.buildService(ModuloBt.class, servizio).create().startCommand(0, 1);
        }
        return controller.get();
    }

    /** Lets ms of time pass, the main looper's clock in step with the threads'. */
    static void scorri(long ms) throws InterruptedException {
        // 20 ms steps, so 50 ms runs as 60; the sleep lets the real threads keep pace with the
        // looper.
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Lets time pass until the condition holds, for at most ms. */
    static boolean finche(BooleanSupplier condizione, long ms) throws InterruptedException {
        // Checks every 100 ms; false means time ran out.
        for (long t = 0; t < ms && !condizione.getAsBoolean(); t += 100) {
            scorri(100);
        }
        return condizione.getAsBoolean();
    }
}
