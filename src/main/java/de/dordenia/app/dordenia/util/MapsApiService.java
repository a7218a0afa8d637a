package de.dordenia.app.dordenia.util;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import de.dordenia.app.dordenia.models.MPLocation;

/**
 * Route distances from a Distance-Matrix-style web service.
 *
 * The service's base address is read at each request from the Java system property
 * {@value #BASE_URL_PROPERTY}; without it the real service {@value #DEFAULT_BASE_URL} is asked.
 * A run points it at the local stand-in in stubs/server, e.g. -Ddordenia.maps.url=http://127.0.0.1:PORT
 * An API key, if any, comes from the optional system property {@value #API_KEY_PROPERTY}; the app's
 * sources hold none, so without it the real service answers REQUEST_DENIED and the distance is 0.0.
 */
public class MapsApiService {

    public static final String BASE_URL_PROPERTY = "dordenia.maps.url";
    public static final String DEFAULT_BASE_URL = "https://maps.googleapis.com";
    public static final String API_KEY_PROPERTY = "dordenia.maps.key";

    private static final String TAG = "MapsApiService";
    private static final int TIMEOUT_MS = 10000;

    private MapsApiService() {
    }

    /** An android.location.Location with the stored position and time (ms); null for null. */
    public static Location toNativeLocation(MPLocation mpLocation) {
        if (mpLocation == null) return null;
        Location location = new Location("dordenia");
        location.setLatitude(mpLocation.getLatitude());
        location.setLongitude(mpLocation.getLongitude());
        location.setTime(mpLocation.getTime());
        return location;
    }

    /**
     * Asks the route service for the driving distance in metres off the main thread and hands it to
     * the callback on the main thread; 0.0 when there is no answer (no network, error, bad status).
     */
    public static void fetchDistanceBetween(Context context, final Location from, final Location to,
                                            final Callbackable<Double> callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final double distance = requestDistance(from, to);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.callback(distance);
                    }
                });
            }
        }, "MapsApiService").start();
    }

    /** The request's base address: the system property, else the real service; no trailing slash. */
    static String baseUrl() {
        String base = System.getProperty(BASE_URL_PROPERTY);
        if (base == null || base.trim().isEmpty()) base = DEFAULT_BASE_URL;
        base = base.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }

    /** Blocking; runs on the worker thread. */
    private static double requestDistance(Location from, Location to) {
        if (from == null || to == null) return 0.0;
        HttpURLConnection connection = null;
        try {
            StringBuilder url = new StringBuilder(baseUrl())
                    .append("/maps/api/distancematrix/json?origins=")
                    .append(String.format(Locale.US, "%.6f,%.6f", from.getLatitude(), from.getLongitude()))
                    .append("&destinations=")
                    .append(String.format(Locale.US, "%.6f,%.6f", to.getLatitude(), to.getLongitude()))
                    .append("&mode=driving");
            String key = System.getProperty(API_KEY_PROPERTY);
            if (key != null && !key.isEmpty()) {
                url.append("&key=").append(URLEncoder.encode(key, "UTF-8"));
            }

            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return 0.0;

            JSONObject answer = new JSONObject(readAll(connection.getInputStream()));
            if (!"OK".equals(answer.optString("status"))) return 0.0;
            JSONArray rows = answer.getJSONArray("rows");
            JSONObject element = rows.getJSONObject(0).getJSONArray("elements").getJSONObject(0);
            if (!"OK".equals(element.optString("status", "OK"))) return 0.0;
            return element.getJSONObject("distance").getDouble("value");
        } catch (Exception e) {
            Log.w(TAG, "Keine Routenentfernung erhalten: " + e);
            return 0.0;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
