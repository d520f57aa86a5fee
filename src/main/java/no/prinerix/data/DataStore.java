/*
 * Declares the app's SQLite schema and content provider through annotations. Each nested interface
 * lists column names as string constants, and the annotations on those constants give column
 * types, keys, defaults, URIs and named projections. The @Schema and @Provider attributes name the
 * generated schema class, the database file and version, and the provider authority. LoginManager
 * reaches these tables through the Projections query classes and their CONTENT_URI values, and it
 * uses the same constants in its selection strings. One view joins orders to parking places for
 * read-only queries.
 */
package no.prinerix.data;

import android.provider.BaseColumns;

import com.annotatedsql.annotation.provider.Provider;
import com.annotatedsql.annotation.provider.URI;
import com.annotatedsql.annotation.sql.Autoincrement;
import com.annotatedsql.annotation.sql.Column;
import com.annotatedsql.annotation.sql.From;
import com.annotatedsql.annotation.sql.Index;
import com.annotatedsql.annotation.sql.Join;
import com.annotatedsql.annotation.sql.PrimaryKey;
import com.annotatedsql.annotation.sql.Schema;
import com.annotatedsql.annotation.sql.SimpleView;
import com.annotatedsql.annotation.sql.Table;
import com.annotatedsql.annotation.sql.Unique;
import com.hamsterksu.asql.projections.Projection;

@Schema(className = "PrineRixSchema", dbName = "database.db", dbVersion = 1)
@Provider(authority = "no.prinerix.provider", name = "PrineRixProvider", schemaClass = "PrineRixSchema")
public interface DataStore {


    @Table(DataStore.ParkingPlaceTable.TABLE_NAME)
    interface ParkingPlaceTable {
        @URI
        final static String CONTENT_URI = "parking_place";

        final static String TABLE_NAME = "parking_place";

        @Column(type = Column.Type.INTEGER)
        @PrimaryKey
        final static String ID = BaseColumns._ID;

        @Column
        final static String ADDRESS = "address";

        @Column(type = Column.Type.TEXT)
        final static String STREET = "street";

        @Column(type = Column.Type.REAL)
        final static String DAILY_PRICE = "daily_price";

        @Column
        final static String DETAILS = "details";

        @Column(type = Column.Type.TEXT)
        final static String COUNTRY_NAME = "country_name";

        @Column(type = Column.Type.INTEGER)
        final static String COUNTRY_ID = "country_id";

        @Column(type = Column.Type.TEXT)
        final static String CITY = "city";

        /**
         * SQLite has no boolean type, so this flag is declared as INTEGER.
         */
        @Column(type = Column.Type.INTEGER)
        final static String HAS_ELECTRICITY_CHARGER = "has_electricity_charger";

        @Column(type = Column.Type.REAL)
        final static String LATITUDE = "latitude";

        @Column(type = Column.Type.REAL)
        final static String LONGITUDE = "longitude";

        @Column(type = Column.Type.INTEGER)
        final static String USER_ID = "user_id";

        @Column(type = Column.Type.INTEGER)
        final static String WIDTH = "width";

        @Column(type = Column.Type.INTEGER)
        final static String LENGTH = "length";

        @Column(type = Column.Type.TEXT)
        final static String PHOTO_ORIGINAL = "photo_original";

        @Column(type = Column.Type.TEXT)
        final static String CURRENCY_CODE = "currency_code";

        /**
         * The value All names the generated projection that lists every column, as in the
         * Projections.UserTableQuery.All that LoginManager uses.
         */
        @Projection
        final static String PROJECTION_ALL = "All";

        /**
         * A narrow projection with only the row id and the daily price, for reads that need no
         * other place columns.
         */
        @Projection({BaseColumns._ID,
                DAILY_PRICE
        })
        final static String PROJECTION_PRICE = "Price";


    }

    @Table(DataStore.UserTable.TABLE_NAME)
    interface UserTable {
        @URI
        final static String CONTENT_URI = "user";

        final static String TABLE_NAME = "user";

        @Column(type = Column.Type.INTEGER)
        @PrimaryKey
        final static String ID = BaseColumns._ID;

        /**
         * LoginManager counts the stored user as logged in only when this column is not null in
         * the database and, once cached, not empty.
         */
        @Column
        final static String AUTH_TOKEN = "auth_token";

        @Column
        final static String EMAIL = "email";

        @Column
        final static String FIRST_NAME = "first_name";

        @Column
        final static String LAST_NAME = "last_name";

