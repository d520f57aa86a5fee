/*
 * Gets the device position and turns coordinates or typed text into address strings.
 * getCoordinates asks the LocationManager for one update from GPS and, if it is enabled, also from
 * the network provider. Results go to the caller's LocationListener. When GPS is off, a dialog
 * offers to open location settings; the owner must forward its onActivityResult so the lookup runs
 * again after the user returns. The two static methods call the Google Maps web API with Retrofit
 * and block the calling thread until the reply arrives.
 */
package no.prinerix.data.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import no.prinerix.R;

import retrofit.RestAdapter;

import solutions.rii.bootstrap.location.GoogleMapApi;
import solutions.rii.bootstrap.location.GoogleMapApiResponse;

public class LocationHelper {
    /**
     * Base endpoint shared by both static lookups.
     */
    private static final String HTTP_MAPS_GOOGLEAPIS_COM = "https://maps.googleapis.com";

    private LocationListener locationListener;
    /**
     * Marks the return from the location settings screen so onActivityResult can tell it apart
     * from other results.
     */
    private static final int REQUEST_CODE_GPS_SETTINGS = 241;
    /**
     * Address component type names. The geocoding loop compares each component's first type
     * against them.
     */
    public static final String COUNTRY = "country";
    public static final String LOCALITY = "locality";
    public static final String ESTABLISHMENT = "establishment";
    public static final String ADMINISTRATIVE_AREA_LEVEL_1 = "administrative_area_level_1";

    private Activity activity;
    private Fragment fragment;

    public LocationHelper(LocationListener locationListener, Activity activity) {
        this.locationListener = locationListener;
        this.activity = activity;
    }

    public LocationHelper(LocationListener locationListener, Fragment fragment) {
        this.locationListener = locationListener;
        // The fragment must already be attached. Its activity is captured once here and later used
        // for the system service, the dialog strings and the fallback startActivityForResult.
        this.activity = fragment.getActivity();
        this.fragment = fragment;
    }

    public void getCoordinates() {
        final LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // GPS off: ask the user instead of requesting an update. Nothing reaches the listener
        // until the user picks an option.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            new MaterialDialog.Builder(activity)
                    .content(activity.getString(R.string.issues_place_now_gps_off_enable_it))
                    .negativeText(activity.getString(R.string.issues_place_cancel))
                    .positiveText(activity.getString(R.string.issues_place_ok))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog materialDialog) {
                            // Cancel falls back to the network provider. If that provider is also
                            // disabled, no request is made and the listener is never called.
                            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
                            }
                            materialDialog.dismiss();
                        }

                        @Override
                        public void onPositive(MaterialDialog materialDialog) {
                            Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // The fragment is preferred so the result comes back to the fragment's
                            // own onActivityResult rather than the activity's.
                            if(fragment != null){
                                fragment.startActivityForResult(gpsOptionsIntent, REQUEST_CODE_GPS_SETTINGS);
                            }
                            else if(activity != null){
                                activity.startActivityForResult(gpsOptionsIntent, REQUEST_CODE_GPS_SETTINGS);
                            }
                        }
                    })
                    .show();
        else {
            // With both providers enabled, two single updates are requested, so the listener can
            // be called twice. A null looper delivers callbacks on the calling thread's looper.
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
        }
    }

    /**
     * Only REQUEST_CODE_GPS_SETTINGS triggers a new attempt; getCoordinates checks GPS again and
     * may show the dialog once more. Other codes are ignored.
     */
    public void onActivityResult(int requestCode) {
        switch (requestCode) {
            case REQUEST_CODE_GPS_SETTINGS: {
                getCoordinates();
                break;
            }

        }
    }

    /**
     * Returns one "admin area, country, locality" string for each geocoding result. A component
     * the result lacks stays empty. For example, locality Oslo, admin area Oslo and country Norway
     * give "Oslo, Norway, Oslo". With only the country Norway the string is ", Norway, ".
     */
    public static ArrayList<String> getNameByCoordinates(Double latitude, Double longitude, String language){
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(HTTP_MAPS_GOOGLEAPIS_COM).build();
        GoogleMapApi googleMapApi = restAdapter.create(GoogleMapApi.class);
        GoogleMapApiResponse r = googleMapApi.getNameByCoordinates(latitude+","+longitude,language);
        List<GoogleMapApiResponse.Results> results = r.getResults();
        ArrayList<String> addressList = new ArrayList<String>(results.size());

        for (GoogleMapApiResponse.Results result : results){
            String localityName = "";
            String adminAreaName = "";
            String countryName = "";
            String establishment = "";

            List<GoogleMapApiResponse.Results.Address> addresses = result.getAddressList();

            for (GoogleMapApiResponse.Results.Address address : addresses){
                // Only the first listed type of each component decides which slot it fills.
                // Components of any other type are skipped.
                switch (address.getTypes().get(0)){

                    case LOCALITY :{
                        localityName = address.getLongName();
                        break;
                    }

                    case ADMINISTRATIVE_AREA_LEVEL_1 : {
                        adminAreaName = address.getLongName();
                        break;
                    }

                    case COUNTRY: {
                        countryName = address.getLongName();
                        break;
                    }

                    case ESTABLISHMENT: {
                        establishment = address.getLongName();
                        break;
                    }
                }

            }

            // A named establishment replaces the locality in the last slot.
            if (!establishment.equals("")){
                localityName = establishment;
            }
            String address = adminAreaName + ", " +
                    countryName + ", " +
                    localityName;
            addressList.add(address);
        }
        return addressList;
    }

    /**
     * Sends the typed text with the key from the google_maps_key string resource. Returns the
     * description of each prediction in the order the API gave them.
     */
    public static ArrayList<String> autocomplete(Context c, CharSequence s){
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(HTTP_MAPS_GOOGLEAPIS_COM).build();
        GoogleMapApi googleMapApi = restAdapter.create(GoogleMapApi.class);
        String apiKey = c.getString(R.string.google_maps_key);
        GoogleMapApiResponse r = googleMapApi.addressAutocomplete(false,apiKey,s.toString());
        List<GoogleMapApiResponse.Prediction> predictionList = r.getPredictions();

        ArrayList<String> addressesList = new ArrayList<String>(predictionList.size());

        for (GoogleMapApiResponse.Prediction prediction : predictionList){
            addressesList.add(prediction.getDescription());
        }
        return addressesList;
    }
}
