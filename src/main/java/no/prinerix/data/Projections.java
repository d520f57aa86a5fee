/*
 * Collects, for each table or view, the URIs to query and the column lists with matching position
 * constants, so code that reads query results can reach each column by a fixed index instead of by
 * name. Each nested *Query class holds two URIs that PrineRixProvider builds from one path string,
 * and each inner projection class pairs a PROJECTION array with INDEX_ constants. Every group
 * relies on one rule: each INDEX_ value equals the position of its column in the PROJECTION array
 * beside it. If a column is reordered, inserted or removed without renumbering the constants below
 * it, every later read lands on the wrong column.
 */
package no.prinerix.data;

import android.net.Uri;

public final class Projections {
    /**
     * The constructor is private, so the holder cannot be instantiated; only its static members
     * and nested classes are meant to be used.
     */
    private Projections() {
    }

    /**
     * Groups the "user" path's two URIs with the projection used to read its rows.
     */
    public static class UserTableQuery {
        /**
         * Both URIs are built from the same path string, which must match in both lines. They
         * differ only in which PrineRixProvider factory builds them.
         */
        public static final Uri CONTENT_URI = PrineRixProvider.contentUri("user");
        public static final Uri CONTENT_URI_NO_NOTIFY = PrineRixProvider.contentUriNoNotify("user");

        public static class All {
            /**
             * Has twelve columns, so valid positions run from 0 to 11. The order of this array,
             * not the names, decides which constant reads which value.
             */
            public static final String[] PROJECTION = {
                    "_id",
                    "email",
                    "first_name",
                    "last_name",
                    "license_plate",
                    "phone",
                    "country_iso_id",
                    "country_internal_id",
                    "currency_iso_id",
                    "currency_internal_id",
                    "company_number",
                    "auth_token"
            };

            /**
             * Each constant is the array position of the column with the same name above. For
             * example, INDEX_PHONE is 5 because "phone" is the sixth entry.
             */
            public static final int INDEX_ID = 0;
            public static final int INDEX_EMAIL = 1;
            public static final int INDEX_FIRST_NAME = 2;
            public static final int INDEX_LAST_NAME = 3;
            public static final int INDEX_LICENSE_PLATE = 4;
            public static final int INDEX_PHONE = 5;
            public static final int INDEX_COUNTRY_ISO_ID = 6;
            public static final int INDEX_COUNTRY_INTERNAL_ID = 7;
            public static final int INDEX_CURRENCY_ISO_ID = 8;
            public static final int INDEX_CURRENCY_INTERNAL_ID = 9;
            public static final int INDEX_COMPANY_NUMBER = 10;
            public static final int INDEX_AUTH_TOKEN = 11;
        }
    }

    /**
     * Uses the same layout as the user group. Both calls below share the path string
     * "authentication", and it must be spelled the same in each.
     */
    public static class AuthenticationTableQuery {
        public static final Uri CONTENT_URI = PrineRixProvider.contentUri("authentication");
        public static final Uri CONTENT_URI_NO_NOTIFY = PrineRixProvider.contentUriNoNotify("authentication");

        public static class All {
            public static final String[] PROJECTION = {
                    "_id",
                    "uid",
                    "provider",
                    "token",
                    "user_id"
            };

            /**
             * Positions 0 to 4 follow the five entries above, and INDEX_USER_ID reads the last
             * column.
             */
            public static final int INDEX_ID = 0;
            public static final int INDEX_UID = 1;
            public static final int INDEX_PROVIDER = 2;
            public static final int INDEX_TOKEN = 3;
            public static final int INDEX_USER_ID = 4;
        }
    }

    /**
     * Reads a combined view whose columns carry an orders_ or parking_place_ prefix, so one row
     * holds an order's fields together with a parking place's fields.
     */
    public static class OrderPlaceViewQuery {
        public static final Uri CONTENT_URI = PrineRixProvider.contentUri("order_place_view");
        public static final Uri CONTENT_URI_NO_NOTIFY = PrineRixProvider.contentUriNoNotify("order_place_view");
        public static class All {
            /**
             * The blank lines only separate the two halves: 18 order columns at positions 0 to 17,
             * then 16 parking place columns at 18 to 33, for 34 in all. Each half keeps the column
             * order of OrderTableQuery.All or ParkingPlaceTableQuery.All, with a prefix added to
             * each name.
             */
            public static final String[] PROJECTION = {

                    "_id",
                    "orders_first_name",
                    "orders_last_name",
                    "orders_address",
                    "orders_booked_at",
                    "orders_purchased_at",
                    "orders_amount",
                    "orders_currency_code",
                    "orders_start_at",
                    "orders_end_at",
                    "orders_status_for_purchased",
                    "orders_license_plate",
                    "orders_phone",
                    "orders_parking_place_id",
                    "orders_user_id",
                    "orders_owner_first_name",
                    "orders_owner_last_name",
                    "orders_payment_uid",

                    "parking_place__id",
                    "parking_place_latitude",
                    "parking_place_longitude",
                    "parking_place_address",
                    "parking_place_details",
                    "parking_place_width",
                    "parking_place_length",
                    "parking_place_country_id",
                    "parking_place_country_name",
                    "parking_place_city",
                    "parking_place_street",
                    "parking_place_photo_original",
                    "parking_place_daily_price",
                    "parking_place_currency_code",
                    "parking_place_user_id",
                    "parking_place_has_electricity_charger"

            };

