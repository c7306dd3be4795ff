/*
 * Runs a foreground Bluetooth LE service that scans for a device whose advertised name contains
 * the name passed in the start intent, connects to it over GATT and drives a request/reply
 * exchange with it. Each request is built by Build_Packet into the shared BLE_BUFFER and written
 * during service discovery while Send_Command is set; a successful write sets enable_read and
 * reruns discovery, which turns on notifications for the read characteristic. Each notification
 * reaches onCharacteristicChanged, which picks the next Command_type, first through a fixed
 * startup sequence and then alternating PARAMETER_RPM and PARAMETER_SPEED queries whose parsed
 * values land in the static rpm and km_h. All progress state lives in static fields shared by the
 * scan callbacks, the GATT callback and the static helpers, and any disconnect resets the sequence
 * to PARAMETER_RESET and scans again.
 */
package com.welrevio.flygo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

/**
 * Started service that publishes its connection and reading state through public static fields, so
 * any code in the process can read rpm, km_h or connesso, or call disconnect() and close(),
 * without holding an instance or binding to it.
 */
public class ModuloBt extends Service {

    /**
     * Intent extra keys read by onStartCommand; the name value is matched by substring against
     * scanned device names, and the address value is stored in mDeviceAddress.
     */
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    /**
     * Latest value parsed from a PARAMETER_RPM reply: the four hex characters are parsed and
     * divided by 4, and a failed parse leaves the previous value in place.
     */
    public static int rpm;
    /**
     * Latest value parsed from a PARAMETER_SPEED reply as two hex characters, for example "3C"
     * gives 60; a failed parse keeps the previous value.
     */
    public static int km_h;
    /**
     * Set from the start intent; both scan callbacks connect to the first named device whose name
     * contains this string.
     */
    public static String mDeviceNameOri;
    public static String mDeviceAddress;
    /**
     * Current step of the command sequence: it chose the packet now in BLE_BUFFER and it decides
     * which branch of onCharacteristicChanged handles the next reply.
     */
    public static String Command_type;
    /**
     * Packet written to the write characteristic on the next service discovery while Send_Command
     * is true; every step replaces it with a fresh array from Build_Packet before discovery is
     * requested.
     */
    public static byte[] BLE_BUFFER = new byte [6];
    /**
     * Assigned by connectGatt in the scan callbacks and again from the callback's gatt on
     * STATE_CONNECTED; close() sets it back to null, after which disconnect() and
     * readCharacteristic return early.
     */
    public static BluetoothGatt mBluetoothGatt = null;
    /**
     * Equals 0, the same value as BluetoothProfile.STATE_DISCONNECTED, so the private constant and
     * the profile constant compare equal in every check below.
     */
    private static final int STATE_DISCONNECTED = 0;
    /**
     * Gate for scanning: Start_Scan and both scan callbacks act only while it is disconnected; a
     * name match sets STATE_CONNECTING and the GATT callback sets connected or disconnected.
     */
    public static int mConnectionState = STATE_DISCONNECTED;
    /**
     * With Send_Command, selects what onServicesDiscovered does: Send_Command writes BLE_BUFFER,
     * enable_read enables notifications and reads. A successful write turns Send_Command off and
     * enable_read on; each new command turns them back the other way.
     */
    public static boolean enable_read = false;
    public static boolean Send_Command = false;
    /**
     * True while a scan is wanted; scan results are ignored when it is false, and the timed stop
     * clears it only if no connection has started.
     */
    public static boolean SCANSIONE = false;
    /**
     * Becomes true on the first real speed reply that does not contain STOPPED or SEARCHING, and
     * false when the connection drops.
     */
    public static boolean connesso = false;
    /**
     * Static because the static disconnect() checks it; it is fetched in onStartCommand and
     * fetched again after a scan failure or a missing LE scanner.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private ToastHandler mToastHandler = new ToastHandler(this);
    private BluetoothDevice bleDevice = null;
    /**
     * Armed on every scan start; the stop branch of Start_Scan runs at most once per arming
     * because it clears the flag before stopping.
     */
    private boolean Stop_Scan_Flag = true;  //Variabile Locale Attesa Stop Scanner
    /**
     * Set by onScanFailed; the next Start_Scan call only clears it and returns without scanning.
     */
    private boolean Scan_fail = false;
    /**
     * Prevents a second scan from starting while one is running; cleared when a scan starts and
     * set back to true by the timed stop runnable.
     */
    private boolean Start_Scan = true;
    /**
     * Reset at each Start_Scan, set when a scanned name matches, and reported by the timed stop
     * runnable.
     */
    private boolean Found_Device = false;
    private BluetoothLeScanner mLEScanner;
    /**
     * Created with no explicit looper, so it runs on the looper of the thread that constructs the
     * service; it carries the timed scan-stop runnables.
     */
    private Handler mHandler = new Handler();  //Life Cycle Handler
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both extras are read on every start, including a restart that redelivers the original
        // intent.
        mDeviceNameOri = intent.getStringExtra(EXTRAS_DEVICE_NAME);
        Log.w("FlyGo-LOG", "Nome FlyGo "+ mDeviceNameOri);
        mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);

        // recupera l'adapter bluetooth
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
          // A null adapter means the device has no Bluetooth; only a toast is shown and no scan or
          // connection is attempted.
          if( mBluetoothAdapter==null){
              mToastHandler.showToast("Errore bluetooth non supportato", 50);
          }else{
              // The sequence always begins with PARAMETER_RESET: the flag and buffer are prepared
              // before scanning so that the first discovery after connecting writes this packet.
              Command_type = "PARAMETER_RESET";
              Send_Command = true;
              BLE_BUFFER = Build_Packet(Command_type);
              connectToDevice();
          }
        // START_REDELIVER_INTENT asks the system to restart the service after it is killed, with
        // this same intent, so the device name comes back with it.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26 the service posts a notification on a channel with no importance and calls
        // startForeground; below that it runs as an ordinary background service.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String NOTIFICATION_CHANNEL_ID = "flygo";
            String channelName = "modulo";
            NotificationChannel chan = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, channelName,
                    NotificationManager.IMPORTANCE_NONE);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_icon)
                    .setPriority(Notification.PRIORITY_MIN)
                    .build();

            // The id passed to startForeground must be non-zero; 101 identifies this notification.
            startForeground(101, notification);
        }

    }

    //Connetti al device
    private void connectToDevice() {
          // Setting SCANSIONE and the disconnected state first is what lets the guard inside
          // Start_Scan begin a scan.
          SCANSIONE = true;

          mConnectionState = STATE_DISCONNECTED;

          Start_Scan();
    }

    //Disconnetti dal device
    public static void disconnect() {
        // Returns quietly if either the adapter or the connection is missing. A disconnect only
        // asks for the link to drop; the STATE_DISCONNECTED callback then closes the gatt and
        // starts a new scan.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w("FlyGo-LOG", "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }

    //Chiudi GATT Connection
    public static void close() {
        // After close the gatt object is released and nulled, so later static calls see no
        // connection and return early.
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }


    // CallBack associata alle varie Funzioni del GATT
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // The first switch only logs the status code, except 133, which also closes and reconnects
        // the same gatt; the second switch acts on newState, starting discovery on connect and
        // rebuilding the reset command and rescanning on disconnect.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("FlyGo-LOG", "onConnectionStateChange Status: " + status + " New State: " + newState);

            //Controllo Status
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    Log.d("FlyGo-LOG", "Status: GATT_SUCCESS");
                    break;
                case BluetoothGatt.GATT_FAILURE:
                    Log.d("FlyGo-LOG", "Status: GATT_FAILURE");
                    break;
                case 8:
                    Log.d("FlyGo-LOG", "Status: 8. Normal if caused by peers moving apart.");
                    break;
                case 22:
                    Log.d("FlyGo-LOG", "Status: 22. Don't know what this is but have seen it before.");
                    break;
                case 34:
                    Log.d("FlyGo-LOG", "Status: 34. Don't know what this is but have seen it before.");
                    break;
                case 19:
                    Log.e("FlyGo-LOG", "Status 19.Disconnected by device.");
                    break;
                // For status 133 the gatt is closed and connect() is called on it before newState
                // is examined below.
                case 133:
                    Log.e("FlyGo-LOG", "Status 133. This may mean the connection was lost because the remote device dropped it. See Android 4.4 bug.");
                    gatt.close();
                    gatt.connect();
                    break;
                default:
                    Log.d("FlyGo-LOG", "Unrecognised status: " + status);
                    break;
            }

            //Controllo newState
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("FlyGo-LOG","STATE_CONNECTED");
                    mConnectionState = BluetoothProfile.STATE_CONNECTED;
                    Log.i("FlyGo-LOG","Connected to GATT server.");

                    //Avvia il Service Discovery per mappare i vari Servizi Disponilbili sul Device
                    Log.i("FlyGo-LOG","Attempting to start service discovery");
                    // Storing the callback's gatt here makes the later
                    // mBluetoothGatt.discoverServices calls in the write and notification handlers
                    // use this live connection; the discovery result arrives in
                    // onServicesDiscovered.
                    mBluetoothGatt = gatt;
                    gatt.discoverServices();
                    break;

                case BluetoothProfile.STATE_CONNECTING:
                    Log.i("FlyGo-LOG","STATE_CONNECTING");
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    // must reconnect !!!
                    // you need to scan() again to get the address beforehand !
                    mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                    // The connection is dropped and closed before rescanning, because a new gatt
                    // is created by connectGatt when the device is found again.
                    if (gatt != null){
                        gatt.disconnect();
                        gatt.close();
                    }

                    //Riconnetti
                    Log.i("FlyGo-LOG","Disconnected from GATT server.");
                    Log.e("gattCallback", "STATE_DISCONNECTED");
                    // Resetting Command_type to PARAMETER_RESET with Send_Command set means a
                    // reconnection replays the whole startup sequence from its first packet.
                    connesso = false;
                    Command_type = "PARAMETER_RESET";
                    Send_Command=true;
                    BLE_BUFFER = Build_Packet(Command_type);
                    connectToDevice();
                    break;

                case BluetoothProfile.STATE_DISCONNECTING:
                    Log.d("FlyGo-LOG", "New state: STATE_DISCONNECTING");
                    break;

                default:
                    Log.d("FlyGo-LOG", "Unrecognised new state: " + newState);
                    break;
            }
        }
        //Callback associata al Service Discovery del GATT
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Runs after every discovery request, so it is both the write step and the notify step
            // of each cycle, depending on the two flags.
            super.onServicesDiscovered(gatt, status);
            //Controlla lo Status Finale
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w("FlyGo-LOG", "onServicesDiscovered received: " + status);
                return;
            }

            //Se Success scorri la lista dei servizi attivi
            List<BluetoothGattService> gattServices = gatt.getServices();
            // The outer loop ends only through the return inside the inner do-while, when the
            // service list runs out; a service list with no matching UUID returns without doing
            // anything.
            Iterator<BluetoothGattService> serviceIterator = gattServices.iterator();
            while(true) {
                BluetoothGattService gattService;
                // The do-while skips services until one has the UUID Costanti.UUID_KEY_SERVICE;
                // every matching service is then processed in turn.
                do {
                    if (!serviceIterator.hasNext()) {
                        return;
                    }
                    gattService = serviceIterator.next();
                    Log.w("FlyGo-LOG","getSupportedGattService: mBluetoothGatt == " + gattService.getUuid().toString() );
                }
                while(!gattService.getUuid().equals(Costanti.UUID_KEY_SERVICE)); //Riconosce il servizio
                Log.i("FlyGo-LOG","FLYGO GATT SERVICE FOUND");   //setta la lettura di tutte le caratteristiche del servizio
                List<BluetoothGattCharacteristic> gattCharacteristics =     gattService.getCharacteristics();
                Iterator<BluetoothGattCharacteristic> characteristicIterator = gattCharacteristics.iterator();

                // Each characteristic of the matched service is checked against the write UUID and
                // the read UUID independently, so one pass can both write and enable notifications
                // if both flags are set.
                while(characteristicIterator.hasNext()) {
                    BluetoothGattCharacteristic gattCharacteristic = characteristicIterator.next();
                    Log.i("FlyGo-LOG", "getSupportedGattCharacteristic: mBluetoothGatt == " + gattCharacteristic.getUuid().toString() );
                    if (gattCharacteristic.getUuid().equals(Costanti.UUID_WRITE_CHARACTERITIC) && Send_Command) {
                        // setta il valore da scrivere nella caratteristica
                        Log.i("FlyGo-LOG", "FLYGO CHARACTERISCTIC FOUND" );
                        Log.i("FlyGo-LOG", "Characteristic Set Value... ");
                        // The buffer is set on the characteristic before the write request; the
                        // outcome comes back through onCharacteristicWrite.
                        gattCharacteristic.setValue(BLE_BUFFER);
                        Log.i("FlyGo-LOG", "Characteristic Write Process..." );
                        gatt.writeCharacteristic(gattCharacteristic);
                    }
                    if (gattCharacteristic.getUuid().equals(Costanti.UUID_READ_CHARACTERITIC) && enable_read){
                        // The check ORs PROPERTY_NOTIFY with the properties, so it is always
                        // greater than zero and every matching characteristic is set up.
                        if((gattCharacteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            // abilitato notifiche sulla caratteristica
                            gatt.setCharacteristicNotification(gattCharacteristic, true);
                            // recupera i descrittori della caratteristica
                            List<BluetoothGattDescriptor> descriptors = gattCharacteristic.getDescriptors();
                            // Every descriptor of the read characteristic is given
                            // ENABLE_NOTIFICATION_VALUE, and the boolean returned by
                            // writeDescriptor is only logged.
                            for (Iterator<BluetoothGattDescriptor> iterator2 = descriptors.iterator(); iterator2.hasNext(); ) {
                                BluetoothGattDescriptor gattDescriptor = iterator2.next();
                                Log.w("FlyGo-LOG", "List Descriptor: " + gattDescriptor.getUuid().toString());
                                gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                Log.w("FlyGo-LOG", "Gatt write descriptor result: " + gatt.writeDescriptor(gattDescriptor));
                            }
                            // After notifications are enabled an explicit read is requested; its
                            // result arrives in onCharacteristicRead.
                            readCharacteristic(gattCharacteristic);
                        }
                    }
                }
            }
        }
        //Callback chiamata quado ho terminato la scrittura della caratteristica
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A successful write flips Send_Command off and enable_read on, so the discovery
            // started here takes the notify path instead of writing the same packet again.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //Converti il dato esadecimale in stringa
                Log.w("FlyGo-LOG", "Caracteristic Writed : " + characteristic.getStringValue(0) +" / " + characteristic.getUuid().toString());
                Log.i("FlyGo-LOG", "Caracteristic hex value Writed: " + byteArrayToHexString(characteristic.getValue()) +" / " + characteristic.getUuid().toString());
                Send_Command= false;
                enable_read = true;
                //Inizializza Stato Leggendo caratteristiche MPOWER
                mBluetoothGatt.discoverServices();
            } else {
                // On a failed write the state is set back to disconnected and the gatt is closed;
                // no new scan is started from this branch.
                Log.i("FlyGo-LOG", "Characteristic Write Failed on GATT");
                mConnectionState = STATE_DISCONNECTED;
                if (gatt != null){
                    gatt.disconnect();
                    gatt.close();
                }
                mToastHandler.showToast("Command not send", 50);
            }
        }
        //Callback chiamata quando ho terminato la lettura della caratteristica
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i("FlyGo-LOG", "onCharacteristicRead");
            // Only a successful read is decoded, using the platform default charset.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // estrae dalla caratteristica il dato letto
                byte[] cData = characteristic.getValue();
                String s = new String(cData);
            }
        }
        //Callback chiamata quando arriva una notifica dalla caratteristica
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // estrae dalla caratteristica il dato letto
            byte[] cData = characteristic.getValue();
            // The bytes are also decoded as text with the default charset so the STOPPED and
            // SEARCHING checks below can run on it.
            String s = new String(cData);

            // Only notifications from a characteristic whose UUID string contains
            // Costanti.KEY_READ_CHARACTERITIC drive the sequence; others are ignored.
            if (characteristic.getUuid().toString().contains(Costanti.KEY_READ_CHARACTERITIC)) {
                //Log caratteristica
                Log.i("FlyGo-LOG", "Caracteristic Read: " + s + " " + characteristic.getUuid().toString());
                Log.i("FlyGo-LOG", "Caracteristic hex value read: " + byteArrayToHexString(cData));
                // Replies longer than 4 bytes advance the sequence; shorter ones fall to the last
                // else and restart the PARAMETER_RPM query. A long reply that matches no branch
                // sends nothing, so the cycle waits for the next notification.
                if (cData.length>4) {
                    //Prima di far partire il controller Motore, bisogna fare partire la macchina mandando una sequenza di comandi
                    if (Command_type == "PARAMETER_RESET") {
                        try {
                            // Pauses 200 ms on the callback thread before the next command is
                            // prepared.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Command_type = "PARAMETER_SET_PR";
                        Send_Command = true;
                        enable_read = false;
                        BLE_BUFFER = Build_Packet(Command_type);
                        mBluetoothGatt.discoverServices();
                    }else if (Command_type == "PARAMETER_SET_PR") {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Command_type = "PARAMETER_GET_INFO";
                        Send_Command = true;
                        enable_read = false;
                        BLE_BUFFER = Build_Packet(Command_type);
                        mBluetoothGatt.discoverServices();
                    } else if (Command_type == "PARAMETER_GET_INFO") {
                        try {
                            // GET_INFO is followed by a 7000 ms wait, the longest pause in the
                            // sequence, before PARAMETER_GET_PR is sent.
                            Thread.sleep(7000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        Command_type = "PARAMETER_GET_PR";
                        Send_Command = true;
                        enable_read = false;
                        BLE_BUFFER = Build_Packet(Command_type);
                        mBluetoothGatt.discoverServices();
                    } else if (Command_type == "PARAMETER_GET_PR") {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Command_type = "PARAMETER_SET_PR_2";
                        Send_Command = true;
                        enable_read = false;
                        BLE_BUFFER = Build_Packet(Command_type);
                        mBluetoothGatt.discoverServices();
                    } else if (Command_type == "PARAMETER_SET_PR_2") {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The reply to PARAMETER_ECHO_OFF is caught by the speed branch below
                        // through its Command_type test, which moves to PARAMETER_RPM without
                        // parsing anything.
                        Command_type = "PARAMETER_ECHO_OFF";
                        Send_Command = true;
                        enable_read = false;
                        BLE_BUFFER = Build_Packet(Command_type);
                        mBluetoothGatt.discoverServices();
                    } else if (cData[4] == 0x43) {     //Cerco RPM --> Indice 4
                        if (cData.length > 10) {
                            // Characters at indices 6, 7, 9 and 10 form the hex string, skipping
                            // index 8. For example "1AF8" parses to 6904 and integer division by 4
                            // gives 1726.
                            byte[] values = {cData[6], cData[7], cData[9], cData[10]};
                            s = new String(values);
                            try {
                                rpm = Integer.parseInt(s,16);
                                rpm = rpm / 4;
                            }catch (NumberFormatException e){
                                Log.e("FlyGo-LOG","Rpm: " + e);
                            }
                        } else {
                            Log.e("FlyGo-LOG","Rpm: risposta troppo corta");
                        }
                        // The next request is PARAMETER_SPEED whether or not the parse succeeded,
                        // so queries keep alternating.
                        Command_type = "PARAMETER_SPEED";
                        Send_Command = true;
                        enable_read = false;
                        BLE_BUFFER = Build_Packet(Command_type);
                        mBluetoothGatt.discoverServices();
                    } else if (cData[4] == 0x44 || Command_type =="PARAMETER_ECHO_OFF" || s.contains("STOPPED") || s.contains("SEARCHING")){    //Cerco Km/h -> Indice 4
                        if (Command_type != "PARAMETER_ECHO_OFF" && !s.contains("SEARCHING") && !s.contains("STOPPED")) {
                            connesso = true;
                            if (cData.length > 7) {
                                // Characters at indices 6 and 7 are parsed as hex, for example
                                // "3C" gives 60; replies of 7 bytes or fewer only log an error.
                                byte[] values = {cData[6],cData[7]};
                                s = new String(values);
                                try {
                                    km_h = Integer.parseInt(s,16);
                                }catch (NumberFormatException e){
                                    Log.e("FlyGo-LOG","Km: " + e);
                                }
                            } else {
                                Log.e("FlyGo-LOG","Km: risposta troppo corta");
                            }
                        }
                        // After every speed reply the cycle returns to PARAMETER_RPM, giving the
                        // order RPM, SPEED, RPM, SPEED.
                        Command_type = "PARAMETER_RPM";   // Torna alla lettura del valore di RPM
                        Send_Command = true;
                        enable_read = false;
                        BLE_BUFFER = Build_Packet(Command_type);
                        mBluetoothGatt.discoverServices();
                    }
                }else{
                    //Risposta troppo corta: torna alla lettura RPM
                    Command_type = "PARAMETER_RPM";   // Torna alla lettura del valore di RPM
                    Send_Command = true;
                    enable_read = false;
                    BLE_BUFFER = Build_Packet(Command_type);
                    mBluetoothGatt.discoverServices();
                }
            }
        }

        /**
         * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
         * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
         * callback.
         *
         * @param characteristic The characteristic to read from.
         */
        private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
            // Returns early when there is no adapter or no connection, otherwise requests an
            // asynchronous read.
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                Log.w("FlyGo-LOG","BluetoothAdapter not initialized");
                return;
            }
            mBluetoothGatt.readCharacteristic(characteristic);
        }
        };

    /**
     * Looks up a public method named "refresh" on the gatt's runtime class by reflection and
     * invokes it. Any exception, including a missing method or a null gatt, is logged and gives
     * false; the callers only use it for its side effect.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
                Method refreshMethod = gatt.getClass().getMethod("refresh");
                if (refreshMethod != null) {
                    boolean refreshed = (Boolean) refreshMethod.invoke(gatt);
                    Log.i("FlyGo-LOG","mBluetoothGatt refresh device cache status: "+refreshed);
                    return refreshed;
                }
            }
            catch (Exception e) {
                Log.e("FlyGo-LOG","An exception occured while refreshing device");
            }
            return false;
    }

    // Build PACKET
    public static byte[] Build_Packet(String Command)
    {
        // Each call allocates a new array, so a previous BLE_BUFFER is never changed in place. The
        // switch has no default, so a name outside these eight cases yields null; every call in
        // this class passes one of the eight.
        byte[] TX_BUFFER = null;

        Log.e("FlyGo-LOG","Type Packet: "+ Command);

        switch(Command)
        {
            case "PARAMETER_ECHO_OFF":
                TX_BUFFER = new byte[] {0x41,0x54,0x45,0x30,0x0A,0x0D};
                break;
            case "PARAMETER_RPM":   //Ricevo solo il Numero di giri del motore
                TX_BUFFER = new byte[] {0x30,0x31,0x20,0x30,0x43,0x0A,0x0D};
                break;
            case "PARAMETER_SPEED": //Ricevo la Velocita del Veicolo
                TX_BUFFER = new byte[] {0x30,0x31,0x20,0x30,0x44,0x0A,0x0D};
                break;
            case "PARAMETER_RESET":
                TX_BUFFER = new byte[] {0x41,0x54,0x44,0x0A,0x0D};
                break;
            case "PARAMETER_SET_PR":
                //Imposta Protocollo
                TX_BUFFER = new byte[] {0x41,0x54,0x53,0x50,0x30,0x0A,0x0D};
                break;
            case "PARAMETER_GET_PR":
                TX_BUFFER = new byte[] {0x41,0x54,0x44,0x50,0x0A,0x0D};
                break;
            case "PARAMETER_GET_INFO":
                TX_BUFFER = new byte[] {0x30,0x39,0x0A,0x0D};
                break;
            case "PARAMETER_SET_PR_2":
                TX_BUFFER = new byte[] {0x41,0x54,0x53,0x54,0x30,0x44,0x0A,0x0D};
                break;
        }
        return TX_BUFFER;
    }


    /**
     * esegue la scansione BLE e una piccola state machine per far partire / fermare la scansione BLE
     */

    private void Start_Scan(){
        // Three outcomes: after a scan failure the call only clears Scan_fail; with SCANSIONE set
        // it starts a scan if the adapter is on and nothing is connecting, and arms
        // Stop_Scan_Flag; with SCANSIONE clear it stops a running scan once.
        Found_Device = false;               // Variabile che mi indica se è stato trovato un device

        if(!Scan_fail) {
            if (SCANSIONE) {
                Log.d("ROUTINE SCANSIONE", "SCANSIONE ATTIVA..." + (mBluetoothAdapter != null) +" "+mBluetoothAdapter.isEnabled()+" "+ (mConnectionState == STATE_DISCONNECTED));
                // A scan starts only when the adapter is on and the state is still disconnected. A
                // state of STATE_CONNECTING after a match blocks a second scan.
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && (mConnectionState == STATE_DISCONNECTED)) {
                    // API 21 and later use BluetoothLeScanner; older releases use the adapter's
                    // deprecated startLeScan.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        scanLeDevice21(true);
                    } else {
                        scanLeDevice18(true);
                    }
                }
                Stop_Scan_Flag = true;       //solo all'accensione mi accerto che sia bianco
            } else {
                Log.d("ROUTINE SCANSIONE", "SCANSIONE DISATTIVA...");
                if (Stop_Scan_Flag) {   //sottostato di stop scanner attivo
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        // The flag is cleared before stopping so a repeated call does not stop the
                        // scan twice.
                        Stop_Scan_Flag = false; //prima dello stop metto bianco per evitare ultimi refresh
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            scanLeDevice21(false);     // Termina Scansione
                        } else {
                            scanLeDevice18(false);           // Termina Scansione SDK < 21
                        }
                        SCANSIONE = false;
                    }
                }
            }
        }else
            Scan_fail = false;
    }

    //Scanner BLE per SdK < 21  Deprecato
    private void scanLeDevice18(final boolean enable) {

        // Callback that is invoked when a remote Bluetooth LE device is found
        final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                // Results are used only while scanning is wanted and nothing is connecting;
                // devices with no advertised name are skipped.
                System.out.println("BLE// onLeScanResult");
                if (SCANSIONE) {
                    if (mConnectionState == STATE_DISCONNECTED){
                        if (device.getName() != null) {
                            Log.i("FlyGo-LOG", device.toString());
                            Log.i("FlyGo-LOG",device.getName());
                            System.out.println("Signal: " + rssi);

                            // Inizia la connessione quando viene trovato il device
                            if (device.getName().contains(mDeviceNameOri)) {
                                Found_Device = true;
                                bleDevice = device;

                                final BluetoothDevice ble_device = bleDevice;
                                // The connection is created on the main looper with autoConnect
                                // false, using the LE transport from API 23, followed by a cache
                                // refresh and a request for high connection priority from API 21.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ble_device != null) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                // requires API >= 23
                                                mBluetoothGatt = ble_device.connectGatt(getApplicationContext(), false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                                                refreshDeviceCache(mBluetoothGatt);
                                            } else {
                                                // will work for older API's
                                                mBluetoothGatt = ble_device.connectGatt(getApplicationContext(), false, mGattCallback);
                                            }

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                // requires API >= 21
                                                mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                                            }
                                        }
                                    }
                                });
                                // Set to STATE_CONNECTING right after posting the connect, so further
                                // scan results are ignored until a disconnect sets it back.
                                mConnectionState = BluetoothProfile.STATE_CONNECTING;
                            }
                            Log.i("FlyGo-LOG","BLE Device Found");
                        } else
                            Log.i("FlyGo-LOG","No device Name");
                    }
                }
            }
        };

        // With enable true a stop is scheduled SCAN_PERIOD milliseconds after the current uptime,
        // then the scan starts if no other scan is running; with enable false the scan is stopped
        // at once and SCANSIONE cleared.
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {

                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        System.out.println("BLE// mBluetoothAdapter.stopLeScan(mLeScanCallback) ");
                    }
                    Start_Scan = true;                                                         // start scan enabled

                    if (mConnectionState == STATE_DISCONNECTED){
                        if (!Found_Device) {
                            Log.w("FlyGo-LOG", "Stop Scan No Device Found");
                            mToastHandler.showToast("Device MPOWER not found", 50);
                        }
                        else{
                            Log.w("FlyGo-LOG", "Stop Scan Device Found");
                            mToastHandler.showToast("Device MPOWER found", 50);
                        }
                        SCANSIONE = false;
                    }else{
                        Log.d("ROUTINE SCANSIONE", "Stop Scan Attend Connectection to Device...");
                    }
                }
            }, SystemClock.uptimeMillis() + Costanti.SCAN_PERIOD);

            // Clearing Start_Scan after starting keeps a second call from starting another scan
            // before the scheduled stop runs.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && Start_Scan){
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                System.out.println("BLE// mBluetoothAdapter.startLeScan(mLeScanCallback)");

                Start_Scan = false;

            }

            Log.i("DURATA SCANSIONE", Costanti.SCAN_PERIOD/1000+" secondi");

        } else {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                System.out.println("BLE// mBluetoothAdapter.stopLeScan(mLeScanCallback)");
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            SCANSIONE = false;
        }
    }


    /**
     * Same scan cycle as scanLeDevice18 built on BluetoothLeScanner: it fetches the scanner,
     * schedules the timed stop, starts a low-latency scan or stops it, and reports matches and
     * failures through a ScanCallback.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void scanLeDevice21(final boolean enable){
        // The scanner is read again once the adapter is refreshed below, then used for start and stop.
        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();

        // Callback that is invoked when a remote Bluetooth LE device is found
        final ScanCallback mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result){
                super.onScanResult(callbackType, result);

                // Same filters as the older scanner: scanning must be wanted, nothing may be
                // connecting, and the device must advertise a name.
                if (SCANSIONE) {
                    if (mConnectionState == STATE_DISCONNECTED) {
                        if (result.getDevice().getName() != null) {
                            Log.i("FlyGo-LOG", String.valueOf(callbackType));
                            Log.i("FlyGo-LOG", result.toString());
                            Log.i("FlyGo-LOG", result.getDevice().getName());
                            System.out.println("Signal: " + result.getRssi());

                            // Inizia la connessione quando viene trovato il device
                            if (result.getDevice().getName().contains(mDeviceNameOri)) {
                                Found_Device = true;
                                bleDevice = result.getDevice();

                                final BluetoothDevice ble_device = bleDevice;
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ble_device != null) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                // requires API >= 23
                                                mBluetoothGatt = ble_device.connectGatt(getApplicationContext(), false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                                                refreshDeviceCache(mBluetoothGatt);
                                            } else {
                                                // will work for older API's
                                                mBluetoothGatt = ble_device.connectGatt(getApplicationContext(), false, mGattCallback);
                                            }

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                // requires API >= 21
                                                mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                                            }
                                        }
                                    }
                                });
                                // Marking the state as connecting right after posting the connect
                                // makes every later result fail the disconnected check until a
                                // disconnect resets it.
                                mConnectionState = BluetoothProfile.STATE_CONNECTING;
                            }
                            Log.i("FlyGo-LOG", "BLE Device Found");
                        } else
                            Log.i("FlyGo-LOG", "No device Name");
                    }
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results){
                    // Batched results are only logged; a connection is started only from
                    // onScanResult.
                    super.onBatchScanResults(results);
                    Log.i("FlyGo-LOG", "BLE// onBatchScanResults");
                    for (int i = 0; i < results.size(); i++) {
                        Log.i("FlyGo-LOG", results.get(i).toString());
                }
            }
            @Override
            public void onScanFailed(int errorCode){
                    super.onScanFailed(errorCode);
                    Log.e("FlyGo-LOG","BLE// onScanFailed");
                    Log.e("FlyGo-LOG","Error Code: " + errorCode);
                    switch (errorCode){
                        case SCAN_FAILED_ALREADY_STARTED:
                            //Segnala Già avviato -> Riavvia scansione
                            Log.w("FlyGo-LOG", "Reason: 'Fails to start scan as BLE scan with the same settings is already started by the app.' Resuming reconnection from after scan. BLE device: " + bleDevice + ", BLE GATT: " + mBluetoothGatt);
                            break;
                        case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                            Log.w("FlyGo-LOG", "Reason: 'Fails to start scan as app cannot be registered.'");
                            break;
                        case SCAN_FAILED_INTERNAL_ERROR:
                            Log.w("FlyGo-LOG", "Reason: 'Fails to start scan due to an internal error.'");
                            break;
                        case SCAN_FAILED_FEATURE_UNSUPPORTED:
                            Log.w("FlyGo-LOG", "Reason: 'Fails to start power optimized scan as this feature is not supported.'");
                            break;
                    }
                Log.e("FlyGo-LOG", "BLE// mLEScanner.stopScan(mScanCallback)");
                mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = mBluetoothManager.getAdapter();
                SCANSIONE = true;
                Scan_fail = true;

                bleDevice = null;
                Log.i("FlyGo-LOG", "Reinit BLE Scan...");
            }
        };

        // check dei servizi Bluetooth
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && (mLEScanner == null)) {
            // When the adapter is on but returned no LE scanner, the adapter is fetched again, the
            // calling thread sleeps 2 seconds without reacting to interrupts, and the scanner is
            // requested once more.
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            long seconds_wait = 2;
            Log.i("FlyGo-LOG",Long.toString(seconds_wait)+" secondi");
            SystemClock.sleep(seconds_wait * 1000);
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();

         }

        if (enable) {
        // Stops scanning after a pre-defined scan period.
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {

                    // Stops the scan when the period ends and re-enables Start_Scan; like the
                    // older path, SCANSIONE is cleared only if no connection has started.
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
                        mLEScanner.stopScan(mScanCallback);
                        Log.i("FlyGo-LOG", "BLE// mLEScanner.stopScan(mScanCallback) ");
                    } Start_Scan = true;                                                         // start scan enabled

                    if (mConnectionState == STATE_DISCONNECTED){
                        if (!Found_Device) {
                            Log.w("FlyGo-LOG", "Stop Scan No Device Found");}
                        else{
                            Log.w("FlyGo-LOG", "Stop Scan Device Found");
                        }
                        SCANSIONE = false;
                    }else{
                        Log.d("ROUTINE SCANSIONE", "Stop Scan Attend Connectection to Device...");
                    }
                }
            }, SystemClock.uptimeMillis() + Costanti.SCAN_PERIOD);
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && Start_Scan){
                // A null filter list accepts every advertisement, and the name filtering happens
                // in onScanResult; SCAN_MODE_LOW_LATENCY scans most often.
                mLEScanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);
                System.out.println("BLE// mLEScanner.startScan(mScanCallback) ");
                Start_Scan = false;
            }
            Log.i("DURATA SCANSIONE",Costanti.SCAN_PERIOD/1000+" secondi");
        } else {
            // With enable false the scan is stopped immediately and SCANSIONE cleared.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                Log.i("FlyGo-LOG", "BLE// mLEScanner.stopScan(mScanCallback)");
                mLEScanner.stopScan(mScanCallback);
            }
            SCANSIONE = false;
        }
    }
    public static String byteArrayToHexString(byte[] bytes) {
        // Produces four characters per byte, for example {0x01, -1} gives "[01][ff]"; the mask
        // with 0xff stops a negative byte from sign-extending to eight hex digits, and an empty
        // array gives an empty string.
        StringBuilder buffer = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            buffer.append(String.format("[%02x]", b & 0x00ff));
        }
        return buffer.toString();
    }
}
