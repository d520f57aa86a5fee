package solutions.rii.bootstrap.location;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the Google Geocoding and Places JSON answers. Only the fields the app reads are
 * mapped; the lists are null when the answer lacks them.
 */
public class GoogleMapApiResponse {

    private List<Results> results;

    private List<Prediction> predictions;

    public List<Results> getResults() {
        return results;
    }

    public List<Prediction> getPredictions() {
        return predictions;
    }

    /**
     * A geocoding result (address components) or a nearby-search result (name, vicinity).
     */
    public static class Results {

        @SerializedName("address_components")
        private List<Address> addressList;

        private String name;

        private String vicinity;

        public List<Address> getAddressList() {
            return addressList;
        }

        public String getName() {
            return name;
        }

        public String getVicinity() {
            return vicinity;
        }

        public static class Address {

            private List<String> types;

            @SerializedName("long_name")
            private String longName;

            public List<String> getTypes() {
                return types;
            }

            public String getLongName() {
                return longName;
            }
        }
    }

    public static class Prediction {

        private String description;

        public String getDescription() {
            return description;
        }

        /**
         * The description, as shown by ArrayAdapter rows.
         */
        @Override
        public String toString() {
            return description;
        }
    }
}