            /**
             * The order half starts at 0, so it reuses the numbers of OrderTableQuery.All
             * unchanged. INDEX_ORDERS_ID reads the view's "_id" column, which has no orders_
             * prefix.
             */
            public static final int INDEX_ORDERS_ID = 0;
            public static final int INDEX_ORDERS_FIRST_NAME = 1;
            public static final int INDEX_ORDERS_LAST_NAME = 2;
            public static final int INDEX_ORDERS_ADDRESS = 3;
            public static final int INDEX_ORDERS_BOOKED_AT = 4;
            public static final int INDEX_ORDERS_PURCHASED_AT = 5;
            public static final int INDEX_ORDERS_AMOUNT = 6;
            public static final int INDEX_ORDERS_CURRENCY_CODE = 7;
            public static final int INDEX_ORDERS_START_AT = 8;
            public static final int INDEX_ORDERS_END_AT = 9;
            public static final int INDEX_ORDERS_STATUS_FOR_PURCHASED = 10;
            public static final int INDEX_ORDERS_LICENSE_PLATE = 11;
            public static final int INDEX_ORDERS_PHONE = 12;
            public static final int INDEX_ORDERS_PARKING_PLACE_ID = 13;
            public static final int INDEX_ORDERS_USER_ID = 14;
            public static final int INDEX_ORDERS_OWNER_FIRST_NAME = 15;
            public static final int INDEX_ORDERS_OWNER_LAST_NAME = 16;
            public static final int INDEX_ORDERS_PAYMENT_UID = 17;


            /**
             * The place half is shifted by the 18 order columns before it, so each value is the
             * ParkingPlaceTableQuery.All index plus 18; for latitude, 1 + 18 = 19. Adding a column
             * to the order half shifts every constant from here to the end of the list.
             */
            public static final int INDEX_PARKINGPLACE_ID = 18;
            public static final int INDEX_PARKINGPLACE_LATITUDE = 19;
            public static final int INDEX_PARKINGPLACE_LONGITUDE = 20;
            public static final int INDEX_PARKINGPLACE_ADDRESS = 21;
            public static final int INDEX_PARKINGPLACE_DETAILS = 22;
            public static final int INDEX_PARKINGPLACE_WIDTH = 23;
            public static final int INDEX_PARKINGPLACE_LENGTH = 24;
            public static final int INDEX_PARKINGPLACE_COUNTRY_ID = 25;
            public static final int INDEX_PARKINGPLACE_COUNTRY_NAME = 26;
            public static final int INDEX_PARKINGPLACE_CITY = 27;
            public static final int INDEX_PARKINGPLACE_STREET = 28;
            public static final int INDEX_PARKINGPLACE_PHOTO_ORIGINAL = 29;
            public static final int INDEX_PARKINGPLACE_DAILY_PRICE = 30;
            public static final int INDEX_PARKINGPLACE_CURRENCY_CODE = 31;
            public static final int INDEX_PARKINGPLACE_USER_ID = 32;
            /**
             * This is the last position, 33, which is one less than the array length of 34.
             */
            public static final int INDEX_PARKINGPLACE_HAS_ELECTRICITY_CHARGER = 33;
        }

    }

    /**
     * Holds two projections over the same "parking_place" URIs: one with the full column set and
     * one with only two columns.
     */
    public static class ParkingPlaceTableQuery {
        public static final Uri CONTENT_URI = PrineRixProvider.contentUri("parking_place");
        public static final Uri CONTENT_URI_NO_NOTIFY = PrineRixProvider.contentUriNoNotify("parking_place");

        public static class All {
            /**
             * Java allows the comma after the last entry, and it adds no element, so the array
             * still has 16 columns.
             */
            public static final String[] PROJECTION = {
                    "_id",
                    "latitude",
                    "longitude",
                    "address",
                    "details",
                    "width",
                    "length",
                    "country_id",
                    "country_name",
                    "city",
                    "street",
                    "photo_original",
                    "daily_price",
                    "currency_code",
                    "user_id",
                    "has_electricity_charger",
            };

            /**
             * The sixteen positions, 0 to 15, follow the order of the array above.
             */
            public static final int INDEX_ID = 0;
            public static final int INDEX_LATITUDE = 1;
            public static final int INDEX_LONGITUDE = 2;
            public static final int INDEX_ADDRESS = 3;
            public static final int INDEX_DETAILS = 4;
            public static final int INDEX_WIDTH = 5;
            public static final int INDEX_LENGTH = 6;
            public static final int INDEX_COUNTRY_ID = 7;
            public static final int INDEX_COUNTRY_NAME = 8;
            public static final int INDEX_CITY = 9;
            public static final int INDEX_STREET = 10;
            public static final int INDEX_PHOTO_ORIGINAL = 11;
            public static final int INDEX_DAILY_PRICE = 12;
            public static final int INDEX_CURRENCY_CODE = 13;
            public static final int INDEX_USER_ID = 14;
            public static final int INDEX_HAS_ELECTRICITY_CHARGER = 15;
        }

