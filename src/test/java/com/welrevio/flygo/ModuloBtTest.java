/*
 * Checks how ModuloBt reads the adapter's answers and builds its commands, by calling ModuloBt's
 * own GATT callback directly with no Bluetooth link. Each test starts from freshly reset statics.
 * The helper sets the pending command, then feeds one answer text through the callback. The
 * assertions read the static fields that the callback updates.
 */
package com.welrevio.flygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

/** The answers of the adapter as ModuloBt's own GATT callback reads them. */
@RunWith(RobolectricTestRunner.class)
public class ModuloBtTest {

    /**
     * The notify characteristic whose value carries each simulated answer into the callback.
     */
    private final BluetoothGattCharacteristic notifica = new BluetoothGattCharacteristic(Costanti.UUID_READ_CHARACTERITIC,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private BluetoothGattCallback callback;
    private BluetoothGatt gatt;

    @Before
    public void prepara() {
        // Resets ModuloBt's statics, because they carry over from one test to the next in the same
        // JVM.
        Ospite.nuovoProcesso();
        // Creates the service and takes its private callback field by reflection, so answers can
        // be delivered without a link.
        callback = ReflectionHelpers.getField(Robolectric.buildService(ModuloBt.class).create().get(), "mGattCallback");
        gatt = ShadowBluetoothGatt.newInstance(ShadowBluetoothDevice.newInstance("00:1A:7D:DA:71:13"));
        // Makes the static GATT the same object that is passed to the callback.
        ModuloBt.mBluetoothGatt = gatt;
    }

    /**
     * Sets the command the answer belongs to, then delivers the text as a notification.
     */
    private void risposta(String comando, String testo) {
        ModuloBt.Command_type = comando;
        notifica.setValue(testo.getBytes(StandardCharsets.US_ASCII));
        callback.onCharacteristicChanged(gatt, notifica);
    }

    @Test
    public void giriSonoIlValoreEsadecimaleDivisoQuattro() {
        // 0x0FA3 is 4003, and 4003 / 4 gives 1000 by integer division.
        risposta("PARAMETER_RPM", "41 0C 0F A3\r\r>");
        assertEquals(1000, ModuloBt.rpm);
        assertEquals("PARAMETER_SPEED", ModuloBt.Command_type);

        // Non-hex digits, or the truncated answer below, leave rpm at 1000, yet the next command
        // still switches to speed.
        risposta("PARAMETER_RPM", "41 0C 0G ZZ\r\r>");
        assertEquals(1000, ModuloBt.rpm);
        assertEquals("PARAMETER_SPEED", ModuloBt.Command_type);

        risposta("PARAMETER_RPM", "41 0C 1F");
        assertEquals(1000, ModuloBt.rpm);
        assertEquals("PARAMETER_SPEED", ModuloBt.Command_type);
    }

    @Test
    public void velocitaDaDueCifreEsadecimali() {
        // 0x3C is 60, and a good speed answer also sets connesso.
        risposta("PARAMETER_SPEED", "41 0D 3C\r\r>");
        assertEquals(60, ModuloBt.km_h);
        assertTrue(ModuloBt.connesso);
        assertEquals("PARAMETER_RPM", ModuloBt.Command_type);

        risposta("PARAMETER_SPEED", "41 0D ZZ\r\r>");
        assertEquals(60, ModuloBt.km_h);

        risposta("PARAMETER_SPEED", "41 0D 3");
        assertEquals(60, ModuloBt.km_h);
        assertEquals("PARAMETER_RPM", ModuloBt.Command_type);
    }

    @Test
    public void rispostaDiQuattroByteTornaAiGiri() {
        // A four-character answer leaves km_h at 0, switches back to rpm and leaves the rpm
        // request, ending "\n\r", in BLE_BUFFER.
        risposta("PARAMETER_SPEED", "41 0");
        assertEquals(0, ModuloBt.km_h);
        assertEquals("PARAMETER_RPM", ModuloBt.Command_type);
        assertEquals("01 0C\n\r", new String(ModuloBt.BLE_BUFFER, StandardCharsets.US_ASCII));
    }

    @Test
    public void pacchettoDiOgniComando() {
        // Pairs each command name with the text its packet must hold before "\n\r"; an unknown
        // name gives null.
        String[][] attesi = {{"PARAMETER_RESET", "ATD"}, {"PARAMETER_SET_PR", "ATSP0"}, {"PARAMETER_GET_INFO", "09"},
                {"PARAMETER_GET_PR", "ATDP"}, {"PARAMETER_SET_PR_2", "ATST0D"}, {"PARAMETER_ECHO_OFF", "ATE0"},
                {"PARAMETER_RPM", "01 0C"}, {"PARAMETER_SPEED", "01 0D"}};
        for (String[] atteso : attesi) {
            assertEquals(atteso[1] + "\n\r", new String(ModuloBt.Build_Packet(atteso[0]), StandardCharsets.US_ASCII));
        }
        assertNull(ModuloBt.Build_Packet("PARAMETER_IGNOTO"));
    }

    @Test
    public void esadecimaleTraParentesi() {
        // Each byte becomes two lowercase hex digits in brackets, so -1 becomes ff; an empty array
        // gives an empty string.
        assertEquals("[41][0a][ff]", ModuloBt.byteArrayToHexString(new byte[]{0x41, 0x0A, -1}));
        assertEquals("", ModuloBt.byteArrayToHexString(new byte[0]));
    }
}