        /**
         * LoginManager.saveUser fills this from the countries row whose iso_id matches the user's
         * country; that lookup yields -1 when no row matches.
         */
        @Column(type = Column.Type.INTEGER)
        final static String COUNTRY_INTERNAL_ID = "country_internal_id";

        @Column(type = Column.Type.TEXT)
        final static String COUNTRY_ISO_ID = "country_iso_id";

        @Column
        final static String COMPANY_NUMBER = "company_number";

        @Column
        final static String LICENSE_PLATE = "license_plate";

        /**
         * Filled the same way, from the currency row whose code matches the user's currency code.
         */
        @Column(type = Column.Type.INTEGER)
        final static String CURRENCY_INTERNAL_ID = "currency_internal_id";

        @Column(type = Column.Type.TEXT)
        final static String CURRENCY_ISO_ID = "currency_iso_id";

        @Column
        final static String PHONE = "phone";

        @Projection
        final static String PROJECTION_ALL = "All";
    }

    /**
     * The primary key is the pair of provider and user_id, so a user has at most one row per
     * provider; _id is only unique and is not the key.
     */
    @Table(DataStore.AuthenticationTable.TABLE_NAME)
    @PrimaryKey(columns = {AuthenticationTable.PROVIDER, AuthenticationTable.USER_ID})
    interface AuthenticationTable {
        @URI
        final static String CONTENT_URI = "authentication";

        final static String TABLE_NAME = "authentication";

        @Column(type = Column.Type.INTEGER)
        @Unique
        final static String ID = BaseColumns._ID;

        @Column
        final static String PROVIDER = "provider";

        @Column
        final static String UID = "uid";

        @Column
        final static String TOKEN = "token";

        // LoginManager.saveUser sets this to the id parsed from the inserted user row's URI, and
        // logout deletes a user's rows by it.
        @Column(type = Column.Type.INTEGER)
        final static String USER_ID = "user_id";

        @Projection
        final static String PROJECTION_ALL = "All";
    }

    @Table(DataStore.OrderTable.TABLE_NAME)
    interface OrderTable {
        /**
         * The name orders differs from the reserved SQL word ORDER, so it can be used unquoted in
         * statements and in the view's join.
         */
        @URI
        final static String CONTENT_URI = "orders";

        final static String TABLE_NAME = "orders";

        @Column(type = Column.Type.INTEGER)
        @PrimaryKey
        final static String ID = BaseColumns._ID;

        @Column(type = Column.Type.INTEGER)
        final static String PARKING_PLACE_ID = "parking_place_id";

        /**
         * Order times are declared INTEGER, whereas time_slots declares its start and end as REAL.
         */
        @Column(type = Column.Type.INTEGER)
        final static String BOOKED_AT = "booked_at";

        @Column(type = Column.Type.INTEGER)
        final static String END_AT = "end_at";

        @Column(type = Column.Type.INTEGER)
        final static String START_AT = "start_at";

        @Column(type = Column.Type.INTEGER)
        final static String AMOUNT = "amount";

        @Column(type = Column.Type.TEXT)
        final static String CURRENCY_CODE = "currency_code";

        @Column(type = Column.Type.TEXT)
        final static String ADDRESS = "address";

        @Column(type = Column.Type.TEXT)
        final static String PAYMENT_UID = "payment_uid";

        @Column(type = Column.Type.INTEGER)
        final static String USER_ID = "user_id";

        /**
         * Names, plate and phone are stored in the order row itself; the order view joins only
         * parking_place, so these values come from this row rather than from user.
         */
        @Column(type = Column.Type.TEXT)
        final static String OWNER_FIRST_NAME = "owner_first_name";

        @Column(type = Column.Type.TEXT)
        final static String OWNER_LAST_NAME = "owner_last_name";

        @Column(type = Column.Type.TEXT)
        final static String FIRST_NAME = "first_name";

        @Column(type = Column.Type.TEXT)
        final static String LAST_NAME = "last_name";

        @Column(type = Column.Type.TEXT)
        final static String LICENSE_PLATE = "license_plate";

        @Column(type = Column.Type.TEXT)
        final static String PHONE = "phone";

        @Column(type = Column.Type.INTEGER)
        final static String PURCHASED_AT = "purchased_at";

        /**
         * Rows inserted without this column get 1.
         */
        @Column(defVal = "1",type = Column.Type.INTEGER)
        final static String STATUS_FOR_PURCHASED = "status_for_purchased";

