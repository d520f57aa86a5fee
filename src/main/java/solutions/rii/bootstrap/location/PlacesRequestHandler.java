package solutions.rii.bootstrap.location;

import java.io.IOException;
import java.io.InputStream;

import se.walkercrou.places.DefaultRequestHandler;
import se.walkercrou.places.GooglePlacesInterface;

/**
 * Request handler for GooglePlaces. The system property "prinerix.places.url" points its calls at
 * another Places service, e.g. a local one, as it does for AddressHelper; without it they go to
 * Google.
 */
public class PlacesRequestHandler extends DefaultRequestHandler {

    @Override
    public InputStream getInputStream(String uri) throws IOException {
        return super.getInputStream(rebase(uri));
    }

    @Override
    public String get(String uri) throws IOException {
        return super.get(rebase(uri));
    }

    private static String rebase(String uri) {
        String baseUrl = System.getProperty("prinerix.places.url");
        if (baseUrl != null && uri.startsWith(GooglePlacesInterface.API_URL)) {
            return baseUrl + "/" + uri.substring(GooglePlacesInterface.API_URL.length());
        }
        return uri;
    }
}
