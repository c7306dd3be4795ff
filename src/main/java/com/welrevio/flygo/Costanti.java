/*
 * Shared constants for the app: a log tag, scan and pause periods, connection-state codes, the
 * service and read/write characteristic identifiers as text and as parsed UUID objects, a display
 * period, and the string keys used as internal parameter names.
 */
package com.welrevio.flygo;

import java.util.UUID;

public class Costanti {

    //LOG AND DEBUG
    public static final String LOG_TAG = "FlyGo-LOG";

    //SCAN PARAMETERS
    public static final long SCAN_PERIOD = 10000;
    public static final long PAUSE_PERIOD = 2000;
    /**
     * The three connection states are plain ints 0, 1 and 2, compared by value, so they must stay
     * distinct.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    //FOR UUID UNDERSTANDING!!!
    public static final String KEY_SERVICE = "713d0000-503e-4c75-ba94-3148f18d941e";
    public static final String KEY_WRITE_CHARACTERITIC = "713d0003-503e-4c75-ba94-3148f18d941e";
    public static final String KEY_READ_CHARACTERITIC = "713d0002-503e-4c75-ba94-3148f18d941e";

    //FOR UUID
    public static final UUID UUID_KEY_SERVICE = UUID.fromString(KEY_SERVICE);
    /**
     * UUID.fromString runs during class initialisation, so each text constant and its UUID must
     * change together, and malformed text would fail when the class first loads.
     */
    public static final UUID UUID_WRITE_CHARACTERITIC = UUID.fromString(KEY_WRITE_CHARACTERITIC);
    public static final UUID UUID_READ_CHARACTERITIC = UUID.fromString(KEY_READ_CHARACTERITIC);

    //INTERNAL PARAMETER
    public static final int SHOW_PERIOD = 50;
    /**
     * Each parameter key's text equals its own field name, so keys stay unique as long as the
     * names differ.
     */
    public static final String PARAMETER_SPEED = "PARAMETER_SPEED";
    public static final String PARAMETER_RPM = "PARAMETER_RPM";
    public static final String PARAMETER_GET_PR = "PARAMETER_GET_PR";
    public static final String PARAMETER_SET_PR = "PARAMETER_SET_PR";
    public static final String PARAMETER_SET_PR_2 = "PARAMETER_SET_PR_2";
    public static final String PARAMETER_RESET = "PARAMETER_RESET";
    public static final String PARAMETER_GET_INFO = "PARAMETER_GET_INFO";
    public static final String PARAMETER_ECHO_OFF = "PARAMETER_ECHO_OFF";

}