        @Projection
        final static String PROJECTION_ALL = "All";
    }

    @Table(DataStore.CountryTable.TABLE_NAME)
    @Index(name = "iso_id_index", columns = CountryTable.ISO_ID)
    interface CountryTable {
        @URI
        final static String CONTENT_URI = "countries";

        final static String TABLE_NAME = "countries";

        @Column(type = Column.Type.INTEGER)
        @PrimaryKey
        final static String ID = BaseColumns._ID;

        @Column
        final static String ISO_ID = "iso_id";

        @Column
        final static String NAME = "name";

        @Projection
        final static String PROJECTION_ALL = "All";
    }

    @Table(DataStore.CurrencyTable.TABLE_NAME)
    interface CurrencyTable {
        @URI
        final static String CONTENT_URI = "currency";

        final static String TABLE_NAME = "currency";

        @Column(type = Column.Type.INTEGER)
        @PrimaryKey
        final static String ID = BaseColumns._ID;

        /**
         * LoginManager.loadIdByValue looks this column up by equality; unlike countries.iso_id, it
         * has no index.
         */
        @Column
        final static String CODE = "code";

        @Column
        final static String NAME = "name";

        @Projection
        final static String PROJECTION_ALL = "All";
    }

    @Table(DataStore.TimeSlotTable.TABLE_NAME)
    interface TimeSlotTable {
        @URI
        final static String CONTENT_URI = "time_slots";

        final static String TABLE_NAME = "time_slots";

        /**
         * With SQLite AUTOINCREMENT, the ids of deleted slots are not handed out again.
         */
        @Column(type = Column.Type.INTEGER)
        @Autoincrement
        @PrimaryKey
        final static String ID = BaseColumns._ID;

        @Column(type = Column.Type.INTEGER)
        final static String PARKING_PLACE_ID = "parking_place_id";

        @Column(type = Column.Type.REAL)
        final static String START_AT = "start_at";

        @Column(type = Column.Type.REAL)
        final static String END_AT = "end_at";

        @Column(type = Column.Type.REAL)
        final static String PRICE = "price";

        @Projection
        final static String PROJECTION_ALL = "All";
    }

    /**
     * Unlike the other tables, this one declares no projection.
     */
    @Table(DataStore.ProofOfPaymentTable.TABLE_NAME)
    interface ProofOfPaymentTable {
        @URI
        final static String CONTENT_URI = "proof_of_payment";

        final static String TABLE_NAME = "proof_of_payment";

        @Column(type = Column.Type.INTEGER)
        @Autoincrement
        @PrimaryKey
        final static String ID = BaseColumns._ID;

        @Column(type = Column.Type.INTEGER)
        final static String USER_ID = "user_id";

        @Column(type = Column.Type.INTEGER)
        final static String PROVIDER_ID = "provider_id";

        @Column(type = Column.Type.INTEGER)
        final static String ORDER_ID = "order_id";

        @Column(type = Column.Type.TEXT)
        final static String PROOF_OF_PAYMENT = "proof_of_payment";
    }

    @SimpleView(OrderPlaceView.VIEW_NAME)
    interface OrderPlaceView {
        final static String VIEW_NAME = "order_place_view";

        /**
         * The view is exposed as a directory URI that only accepts queries; writes go to the
         * orders and parking_place URIs instead.
         */
        @URI(type = URI.Type.DIR, onlyQuery = true)
        final static String CONTENT_URI = VIEW_NAME;

        @From(OrderTable.TABLE_NAME)
        final static String TABLE_ORDER = OrderTable.TABLE_NAME;

        /**
         * Left join on parking_place._id = orders.parking_place_id, so an order with no matching
         * place row still appears, with the place columns null.
         */
        @Join(type = Join.Type.LEFT, joinTable = ParkingPlaceTable.TABLE_NAME, joinColumn = BaseColumns._ID,
                onTableAlias = OrderTable.TABLE_NAME, onColumn = OrderTable.PARKING_PLACE_ID)
        final static String TABLE_PLACE = ParkingPlaceTable.TABLE_NAME;

        @Projection
        final static String PROJECTION_ALL = "All";
    }

    /**
     * Column names shared across contracts rather than tied to one table; SEARCHABLE_TITLE maps to
     * a column named title.
     */
    public interface Contract {
        public final static String PARENT_ID = "parent_id";
        public final static String POSITION = "position";

        public final static String SEARCHABLE_TITLE = "title";
    }
}