        /**
         * A narrower projection for reads that need only the row id and the daily price. Its
         * indexes are its own and do not match All's, where daily_price sits at 12.
         */
        public static class Price {
            public static final String[] PROJECTION = {
                    "_id",
                    "daily_price",
            };

            /**
             * INDEX_DAILY_PRICE is 1 here but 12 in All, so a constant must only be used with the
             * PROJECTION it sits beside.
             */
            public static final int INDEX_ID = 0;
            public static final int INDEX_DAILY_PRICE = 1;
        }

    }

    /**
     * Groups the "orders" path; the view group above reads these same column names with an orders_
     * prefix added.
     */
    public static class OrderTableQuery {
        public static final Uri CONTENT_URI = PrineRixProvider.contentUri("orders");
        public static final Uri CONTENT_URI_NO_NOTIFY = PrineRixProvider.contentUriNoNotify("orders");

        public static class All {
            /**
             * Has eighteen columns at positions 0 to 17; the trailing comma adds no element.
             */
            public static final String[] PROJECTION = {
                    "_id",
                    "first_name",
                    "last_name",
                    "address",
                    "booked_at",
                    "purchased_at",
                    "amount",
                    "currency_code",
                    "start_at",
                    "end_at",
                    "status_for_purchased",
                    "license_plate",
                    "phone",
                    "parking_place_id",
                    "user_id",
                    "owner_first_name",
                    "owner_last_name",
                    "payment_uid",
            };

            public static final int INDEX_ID = 0;
            public static final int INDEX_FIRST_NAME = 1;
            public static final int INDEX_LAST_NAME = 2;
            public static final int INDEX_ADDRESS = 3;
            public static final int INDEX_BOOKED_AT = 4;
            public static final int INDEX_PURCHASED_AT = 5;
            public static final int INDEX_AMOUNT = 6;
            public static final int INDEX_CURRENCY_CODE = 7;
            public static final int INDEX_START_AT = 8;
            public static final int INDEX_END_AT = 9;
            public static final int INDEX_STATUS_FOR_PURCHASED = 10;
            public static final int INDEX_LICENSE_PLATE = 11;
            public static final int INDEX_PHONE = 12;
            public static final int INDEX_PARKING_PLACE_ID = 13;
            public static final int INDEX_USER_ID = 14;
            public static final int INDEX_OWNER_FIRST_NAME = 15;
            public static final int INDEX_OWNER_LAST_NAME = 16;
            /**
             * The largest index, 17, is the array length minus one, so a column appended to the
             * array would take 18.
             */
            public static final int INDEX_PAYMENT_UID = 17;

        }
    }

    /**
     * Groups the "time_slots" path, whose single projection lists five columns.
     */
    public static class TimeSlotTableQuery {
        public static final Uri CONTENT_URI = PrineRixProvider.contentUri("time_slots");
        public static final Uri CONTENT_URI_NO_NOTIFY = PrineRixProvider.contentUriNoNotify("time_slots");

        public static class All {
            public static final String[] PROJECTION = {
                    "_id",
                    "price",
                    "start_at",
                    "end_at",
                    "parking_place_id",
            };

            /**
             * Positions 0 to 4 follow the array above; the trailing comma after "parking_place_id"
             * adds no element.
             */
            public static final int INDEX_ID = 0;
            public static final int INDEX_PRICE = 1;
            public static final int INDEX_START_AT = 2;
            public static final int INDEX_END_AT = 3;
            public static final int INDEX_PARKING_PLACE_ID = 4;

        }
    }

    /**
     * A country group with three columns: _id, name and iso_id at positions 0, 1 and 2.
     */
    public static class CountryTableQuery {
        public static final Uri CONTENT_URI = PrineRixProvider.contentUri("countries");
        public static final Uri CONTENT_URI_NO_NOTIFY = PrineRixProvider.contentUriNoNotify("countries");

        public static class All {
            public static final String[] PROJECTION = {
                    "_id",
                    "name",
                    "iso_id"
            };

            public static final int INDEX_ID = 0;
            public static final int INDEX_NAME = 1;
            public static final int INDEX_ISO_ID = 2;

        }

    }

    /**
     * Has the same shape as the country group, except that its third column, at index 2, is "code"
     * instead of "iso_id".
     */
    public static class CurrencyTableQuery {
        public static final Uri CONTENT_URI = PrineRixProvider.contentUri("currency");
        public static final Uri CONTENT_URI_NO_NOTIFY = PrineRixProvider.contentUriNoNotify("currency");

        public static class All {
            public static final String[] PROJECTION = {
                    "_id",
                    "name",
                    "code"
            };

            /**
             * The three constants must stay in step with the three entries above; changing the
             * order of "name" and "code" would swap what INDEX_NAME and INDEX_CODE read.
             */
            public static final int INDEX_ID = 0;
            public static final int INDEX_NAME = 1;
            public static final int INDEX_CODE = 2;

        }

    }
}
