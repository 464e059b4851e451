/*
 * Sends GET and form-encoded POST requests to the address from getServer, each with a 15-second
 * connect timeout and a 30-second read timeout, and returns the reply body decoded as UTF-8. Both
 * request methods finish in readResponse, which reads the whole stream through Common.readAll and
 * then disconnects.
 */
package com.zalmelix.hitec_for_teachers;

import android.content.ContentValues;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Requests to the school server. The address is App.API_SERVER unless the system property
 * "api.server" points it elsewhere, e.g. at the server replacement on this machine. Any failure
 * returns "", which the callers' JSON parsing rejects, so their error paths run.
 */
public class API {

    /**
     * The property is read on every call, so setting it later still redirects any request made
     * afterwards.
     */
    public static String getServer() {
        return System.getProperty("api.server", App.API_SERVER);
    }

    public static String GET(String sPage) {
        try {
            // sPage is appended with no separator, so it must continue the server address
            // directly, for example "posts.php".
            HttpURLConnection objConnection = (HttpURLConnection) new URL(getServer() + sPage).openConnection();
            objConnection.setConnectTimeout(15000);
            objConnection.setReadTimeout(30000);
            return readResponse(objConnection);
        } catch (Exception e) {
            return "";
        }
    }

    public static String POST(String sPage, ContentValues cvParams) {
        try {
            // The fields are sent form-encoded in UTF-8.
            StringBuilder sbBody = new StringBuilder();
            // Pairs are joined with '&' after the first one. For example, {a=1, b="x y"} becomes
            // a=1&b=x+y, in whatever order valueSet yields. A null value is sent as the text
            // "null".
            for (Map.Entry<String, Object> objEntry : cvParams.valueSet()) {
                if (sbBody.length() > 0) { sbBody.append('&'); }
                sbBody.append(URLEncoder.encode(objEntry.getKey(), "UTF-8")).append('=')
                      .append(URLEncoder.encode(String.valueOf(objEntry.getValue()), "UTF-8"));
            }
            byte[] arrBody = sbBody.toString().getBytes(StandardCharsets.UTF_8);

            HttpURLConnection objConnection = (HttpURLConnection) new URL(getServer() + sPage).openConnection();
            objConnection.setConnectTimeout(15000);
            objConnection.setReadTimeout(30000);
            objConnection.setRequestMethod("POST");
            objConnection.setDoOutput(true);
            objConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The declared length must equal the bytes written below; it lets the body stream
            // without being buffered first.
            objConnection.setFixedLengthStreamingMode(arrBody.length);
            try (OutputStream objOut = objConnection.getOutputStream()) {
                objOut.write(arrBody);
            }
            return readResponse(objConnection);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * HttpURLConnection's getInputStream throws for error statuses of 400 and above, so those
     * replies reach the callers as exceptions.
     */
    public static String readResponse(HttpURLConnection objConnection) throws Exception {
        try (InputStream objIn = objConnection.getInputStream()) {
            return new String(Common.readAll(objIn), StandardCharsets.UTF_8);
        } finally {
            // This is in finally so the connection is released whether reading succeeds or throws.
            objConnection.disconnect();
        }
    }
}
