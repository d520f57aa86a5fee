package solutions.rii.bootstrap.location;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Blocking calls to Google's Places web service; run them off the main thread. A failed call
 * gives an empty list.
 */
public class AddressHelper {

    private static final String TAG = "AddressHelper";

    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Addresses of the places nearest to the position, nearest first. Each is the place's
     * vicinity, or its name when it has none.
     */
    public static List<String> nearbySearch(String apiKey, double lat, double lon) {
        List<String> addresses = new ArrayList<String>();
        GoogleMapApiResponse response = get("/nearbysearch/json?location=" + lat + "," + lon
                + "&rankby=distance&key=" + encode(apiKey));
        if (response != null && response.getResults() != null) {
            for (GoogleMapApiResponse.Results result : response.getResults()) {
                String address = result.getVicinity() != null ? result.getVicinity() : result.getName();
                if (address != null) {
                    addresses.add(address);
                }
            }
        }
        return addresses;
    }

    /**
     * Descriptions of the predictions for the typed input, in the service's order. Never null.
     */
    public static ArrayList<String> autocompleteStatic(String apiKey, String input) {
        ArrayList<String> descriptions = new ArrayList<String>();
        GoogleMapApiResponse response = get("/autocomplete/json?input=" + encode(input)
                + "&key=" + encode(apiKey));
        if (response != null && response.getPredictions() != null) {
            for (GoogleMapApiResponse.Prediction prediction : response.getPredictions()) {
                descriptions.add(prediction.getDescription());
            }
        }
        return descriptions;
    }

    /**
     * Returns null on a network error, a non-200 answer or unreadable JSON.
     */
    private static GoogleMapApiResponse get(String pathAndQuery) {
        HttpURLConnection connection = null;
        try {
            // The system property points the app at another Places service, e.g. a local one.
            String baseUrl = System.getProperty("prinerix.places.url",
                    "https://maps.googleapis.com/maps/api/place");
            connection = (HttpURLConnection) new URL(baseUrl + pathAndQuery).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Places answered " + connection.getResponseCode());
                return null;
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                return new Gson().fromJson(reader, GoogleMapApiResponse.class);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Places request failed", e);
            return null;
        } catch (JsonParseException e) {
            Log.w(TAG, "Places answer unreadable", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }
}
