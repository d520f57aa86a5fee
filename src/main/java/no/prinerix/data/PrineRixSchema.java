/*
 * Holds the SQL that builds the local SQLite database, plus two routines that run it on a database
 * the caller has already opened. onCreate issues the CREATE statements for eight tables, one index
 * and one view. onDrop removes the eight tables and the view. Both only call execSQL, so running
 * onDrop and then onCreate leaves the schema rebuilt and empty. DB_NAME and DB_VERSION are plain
 * constants that neither routine reads.
 */
package no.prinerix.data;

import android.database.sqlite.SQLiteDatabase;

public class PrineRixSchema {
    public static final String DB_NAME = "database.db";
    public static final int DB_VERSION = 1;

    /**
     * Declaring _id INTEGER PRIMARY KEY makes it the SQLite rowid, so an insert that supplies _id
     * keeps that value and one that leaves it null gets a new id; currency, user, parking_place
     * and orders declare _id the same way.
     */
    public static final String SQL_CREATE_COUNTRIES =
            "create table countries( " +
                    "_id INTEGER PRIMARY KEY, " +
                    "name TEXT, " +
                    "iso_id TEXT)";

    public static final String SQL_CREATE_CURRENCY =
            "create table currency( " +
                    "_id INTEGER PRIMARY KEY, " +
                    "name TEXT, " +
                    "code TEXT)";

    /**
     * Every column is renamed with its table as prefix because both tables have _id, address,
     * currency_code and user_id. Only the orders id keeps the plain name _id, while the place id
     * becomes parking_place__id with a double underscore. The LEFT OUTER JOIN still returns an
     * order whose parking_place_id matches no place, with every parking_place_* column null.
     */
    public static final String SQL_CREATE_ORDER_PLACE_VIEW =
            "CREATE VIEW order_place_view AS SELECT  " +
                    "orders._id as _id, " +
                    "orders.first_name as orders_first_name, " +
                    "orders.last_name as orders_last_name, " +
                    "orders.address as orders_address, " +
                    "orders.booked_at as orders_booked_at, " +
                    "orders.purchased_at as orders_purchased_at, " +
                    "orders.amount as orders_amount, " +
                    "orders.currency_code as orders_currency_code, " +
                    "orders.start_at as orders_start_at, " +
                    "orders.end_at as orders_end_at, " +
                    "orders.status_for_purchased as orders_status_for_purchased, " +
                    "orders.license_plate as orders_license_plate, " +
                    "orders.phone as orders_phone, " +
                    "orders.parking_place_id as orders_parking_place_id, " +
                    "orders.user_id as orders_user_id, " +
                    "orders.owner_first_name as orders_owner_first_name, " +
                    "orders.owner_last_name as orders_owner_last_name, " +
                    "orders.payment_uid as orders_payment_uid, " +
                    "parking_place._id as parking_place__id, " +
                    "parking_place.latitude as parking_place_latitude, " +
                    "parking_place.longitude as parking_place_longitude, " +
                    "parking_place.address as parking_place_address, " +
                    "parking_place.details as parking_place_details, " +
                    "parking_place.width as parking_place_width, " +
                    "parking_place.length as parking_place_length, " +
                    "parking_place.country_id as parking_place_country_id, " +
                    "parking_place.country_name as parking_place_country_name, " +
                    "parking_place.city as parking_place_city, " +
                    "parking_place.street as parking_place_street, " +
                    "parking_place.photo_original as parking_place_photo_original, " +
                    "parking_place.daily_price as parking_place_daily_price, " +
                    "parking_place.currency_code as parking_place_currency_code, " +
                    "parking_place.user_id as parking_place_user_id, " +
                    "parking_place.has_electricity_charger as parking_place_has_electricity_charger" +
                    " FROM orders AS orders " +
                    "LEFT OUTER JOIN parking_place AS parking_place ON parking_place._id = orders.parking_place_id";

    /**
     * Country and currency are each kept twice, as an ISO text code and as an internal integer id,
     * and nothing in the schema keeps the two in step with each other or with the countries and
     * currency tables.
     */
    public static final String SQL_CREATE_USER =
            "create table user( " +
                    "_id INTEGER PRIMARY KEY, " +
                    "email TEXT, " +
                    "first_name TEXT, " +
                    "last_name TEXT, " +
                    "license_plate TEXT, " +
                    "phone TEXT, " +
                    "country_iso_id TEXT, " +
                    "country_internal_id INTEGER, " +
                    "currency_iso_id TEXT, " +
                    "currency_internal_id INTEGER, " +
                    "company_number TEXT, " +
                    "auth_token TEXT)";

