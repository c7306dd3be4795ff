/*
 * Checks Preferences against the application context: keyed strings are stored, read and cleared,
 * string arrays are saved and reloaded, and get_default returns its own value until a stored value
 * replaces it.
 */
package com.welrevio.flygo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());

    @Test
    public void setGetClear() {
        // An unset or cleared key reads as the four-letter string "null", not as Java null.
        assertEquals("null", preferences.get("targa"));
        preferences.set("targa", "AB123CD");
        assertEquals("AB123CD", preferences.get("targa"));
        preferences.clear("targa");
        assertEquals("null", preferences.get("targa"));
    }

    @Test
    public void arrayPiuCortoNascondeIVecchiElementi() {
        // Nothing saved yet loads as an empty array; saving reports true.
        assertArrayEquals(new String[0], preferences.loadPreferencArray("mappe", "nomi"));
        assertEquals(true, preferences.savePreferenceArray("mappe", new String[]{"PROVA 1", "PROVA 2"}, "nomi"));
        assertArrayEquals(new String[]{"PROVA 1", "PROVA 2"}, preferences.loadPreferencArray("mappe", "nomi"));
        // Saving a shorter array after a longer one loads only the new element.
        preferences.savePreferenceArray("mappe", new String[]{"PROVA 3"}, "nomi");
        assertArrayEquals(new String[]{"PROVA 3"}, preferences.loadPreferencArray("mappe", "nomi"));
    }

    @Test
    public void getDefaultRicadeSullaRisorsaDelloStessoNome() {
        // get_default returns this value before any set, and the stored value afterwards.
        assertEquals("Connessione assente", preferences.get_default("connessione"));
        preferences.set("connessione", "Server irraggiungibile");
        assertEquals("Server irraggiungibile", preferences.get_default("connessione"));
    }
}
