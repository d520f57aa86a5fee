/*
 * Holds one issue reported against an order, as Gson reads it from JSON, and carries it between
 * Android components as a Parcel. Gson fills the @Expose fields and maps order_id and
 * license_plate onto camel-case names. The class has no setters, so its fields change only through
 * Gson or the Parcel constructor. The nested PhotoIssue holds a single string and is parceled
 * inside the outer object.
 */
package no.prinerix.data.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class IssuesResponse implements Parcelable {

    /**
     * state is a plain String rather than an enum, so any value received is kept as it is,
     * including one that matches none of these constants.
     */
    public static final String ACCEPTED = "accepted";
    public static final String REJECTED = "rejected";
    public static final String NEW = "new";

    /**
     * A concrete subclass keeps its element type in its generic superclass at runtime, so
     * IssuesResponseList.class can name a list of issues where a class literal for
     * ArrayList<IssuesResponse> cannot exist.
     */
    public static class IssuesResponseList extends ArrayList<IssuesResponse> {}

    @Expose private long id;

    @Expose @SerializedName( "order_id" ) private long orderId;

    @Expose @SerializedName( "license_plate" ) private String licensePlate;

    @Expose private double latitude;

    @Expose private double longitude;

    @Expose private String description;

    @Expose private String state;

    @Expose private String answer;

    @Expose private PhotoIssue photo;

    public long getId() {
        return id;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getDescription() {
        return description;
    }

    public String getState() {
        return state;
    }

    public String getAnswer() {
        return answer;
    }

    public PhotoIssue getPhoto() {
        return photo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        // The write order here must match the read order in the Parcel constructor field for
        // field; adding a field means changing both methods in the same place.
        dest.writeLong( this.id );
        dest.writeLong( this.orderId );
        dest.writeString( this.licensePlate );
        dest.writeDouble( this.latitude );
        dest.writeDouble( this.longitude );
        dest.writeString( this.description );
        dest.writeString( this.state );
        dest.writeString( this.answer );
        // A null photo is written as a null marker and comes back as null.
        dest.writeParcelable( this.photo, flags );
    }

    public IssuesResponse() {}

    /**
     * Reads the fields in the same order writeToParcel wrote them, using PhotoIssue's class loader
     * to rebuild the nested photo.
     */
    private IssuesResponse( Parcel in ) {
        this.id = in.readLong();
        this.orderId = in.readLong();
        this.licensePlate = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.description = in.readString();
        this.state = in.readString();
        this.answer = in.readString();
        this.photo = in.readParcelable( PhotoIssue.class.getClassLoader() );
    }

    public static final Creator<IssuesResponse> CREATOR = new Creator<IssuesResponse>() {
        @Override
        public IssuesResponse createFromParcel( Parcel source ) {
            return new IssuesResponse( source );
        }

        @Override
        public IssuesResponse[] newArray( int size ) {
            return new IssuesResponse[ size ];
        }
    };

    /**
     * Parcels its one string with writeString and reads it back with readString, so a null value
     * survives the round trip as null.
     */
    public static class PhotoIssue implements Parcelable {

        private String original;

        public String getOriginal() {
            return original;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel( Parcel dest, int flags ) {
            dest.writeString( this.original );
        }

        public PhotoIssue() {}

        private PhotoIssue( Parcel in ) {
            this.original = in.readString();
        }

        public static final Creator<PhotoIssue> CREATOR = new Creator<PhotoIssue>() {
            @Override
            public PhotoIssue createFromParcel( Parcel source ) {
                return new PhotoIssue( source );
            }

            @Override
            public PhotoIssue[] newArray( int size ) {
                return new PhotoIssue[ size ];
            }
        };
    }
}
