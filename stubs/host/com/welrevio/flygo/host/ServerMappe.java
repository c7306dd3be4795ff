/*
 * Stand-in for the FlyGo map server (appFlyGo/mappaAdd.php and appFlyGo/mappe.php), which can't
 * be had here: a small working replacement that keeps the maps in memory. It listens on a free
 * loopback port and points the JVM's own HTTP proxy setting at itself, so the app's URLs stay as
 * written.
 */
package com.welrevio.flygo.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerMappe {

    private static final String[] CAMPI = {"targa", "phone", "nome", "marca", "modello", "cilindrata",
            "p1", "p2", "p3", "massa", "litri", "potenza", "coppia"};
    private static final String[] OBBLIGATORI = {"targa", "phone", "nome", "potenza", "coppia"};

    /** Every map saved, oldest first. */
    private final List<Map<String, String>> mappe = new ArrayList<>();
    private final HttpServer server;

    public ServerMappe() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/appFlyGo/mappaAdd.php", scambio -> rispondi(scambio, aggiungi(parametri(scambio))));
        server.createContext("/appFlyGo/mappe.php", scambio -> rispondi(scambio, elenco(parametri(scambio))));
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** The server goes away; the proxy setting stays, so the app finds no server. */
    public void ferma() {
        server.stop(0);
    }

    /** The maps saved so far, oldest first. */
    public synchronized List<Map<String, String>> mappe() {
        return new ArrayList<>(mappe);
    }

    private synchronized String aggiungi(Map<String, String> richiesta) {
        for (String campo : OBBLIGATORI) {
            if (richiesta.getOrDefault(campo, "").isEmpty()) {
                return "0";
            }
        }
        Map<String, String> mappa = new LinkedHashMap<>();
        for (String campo : CAMPI) {
            mappa.put(campo, richiesta.getOrDefault(campo, ""));
        }
        mappa.put("data", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        mappe.add(mappa);
        return "1";
    }

    /**
     * tipo=0: one row a plate of the phone whose plate contains cerca, its newest map, with n_map
     * its number of maps; tipo=1: every map of the plate cerca, newest first, with n_map 1.
     */
    private synchronized String elenco(Map<String, String> richiesta) {
        String cerca = richiesta.getOrDefault("cerca", "");
        boolean perTarga = "0".equals(richiesta.get("tipo"));
        Map<String, Map<String, String>> righe = new LinkedHashMap<>();
        Map<String, Integer> conteggi = new HashMap<>();
        for (int i = mappe.size() - 1; i >= 0; i--) {
            Map<String, String> mappa = mappe.get(i);
            String targa = mappa.get("targa");
            boolean scelta = perTarga ? targa.toUpperCase().contains(cerca.toUpperCase()) : targa.equals(cerca);
            if (mappa.get("phone").equals(richiesta.get("phone")) && scelta) {
                conteggi.merge(targa, 1, Integer::sum);
                righe.putIfAbsent(perTarga ? targa : String.valueOf(i), new LinkedHashMap<>(mappa));
            }
        }
        JSONArray risposta = new JSONArray();
        for (Map<String, String> riga : righe.values()) {
            riga.remove("phone");
            riga.put("n_map", perTarga ? String.valueOf(conteggi.get(riga.get("targa"))) : "1");
            risposta.put(new JSONObject(riga));
        }
        return risposta.toString();
    }

    /** The query's parameters, decoded as PHP decodes them. */
    private static Map<String, String> parametri(HttpExchange scambio) {
        Map<String, String> parametri = new HashMap<>();
        String query = scambio.getRequestURI().getRawQuery();
        for (String coppia : query == null ? new String[0] : query.split("&")) {
            int uguale = coppia.indexOf('=');
            if (uguale > 0) {
                parametri.put(URLDecoder.decode(coppia.substring(0, uguale), StandardCharsets.UTF_8),
                        URLDecoder.decode(coppia.substring(uguale + 1), StandardCharsets.UTF_8));
            }
        }
        return parametri;
    }

    private static void rispondi(HttpExchange scambio, String corpo) throws IOException {
        byte[] byteCorpo = corpo.getBytes(StandardCharsets.UTF_8);
        scambio.sendResponseHeaders(200, byteCorpo.length);
        try (OutputStream out = scambio.getResponseBody()) {
            out.write(byteCorpo);
        }
    }
}
