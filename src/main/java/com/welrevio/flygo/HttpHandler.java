package com.welrevio.flygo;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpHandler {

    /**
     * GET of the url: the body of the answer, or null when the server can't be reached or answers
     * an error. Spaces go encoded, as Android's own HTTP stack sends them.
     */
    public String makeServiceCall(String reqUrl) {
        try {
            // Only spaces are encoded. Names such as "PROVA 1" need it to stay a valid URL; every
            // other character goes into the URL as written.
            HttpURLConnection conn = (HttpURLConnection) new URL(reqUrl.replace(" ", "%20")).openConnection();
            conn.setRequestMethod("GET");
            // HttpURLConnection throws IOException here on an error status, so an error answer
            // returns null just as an unreachable host does.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int letti; (letti = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, letti);
                }
                // The body is always decoded as UTF-8, whatever charset the server declares.
                return body.toString(StandardCharsets.UTF_8.name());
            }
        } catch (IOException e) {
            Log.e(Costanti.LOG_TAG, "HttpHandler: " + e);
            return null;
        }
    }
}
