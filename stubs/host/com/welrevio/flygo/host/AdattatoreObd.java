/*
 * Stand-in for the car's OBD-II Bluetooth LE adapter (an ELM327 behind a BLE serial service): a
 * device, so a plain stand-in, driven through Robolectric's Bluetooth shadows. It advertises its
 * name, accepts the phone's connection, offers its serial service (write characteristic 713d0003,
 * notify characteristic 713d0002 with its 0x2902 descriptor) and answers each command written to
 * it as an ELM327 does, by a notification from its own thread like the phone's Bluetooth stack.
 * Its rpm and speed are what its caller set last; it can drop the link.
 */
package com.welrevio.flygo.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

public class AdattatoreObd {

    public static final String INDIRIZZO = "00:1A:7D:DA:71:13";
    private static final UUID SERVIZIO = UUID.fromString("713d0000-503e-4c75-ba94-3148f18d941e");
    private static final UUID SCRITTURA = UUID.fromString("713d0003-503e-4c75-ba94-3148f18d941e");
    private static final UUID NOTIFICA = UUID.fromString("713d0002-503e-4c75-ba94-3148f18d941e");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** How long an ELM327 takes to ask the car and answer, in milliseconds. */
    private static final long RISPOSTA_MS = 25;
    /** Status of a link that the peer dropped. */
    private static final int PERSO_DAL_DISPOSITIVO = 19;

    private final BlockingQueue<Runnable> coda = new LinkedBlockingQueue<>();
    private final List<String> comandi = Collections.synchronizedList(new ArrayList<>());
    private final Thread filo = new Thread(this::lavora, "adattatore-obd");
    private volatile boolean acceso = true;
    private volatile int rpm;
    private volatile int kmh;
    private volatile boolean notificheAttive;
    private boolean eco = true;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifica;

    /** Switches the phone's Bluetooth on and puts the adapter in range, advertising its name. */
    public AdattatoreObd(String nome, int rpm, int kmh) {
        imposta(rpm, kmh);
        BluetoothAdapter bluetooth = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(bluetooth).setState(BluetoothAdapter.STATE_ON);
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice dispositivo = bluetooth.getRemoteDevice(INDIRIZZO);
        shadowOf(dispositivo).setName(nome);
        shadowOf(dispositivo).setGattConnectionInterceptor(this::collegato);
        shadowOf(bluetooth.getBluetoothLeScanner()).addScanResult(new ScanResult(dispositivo, null, -60, 0));
        filo.start();
    }

    /** What the car gives from now on. */
    public void imposta(int rpm, int kmh) {
        this.rpm = rpm;
        this.kmh = kmh;
    }

    /** The commands received so far, as written, without the line ending. */
    public List<String> comandi() {
        synchronized (comandi) {
            return new ArrayList<>(comandi);
        }
    }

    /** The adapter loses the link, as when the car is switched off or goes out of range. */
    public void cadeLink() {
        coda.add(() -> {
            BluetoothGatt perso = gatt;
            gatt = null;
            notificheAttive = false;
            ReflectionHelpers.setField(shadowOf(perso), "isConnected", false);
            app.onConnectionStateChange(perso, PERSO_DAL_DISPOSITIVO, BluetoothGatt.STATE_DISCONNECTED);
        });
    }

    /** Out of range for good: its thread ends once the answer under way is given. */
    public void spegni() throws InterruptedException {
        acceso = false;
        filo.interrupt();
        filo.join(20000);
    }

    private void lavora() {
        while (acceso) {
            try {
                Runnable lavoro = coda.poll(50, TimeUnit.MILLISECONDS);
                if (lavoro != null) {
                    lavoro.run();
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The phone opens a link: the adapter offers its service and reports the connection. */
    private void collegato(BluetoothGatt nuovo) {
        ShadowBluetoothGatt ombra = shadowOf(nuovo);
        BluetoothGattService servizio = new BluetoothGattService(SERVIZIO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notificaNuova = new BluetoothGattCharacteristic(NOTIFICA,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notificaNuova.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        servizio.addCharacteristic(notificaNuova);
        servizio.addCharacteristic(new BluetoothGattCharacteristic(SCRITTURA,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ombra.addDiscoverableService(servizio);
        ombra.allowCharacteristicNotification(notificaNuova);
        BluetoothGattCallback callbackApp = ombra.getGattCallback();
        ombra.setGattCallback(new Ascolto(callbackApp));
        coda.add(() -> {
            gatt = nuovo;
            app = callbackApp;
            notifica = notificaNuova;
            eco = true;
            ombra.notifyConnection(INDIRIZZO);
        });
    }

    /** An ELM327's answer to one command, from the values set and its echo setting. */
    private void rispondi(BluetoothGatt daGatt, byte[] scritto) {
        String testo = new String(scritto, StandardCharsets.US_ASCII).trim();
        comandi.add(testo);
        String comando = testo.replace(" ", "").toUpperCase();
        String risposta;
        if (comando.equals("010C")) {
            int quarti = rpm * 4;
            risposta = String.format("41 0C %02X %02X", (quarti >> 8) & 0xFF, quarti & 0xFF);
        } else if (comando.equals("010D")) {
            risposta = String.format("41 0D %02X", kmh);
        } else if (comando.startsWith("AT") || comando.equals("09")) {
            // Every AT command gets OK here, while an ELM327 answers ATDP with the protocol's name
            // and ATZ with its identification.
            risposta = "OK";
        } else {
            risposta = "?";
        }
        String inviata = (eco ? testo + "\r" : "") + risposta + "\r\r>";
        if (comando.equals("ATE0")) {
            eco = false;
        } else if (comando.equals("ATD") || comando.equals("ATZ")) {
            eco = true;
        }
        try {
            Thread.sleep(RISPOSTA_MS);
        } catch (InterruptedException e) {
            return;
        }
        if (daGatt == gatt && notificheAttive) {
            // The whole answer goes in one notification, however long; over BLE one holds at most
            // MTU minus 3 bytes, 20 at the default MTU of 23.
            notifica.setValue(inviata.getBytes(StandardCharsets.US_ASCII));
            app.onCharacteristicChanged(gatt, notifica);
        }
    }

    /** Sits between the shadow and the app's callback to hear what the app writes. */
    private class Ascolto extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Ascolto(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            notificheAttive = CCCD.equals(descriptor.getUuid())
                    && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] scritto = characteristic.getValue().clone();
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (acceso && SCRITTURA.equals(characteristic.getUuid())) {
                coda.add(() -> rispondi(gatt, scritto));
            }
        }
    }
}
