/*
 * Gives Java names to the column aliases of order_place_view, grouped by source table, so that
 * code reading a view cursor by column name uses the same strings the view's SELECT produces. The
 * nested interfaces hold only String constants, which are implicitly public, static and final, and
 * nothing checks them against the SQL at runtime.
 */
package no.prinerix.data;

/**
 * Column names of order_place_view as aliased in PrineRixSchema.SQL_CREATE_ORDER_PLACE_VIEW. A
 * renamed alias must be changed here too.
 */
public interface PrineRixSchema2 {

    interface OrderPlaceView2 {
        interface orders{
            /**
             * This is the one alias without a table prefix, so orders.ID is simply _id.
             */
            final String ID = "_id";
            final String FIRST_NAME = "orders_first_name";
            final String LAST_NAME = "orders_last_name";
            final String ADDRESS = "orders_address";
            final String BOOKED_AT = "orders_booked_at";
            final String PURCHASED_AT = "orders_purchased_at";
            final String AMOUNT = "orders_amount";
            final String CURRENCY_CODE = "orders_currency_code";
            final String START_AT = "orders_start_at";
            final String END_AT = "orders_end_at";
            final String STATUS_FOR_PURCHASED = "orders_status_for_purchased";
            final String LICENSE_PLATE = "orders_license_plate";
            final String PHONE = "orders_phone";
            final String PARKING_PLACE_ID = "orders_parking_place_id";
            final String USER_ID = "orders_user_id";
            final String OWNER_FIRST_NAME = "orders_owner_first_name";
            final String OWNER_LAST_NAME = "orders_owner_last_name";
            final String PAYMENT_UID = "orders_payment_uid";
        }

        interface ParkingPlace{
            /**
             * The double underscore comes from the parking_place_ prefix followed by the column
             * name _id.
             */
            final String ID = "parking_place__id";
            final String LATITUDE = "parking_place_latitude";
            final String LONGITUDE = "parking_place_longitude";
            final String ADDRESS = "parking_place_address";
            final String DETAILS = "parking_place_details";
            final String WIDTH = "parking_place_width";
            final String LENGTH = "parking_place_length";
            final String COUNTRY_ID = "parking_place_country_id";
            final String COUNTRY_NAME = "parking_place_country_name";
            final String CITY = "parking_place_city";
            final String STREET = "parking_place_street";
            final String PHOTO_ORIGINAL = "parking_place_photo_original";
            final String DAILY_PRICE = "parking_place_daily_price";
            final String CURRENCY_CODE = "parking_place_currency_code";
            final String USER_ID = "parking_place_user_id";
            final String HAS_ELECTRICITY_CHARGER = "parking_place_has_electricity_charger";
        }
    }


}
