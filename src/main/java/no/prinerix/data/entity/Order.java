/*
 * Models one parking order and converts it between four forms: JSON through Gson, ContentValues
 * and ContentProviderOperation inserts for the local orders table, cursor rows, and a Parcel.
 * saveWithChild is the write path and pairs the order insert with an insert of its parking place
 * in one batch. loadFromCursor reads a plain orders row, while loadFromSimpleView reads an
 * order_place_view row and also rebuilds the parking place. Not every field survives every path:
 * toValues omits paymentUid, issues and outParkingPlaceId, and both cursor loaders leave those
 * fields as they were.
 */
package no.prinerix.data.entity;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import no.prinerix.data.DataStore;
import no.prinerix.data.Projections;
import static no.prinerix.data.Projections.OrderTableQuery.All.*;
import static no.prinerix.data.Projections.OrderPlaceViewQuery.All.*;

import solutions.rii.bootstrap.database.ItemSaveable;

public class Order implements DataStore.OrderTable, ItemSaveable, Parcelable {

    /**
     * Like IssuesResponseList, this concrete subclass keeps the element type at runtime, so
     * OrderList.class can stand for a list of orders.
     */
    public static class OrderList extends ArrayList<Order> { }

    /**
     * Goes to the _id column in toValues, so a stored order keeps the id it had in JSON.
     */
    @Expose private long id;
    /**
     * This is the nested Order.User, holding only a first and last name; toValues writes them to
     * first_name and last_name.
     */
    @Expose private User user;
    @SerializedName( "start_at" ) @Expose private long startAt;
    @SerializedName( "end_at" ) @Expose private long endAt;
    @SerializedName( "booked_at" ) @Expose private long bookedAt;
    /**
     * Zero means not purchased: toValues then writes status_for_purchased as 0, and any other
     * value writes 1.
     */
    @SerializedName( "purchased_at" ) @Expose private long purchasedAt;
    @Expose @SerializedName( "parking_place" ) private ParkingPlace parkingPlace;
    /**
     * Goes into orders.amount, an INTEGER column, and SQLite type affinity keeps a whole value
     * such as 15.0 as the integer 15 while 15.5 stays a real number.
     */
    @Expose private float amount;
    @Expose @SerializedName( "currency_code" ) private String currencyCode;
    @Expose @SerializedName( "license_plate" ) private String licensePlate;
    @Expose @SerializedName( "phone" ) private String phone;
    @Expose @SerializedName( "payment_uid" ) private String paymentUid;
    /**
     * Comes from the JSON parking_place_id, apart from the nested parkingPlace. This class touches
     * it only through its setter, Gson and the Parcel methods, so it never reaches the database.
     */
    @Expose @SerializedName( "parking_place_id" ) private long outParkingPlaceId;
    /**
     * Stays null when the JSON has no issues, but is never null after unparceling because the
     * Parcel constructor always creates a list.
     */
    @Expose private ArrayList<IssuesResponse> issues;

    public Order() {}

    /**
     * Appends an insert of the parking place, then one of the order, and requires a non-null
     * parking place. The order's parking_place_id refers back to the place insert just appended,
     * wherever it sits in the batch.
     */
    public void saveWithChild( ArrayList<ContentProviderOperation> contentProviderOperations, long userId ) {
        // The place's user_id is set to 0 after withValues, so it replaces any user_id that the
        // place's toValues may have put into the same values.
        ContentProviderOperation parkingPlaceOperation = ContentProviderOperation.newInsert( Projections.ParkingPlaceTableQuery.CONTENT_URI )
                .withValues( getParkingPlace().toValues() )
                .withValue( "user_id", 0 )
                .build();
        // After this add, the place insert sits at index size()-1. For example, with three
        // operations already in the batch it lands at index 3, and the order takes the new place's
        // row id from result 3.
        contentProviderOperations.add( parkingPlaceOperation );
        // The order references the parking place inserted by the operation just appended
        ContentProviderOperation orderOperation = ContentProviderOperation.newInsert( Projections.OrderTableQuery.CONTENT_URI )
                .withValues( toValues() )
                .withValue( "user_id", userId )
                .withValueBackReference( "parking_place_id", contentProviderOperations.size() - 1 )
                .build();
        // The order has to be added after the place, since a back reference may only point at an
        // operation earlier in the batch.
        contentProviderOperations.add( orderOperation );
    }