    /**
     * The composite PRIMARY KEY on (provider, user_id) means _id is not a rowid alias and gets no
     * automatic value. An insert whose _id matches an existing row replaces that row through ON
     * CONFLICT REPLACE. A second row for the same provider and user_id hits the default ABORT
     * conflict unless the insert asks for another policy.
     */
    public static final String SQL_CREATE_AUTHENTICATION =
            "create table authentication( " +
                    "_id INTEGER UNIQUE ON CONFLICT REPLACE, " +
                    "uid TEXT, " +
                    "provider TEXT, " +
                    "token TEXT, " +
                    "user_id INTEGER, " +
                    "PRIMARY KEY( provider, user_id))";

    public static final String SQL_CREATE_PARKING_PLACE =
            "create table parking_place( " +
                    "_id INTEGER PRIMARY KEY, " +
                    "latitude REAL, " +
                    "longitude REAL, " +
                    "address TEXT, " +
                    "details TEXT, " +
                    "width INTEGER, " +
                    "length INTEGER, " +
                    "country_id INTEGER, " +
                    "country_name TEXT, " +
                    "city TEXT, " +
                    "street TEXT, " +
                    "photo_original TEXT, " +
                    "daily_price REAL, " +
                    "currency_code TEXT, " +
                    "user_id INTEGER, " +
                    "has_electricity_charger INTEGER)";

    /**
     * No table declares foreign keys, so parking_place_id and user_id are plain integers that
     * SQLite does not check. status_for_purchased falls back to 1 only when an insert omits it;
     * Order.toValues always supplies 0 or 1.
     */
    public static final String SQL_CREATE_ORDERS =
            "create table orders( " +
                    "_id INTEGER PRIMARY KEY, " +
                    "first_name TEXT, " +
                    "last_name TEXT, " +
                    "address TEXT, " +
                    "booked_at INTEGER, " +
                    "purchased_at INTEGER, " +
                    "amount INTEGER, " +
                    "currency_code TEXT, " +
                    "start_at INTEGER, " +
                    "end_at INTEGER, " +
                    "status_for_purchased INTEGER DEFAULT (1), " +
                    "license_plate TEXT, " +
                    "phone TEXT, " +
                    "parking_place_id INTEGER, " +
                    "user_id INTEGER, " +
                    "owner_first_name TEXT, " +
                    "owner_last_name TEXT, " +
                    "payment_uid TEXT)";

    /**
     * AUTOINCREMENT stops the ids of deleted rows from being handed out again, which a plain
     * INTEGER PRIMARY KEY does not promise.
     */
    public static final String SQL_CREATE_PROOF_OF_PAYMENT =
            "create table proof_of_payment( " +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "order_id INTEGER, " +
                    "provider_id INTEGER, " +
                    "user_id INTEGER, " +
                    "proof_of_payment TEXT)";

    public static final String SQL_CREATE_TIME_SLOTS =
            "create table time_slots( " +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "price REAL, " +
                    "start_at REAL, " +
                    "end_at REAL, " +
                    "parking_place_id INTEGER)";

    public static final String SQL_CREATE_COUNTRIES_ISO_ID_INDEX =
            "create index idx_countries_iso_id_index on countries( iso_id)";


    /**
     * Tables come first, then the countries index, and the view comes last, so every table those
     * two statements name already exists. No statement says if not exists, so calling this on a
     * database that already has these objects makes execSQL throw.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(SQL_CREATE_COUNTRIES);
        database.execSQL(SQL_CREATE_CURRENCY);
        database.execSQL(SQL_CREATE_USER);
        database.execSQL(SQL_CREATE_AUTHENTICATION);
        database.execSQL(SQL_CREATE_PARKING_PLACE);
        database.execSQL(SQL_CREATE_ORDERS);
        database.execSQL(SQL_CREATE_PROOF_OF_PAYMENT);
        database.execSQL(SQL_CREATE_TIME_SLOTS);

        database.execSQL(SQL_CREATE_COUNTRIES_ISO_ID_INDEX);
        database.execSQL(SQL_CREATE_ORDER_PLACE_VIEW);
    }

    /**
     * Each statement uses if exists, so the calls succeed even when some of these objects are
     * missing. The countries index needs no statement of its own because SQLite drops a table's
     * indexes along with the table.
     */
    public static void onDrop(SQLiteDatabase database) {
        database.execSQL("drop table if exists countries");
        database.execSQL("drop table if exists currency");
        database.execSQL("drop table if exists user");
        database.execSQL("drop table if exists authentication");
        database.execSQL("drop table if exists parking_place");
        database.execSQL("drop table if exists orders");
        database.execSQL("drop table if exists proof_of_payment");
        database.execSQL("drop table if exists time_slots");

        database.execSQL("drop view if exists order_place_view");
    }

}
