/*
 * Retrofit interface for two Google Maps web service calls: place autocomplete for typed text, and
 * reverse geocoding of coordinates. Both return the parsed body directly, so the calls run
 * synchronously on the caller's thread.
 */
package solutions.rii.bootstrap.location;

import retrofit.http.GET;
import retrofit.http.Query;

public interface GoogleMapApi {
    @GET(value = "/maps/api/place/autocomplete/json")
    public GoogleMapApiResponse addressAutocomplete(
            @Query(value = "sensor") boolean sensor,
            @Query(value = "key") String key,
            @Query(value = "input") String input
    );

    /**
     * latlng is a single string of the form "latitude,longitude".
     */
    @GET(value = "/maps/api/geocode/json")
    public GoogleMapApiResponse getNameByCoordinates(
            @Query(value = "latlng") String latlng,
            @Query(value = "language") String language
    );
}