    /**
     * Needs non-null user and parkingPlace, both of which are dereferenced. parking_place_id and
     * user_id are not set here; saveWithChild adds them.
     */
    @Override public ContentValues toValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put( "_id", id );
        contentValues.put( "first_name", user.getFirstName() );
        contentValues.put( "last_name", user.getLastName() );
        // The fully qualified name is needed because the nested Order.User hides the simple name
        // User. When the place has no owner, the owner columns are left out and stay null on
        // insert.
        no.prinerix.data.entity.user.User placeOwner = parkingPlace.getUser();
        if ( placeOwner != null ) {
            contentValues.put( "owner_first_name", placeOwner.getFirstName() );
            contentValues.put( "owner_last_name", placeOwner.getLastName() );
        }
        contentValues.put( "start_at", startAt );
        contentValues.put( "end_at", endAt );
        contentValues.put( "booked_at", bookedAt );
        contentValues.put( "purchased_at", purchasedAt );
        contentValues.put( "amount", amount );
        contentValues.put( "currency_code", currencyCode );
        contentValues.put( "license_plate", licensePlate );
        contentValues.put( "phone", phone );
        // The order row keeps its own copy of the place's address, taken at the moment the values
        // are built.
        contentValues.put( "address", parkingPlace.getAddress() );
        // purchasedAt 0 stores "0" and, say, 1500000 stores "1"; the INTEGER affinity of the
        // column turns either string into a number.
        contentValues.put( "status_for_purchased", purchasedAt == 0 ? "0" : "1" );

        return contentValues;
    }

    public void setLicensePlate( String licensePlate ) {
        this.licensePlate = licensePlate;
    }

    public void setPhone( String phone ) {
        this.phone = phone;
    }

    /**
     * Indexes are positions from the static import Projections.OrderTableQuery.All, so the cursor
     * must have been queried with that projection's column order. parkingPlace is not touched.
     */
    @Override
    public void loadFromCursor( Cursor cursor ) {
        id = cursor.getLong( INDEX_ID );
        startAt = cursor.getLong( INDEX_START_AT );
        endAt = cursor.getLong( INDEX_END_AT );
        bookedAt = cursor.getLong( INDEX_BOOKED_AT );
        purchasedAt = cursor.getLong( INDEX_PURCHASED_AT );
        amount = cursor.getFloat( INDEX_AMOUNT );
        currencyCode = cursor.getString( INDEX_CURRENCY_CODE );
        licensePlate = cursor.getString( INDEX_LICENSE_PLATE );
        phone = cursor.getString( INDEX_PHONE );
        // Only the two name columns are available in the row, so user is rebuilt with just a first
        // and last name.
        user = new User( cursor.getString( INDEX_FIRST_NAME ), cursor.getString( INDEX_LAST_NAME ) );
    }

    /**
     * Reads a row queried with the Projections.OrderPlaceViewQuery.All column order and fills both
     * the order and a newly built parking place from it.
     */
    public void loadFromSimpleView( Cursor cursor ) {
        id = cursor.getLong( INDEX_ORDERS_ID );
        startAt = cursor.getLong( INDEX_ORDERS_START_AT );
        endAt = cursor.getLong( INDEX_ORDERS_END_AT );
        bookedAt = cursor.getLong( INDEX_ORDERS_BOOKED_AT );
        purchasedAt = cursor.getLong( INDEX_ORDERS_PURCHASED_AT );
        amount = cursor.getFloat( INDEX_ORDERS_AMOUNT );
        currencyCode = cursor.getString( INDEX_ORDERS_CURRENCY_CODE );
        licensePlate = cursor.getString( INDEX_ORDERS_LICENSE_PLATE );
        phone = cursor.getString( INDEX_ORDERS_PHONE );
        // user is filled from the orders_owner_first_name and orders_owner_last_name columns.
        user = new User( cursor.getString( INDEX_ORDERS_OWNER_FIRST_NAME ), cursor.getString( INDEX_ORDERS_OWNER_LAST_NAME ) );

        // A fresh place is built on each call; parking_place_user_id and parking_place_country_id
        // are not read into it.
        parkingPlace = new ParkingPlace();
        parkingPlace.setAddress( cursor.getString( INDEX_PARKINGPLACE_ADDRESS ) );
        parkingPlace.setCity( cursor.getString( INDEX_PARKINGPLACE_CITY ) );
        parkingPlace.setCountry( cursor.getString( INDEX_PARKINGPLACE_COUNTRY_NAME ) );
        parkingPlace.setDetails( cursor.getString( INDEX_PARKINGPLACE_DETAILS ) );
        parkingPlace.setLatitude( cursor.getDouble( INDEX_PARKINGPLACE_LATITUDE ) );
        parkingPlace.setLongitude( cursor.getDouble( INDEX_PARKINGPLACE_LONGITUDE ) );
        parkingPlace.setLengthInCm( cursor.getInt( INDEX_PARKINGPLACE_LENGTH ) );
        parkingPlace.setWidthInCm( cursor.getInt( INDEX_PARKINGPLACE_WIDTH ) );
        parkingPlace.setStreet( cursor.getString( INDEX_PARKINGPLACE_STREET ) );
        parkingPlace.setCurrencyCode( cursor.getString( INDEX_PARKINGPLACE_CURRENCY_CODE ) );
        parkingPlace.setId( cursor.getLong( INDEX_PARKINGPLACE_ID ) );
        parkingPlace.setDailyPrice( cursor.getFloat( INDEX_PARKINGPLACE_DAILY_PRICE ) );
        // Only a stored 1 becomes true; 0 or any other number gives false.
        parkingPlace.setHasElectricityCharger( cursor.getInt( INDEX_PARKINGPLACE_HAS_ELECTRICITY_CHARGER ) == 1 );
        // photo_original can be null, for instance when the LEFT JOIN found no place, and the null
        // is passed straight to Photo.
        parkingPlace.setPhoto( new Photo( cursor.getString( INDEX_PARKINGPLACE_PHOTO_ORIGINAL ) ) );
    }

    public void setOutParkingPlaceId( long outParkingPlaceId ) {
        this.outParkingPlaceId = outParkingPlaceId;
    }

    public long getId() {
        return id;
    }

    public void setId( long id ) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public void setUser( User user ) {
        this.user = user;
    }

    public long getStartAt() {
        return startAt;
    }

    public void setStartAt( long startAt ) {
        this.startAt = startAt;
    }

    public long getPurchasedAt() {
        return purchasedAt;
    }

    public long getEndAt() {
        return endAt;
    }

    public void setEndAt( long endAt ) {
        this.endAt = endAt;
    }

    public long getBookedAt() {
        return bookedAt;
    }

    public void setBookedAt( long bookedAt ) {
        this.bookedAt = bookedAt;
    }

    public ParkingPlace getParkingPlace() {
        return parkingPlace;
    }

    public void setParkingPlace( ParkingPlace parkingPlace ) {
        this.parkingPlace = parkingPlace;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount( float amount ) {
        this.amount = amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode( String currencyCode ) {
        this.currencyCode = currencyCode;
    }

    public ArrayList<IssuesResponse> getIssues() {
        return issues;
    }

    public String getPaymentUid() {
        return paymentUid;
    }

    /**
     * Maps the JSON first_name and last_name, and is parceled as those two strings in that order.
     */
    public static class User implements Parcelable {
        @Expose @SerializedName( "first_name" ) private String firstName;
        @Expose @SerializedName( "last_name" ) private String lastName;

        public User() {}

        private User( Parcel in ) {
            this.firstName = in.readString();
            this.lastName = in.readString();
        }

        public User( String firstName, String lastName ) {
            this.firstName = firstName;
            this.lastName = lastName;
        }

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName( String firstName ) {
            this.firstName = firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName( String lastName ) {
            this.lastName = lastName;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel( Parcel dest, int flags ) {
            dest.writeString( this.firstName );
            dest.writeString( this.lastName );
        }

        public static final Creator<User> CREATOR = new Creator<User>() {
            @Override
            public User createFromParcel( Parcel source ) {
                return new User( source );
            }

            @Override
            public User[] newArray( int size ) {
                return new User[ size ];
            }
        };

        @Override
        public String toString() {
            // A missing name prints as "null": a null first name with last name X gives "null X".
            return firstName + " " + lastName;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes 14 values in a fixed order that the Parcel constructor reads back one by one, so
     * adding or moving a field needs the same change in both methods. Unlike toValues, this path
     * keeps paymentUid, outParkingPlaceId and issues.
     */
    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeLong( this.id );
        dest.writeParcelable( this.user, 0 );
        dest.writeLong( this.startAt );
        dest.writeLong( this.endAt );
        dest.writeLong( this.bookedAt );
        dest.writeLong( this.purchasedAt );
        dest.writeParcelable( this.parkingPlace, 0 );
        dest.writeFloat( this.amount );
        dest.writeString( this.currencyCode );
        dest.writeString( this.licensePlate );
        dest.writeString( this.phone );
        dest.writeString( this.paymentUid );
        dest.writeLong( this.outParkingPlaceId );
        // A null list is written as well, and the constructor turns it into an empty list.
        dest.writeTypedList( this.issues );
    }

    /**
     * Reads back in the same order writeToParcel used, with each nested type's class loader for
     * user and parkingPlace.
     */
    private Order( Parcel in ) {
        this.id = in.readLong();
        this.user = in.readParcelable( User.class.getClassLoader() );
        this.startAt = in.readLong();
        this.endAt = in.readLong();
        this.bookedAt = in.readLong();
        this.purchasedAt = in.readLong();
        this.parkingPlace = in.readParcelable( ParkingPlace.class.getClassLoader() );
        this.amount = in.readFloat();
        this.currencyCode = in.readString();
        this.licensePlate = in.readString();
        this.phone = in.readString();
        this.paymentUid = in.readString();
        this.outParkingPlaceId = in.readLong();
        // The list is created before it is filled, so issues is never null after unparceling, even
        // when an empty or null list was written.
        this.issues = new ArrayList<>();
        in.readTypedList( this.issues, IssuesResponse.CREATOR );
    }

    /**
     * Android looks up this static CREATOR field to rebuild an Order from a Parcel, including when
     * a parent calls readParcelable.
     */
    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel( Parcel source ) {
            return new Order( source );
        }

        @Override
        public Order[] newArray( int size ) {
            return new Order[ size ];
        }
    };
}
