/*
 * Holds one parking place and converts it between four forms: JSON through the Gson-annotated
 * fields, an Android Parcel for passing between components, a database row through toValues and
 * loadFromCursor, and a Retrofit multipart upload body through prepareTypedOutput. Width and
 * length are stored as whole centimetres, and metre accessors convert on the fly. All fields are
 * nullable boxed types, and toValues and prepareTypedOutput skip nulls instead of sending them.
 * The Parcel constructor and writeToParcel must read and write fields in the same order.
 */
package no.prinerix.data.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;

import static no.prinerix.data.Projections.ParkingPlaceTableQuery.All.*;
import no.prinerix.data.entity.user.User;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

import solutions.rii.bootstrap.database.ItemSaveable;

public class ParkingPlace implements Parcelable, ItemSaveable {

    /**
     * Android calls this to rebuild instances from a Parcel; it delegates to the private Parcel
     * constructor, which is the reverse of writeToParcel.
     */
    public static final Creator<ParkingPlace> CREATOR = new Creator<ParkingPlace>() {
        @Override
        public ParkingPlace createFromParcel(Parcel source) {
            return new ParkingPlace(source);
        }

        @Override
        public ParkingPlace[] newArray(int size) {
            return new ParkingPlace[size];
        }
    };

    /**
     * Stored in the database under the column "_id" rather than "id".
     */
    @Expose
    private Long id;

    @Expose
    private Double latitude;

    @Expose
    private Double longitude;

    @Expose
    private String address;

    @Expose
    private String details;

    /**
     * Whole centimetres, used both in the database and in the upload body; the metre accessors
     * divide or multiply by 100.
     */
    @Expose
    private Integer width;

    @Expose
    private Integer length;

    @Expose
    private String country;

    @Expose
    private String city;

    @Expose
    private String street;

    /**
     * Sent and received in JSON as "daily_price"; toValues swaps in price when this is exactly 0.
     */
    @SerializedName("daily_price")
    @Expose

    private Float dailyPrice;

    /**
     * Has no setter here, so it is set only by JSON or a Parcel; toValues reads it only as the
     * fallback when dailyPrice is 0.
     */
    @Expose
    private Float price;

    @SerializedName("currency_code")
    @Expose
    private String currencyCode;

    @Expose
    private Photo photo;

    @Expose
    private User user;

    @Expose
    @SerializedName("has_electricity_charger")
    private Boolean hasElectricityCharger;

    public ParkingPlace() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; readValue restores nulls for
     * the boxed types, so a null id or width comes back as null.
     */
    private ParkingPlace(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        latitude = (Double) in.readValue(Double.class.getClassLoader());
        longitude = (Double) in.readValue(Double.class.getClassLoader());
        address = in.readString();
        details = in.readString();
        width = (Integer) in.readValue(Integer.class.getClassLoader());
        length = (Integer) in.readValue(Integer.class.getClassLoader());
        country = in.readString();
        city = in.readString();
        street = in.readString();
        dailyPrice = (Float) in.readValue(Float.class.getClassLoader());
        price = (Float) in.readValue(Float.class.getClassLoader());
        currencyCode = in.readString();
        photo = in.readParcelable(Photo.class.getClassLoader());
        user = in.readParcelable(User.class.getClassLoader());
        // Only a written 1 gives true, so a null flag, which writeToParcel writes as 0, comes back
        // as false, not null.
        hasElectricityCharger = in.readByte() == 1;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Float getDailyPrice() {
        return dailyPrice;
    }

    public void setDailyPrice(Float dailyPrice) {
        this.dailyPrice = dailyPrice;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public Integer getWidthInCm() {
        return width;
    }

    /**
     * Converts centimetres to metres with float division, e.g. 250 cm gives 2.5; width must be
     * set, since unboxing a null Integer throws.
     */
    public Float getWidthInM() {
        return width / 100f;
    }

    public void setWidthInCm(Integer width) {
        this.width = width;
    }

    /**
     * Rounds to the nearest centimetre, e.g. 2.456 m gives 245.6 and then 246; a null argument
     * throws on unboxing.
     */
    public void setWidthInM(Float width) {
        this.width = Math.round(width * 100);
    }

    public Integer getLengthInCm() {
        return length;
    }

    /**
     * Same conversion as width, e.g. 480 cm gives 4.8; length must be non-null.
     */
    public Float getLengthInM() {
        return length / 100f;
    }

    public void setLengthInCm(Integer length) {
        this.length = length;
    }

    /**
     * Rounds to the nearest centimetre, e.g. 4.804 m gives 480.4 and then 480.
     */
    public void setLengthInM(Float length) {
        this.length = Math.round(length * 100);
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public Photo getPhoto() {
        return photo;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal objects always produce equal hash
        // codes; photo and user contribute through their own hashCode.
        return new HashCodeBuilder()
                .append(id)
                .append(latitude)
                .append(longitude)
                .append(address)
                .append(details)
                .append(width)
                .append(length)
                .append(country)
                .append(city)
                .append(street)
                .append(currencyCode)
                .append(photo)
                .append(user)
                .append(hasElectricityCharger)
                .toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof ParkingPlace)) {
            return false;
        }

        ParkingPlace rhs = (ParkingPlace) other;
        // Compares field by field, with photo and user compared through their own equals; a null
        // field matches only another null.
        return new EqualsBuilder()
                .append(id, rhs.id)
                .append(latitude, rhs.latitude)
                .append(longitude, rhs.longitude)
                .append(address, rhs.address)
                .append(details, rhs.details)
                .append(width, rhs.width)
                .append(length, rhs.length)
                .append(country, rhs.country)
                .append(city, rhs.city)
                .append(street, rhs.street)
                .append(currencyCode, rhs.currencyCode)
                .append(photo, rhs.photo)
                .append(user, rhs.user)
                .append(hasElectricityCharger, rhs.hasElectricityCharger)
                .isEquals();
    }

    @Override
    public ContentValues toValues() {
        // A null field adds no key at all rather than a null value. Some column names differ from
        // the field names: country goes to "country_name" and id goes to "_id".
        ContentValues values = new ContentValues();
        if (address != null) {
            values.put("address", address);
        }
        if (city != null) {
            values.put("city", city);
        }
        if (country != null) {
            values.put("country_name", country);
        }
        if (details != null) {
            values.put("details", details);
        }
        if (latitude != null) {
            values.put("latitude", latitude);
        }
        if (longitude != null) {
            values.put("longitude", longitude);
        }
        if (length != null) {
            values.put("length", length);
        }
        if (width != null) {
            values.put("width", width);
        }
        if (street != null) {
            values.put("street", street);
        }
        if (id != null) {
            values.put("_id", id);
        }
        if (currencyCode != null) {
            values.put("currency_code", currencyCode);
        }
        if (dailyPrice != null) {
            // When dailyPrice is exactly 0, price is stored instead: dailyPrice 0 and price 120
            // store 120, while dailyPrice 80 stores 80 whatever price holds.
            values.put("daily_price", dailyPrice == 0f ? price : dailyPrice);
        }
        if (photo != null) {
            // Only the photo's original value is stored, as "photo_original"; loadFromCursor
            // rebuilds a Photo from that one string.
            values.put("photo_original", photo.getOriginal());
        }
        if (hasElectricityCharger != null) {
            values.put("has_electricity_charger", hasElectricityCharger);
        }
        if (user != null) {
            // Only the user's id is stored, so the row links to the user without copying the
            // user's other data.
            values.put("user_id", user.getId());
        }
        return values;
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        // Reads by fixed column indexes from the statically imported projection, so the cursor
        // must be built with that projection's columns and order. Price and user are not set here.
        this.setAddress(cursor.getString(INDEX_ADDRESS));
        this.setCity(cursor.getString(INDEX_CITY));
        this.setCountry(cursor.getString(INDEX_COUNTRY_NAME));
        this.setDetails(cursor.getString(INDEX_DETAILS));
        this.setLatitude(cursor.getDouble(INDEX_LATITUDE));
        this.setLongitude(cursor.getDouble(INDEX_LONGITUDE));
        this.setLengthInCm(cursor.getInt(INDEX_LENGTH));
        this.setWidthInCm(cursor.getInt(INDEX_WIDTH));
        this.setStreet(cursor.getString(INDEX_STREET));
        this.setPhoto(new Photo(cursor.getString(INDEX_PHOTO_ORIGINAL)));
        this.setCurrencyCode(cursor.getString(INDEX_CURRENCY_CODE));
        this.setId(cursor.getLong(INDEX_ID));
        this.setDailyPrice(cursor.getFloat(INDEX_DAILY_PRICE));
        // The flag is read as an integer column where 1 means true and any other value means
        // false.
        this.setHasElectricityCharger(cursor.getInt(INDEX_HAS_ELECTRICITY_CHARGER) == 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor exactly; adding a field means adding it
        // at the same position in both.
        dest.writeValue(id);
        dest.writeValue(latitude);
        dest.writeValue(longitude);
        dest.writeString(address);
        dest.writeString(details);
        dest.writeValue(width);
        dest.writeValue(length);
        dest.writeString(country);
        dest.writeString(city);
        dest.writeString(street);
        dest.writeValue(dailyPrice);
        dest.writeValue(price);
        dest.writeString(currencyCode);
        dest.writeParcelable(photo, 0);
        dest.writeParcelable(user, 0);
        // A null flag is written as 0 because writeByte takes a primitive.
        if (hasElectricityCharger != null) {
            dest.writeByte((byte) (hasElectricityCharger ? 1 : 0));
        } else {
            dest.writeByte((byte) 0);
        }
    }

    /**
     * Builds the multipart body with the set ParkingPlace params.
     *
     * @param imageFile File with the image data, or null to send no photo
     * @return MultipartTypedOutput with attached ParkingPlace params
     */
    public MultipartTypedOutput prepareTypedOutput(final File imageFile) {
        // Part names follow the "parking_place[field]" form, and only non-null fields become
        // parts. Id, country, city, street, currency code, price and user are never sent.
        MultipartTypedOutput output = new MultipartTypedOutput();
        if (latitude != null) {
            output.addPart("parking_place[latitude]", new TypedString(latitude.toString()));
        }
        if (longitude != null) {
            output.addPart("parking_place[longitude]", new TypedString(longitude.toString()));
        }
        if (width != null) {
            output.addPart("parking_place[width]", new TypedString(width.toString()));
        }
        if (length != null) {
            output.addPart("parking_place[length]", new TypedString(length.toString()));
        }
        if (address != null) {
            output.addPart("parking_place[address]", new TypedString(address));
        }
        if (details != null) {
            output.addPart("parking_place[details]", new TypedString(details));
        }
        if (dailyPrice != null) {
            output.addPart("parking_place[daily_price]", new TypedString(dailyPrice.toString()));
        }
        // The flag is sent as the text "1" or "0", not "true" or "false".
        if (hasElectricityCharger != null) {
            output.addPart("parking_place[has_electricity_charger]",
                    new TypedString(hasElectricityCharger ? "1" : "0"));
        }
        if (imageFile != null) {
            // Takes the text after the last dot in the file name, without the dot, e.g. "spot.jpg"
            // gives "jpg", and a name with no dot gives an empty string.
            String extension = FilenameUtils.getExtension(imageFile.getName());
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
            // When the platform map has no type for the extension, "jpg" falls back to image/jpeg
            // and any other extension, including an empty one, falls back to image/png; e.g.
            // "spot.dat" is sent as image/png.
            if (TextUtils.isEmpty(mimeType)) {
                if ("jpg".equals(extension)) {
                    mimeType = "image/jpeg";
                } else {
                    mimeType = "image/png";
                }
            }
            output.addPart("parking_place[photo]", new TypedFile(mimeType, imageFile));
        }
        return output;
    }

    public Float getPrice() {
        return price;
    }

    public boolean getHasElectricityCharger() {
        // A null flag reads as false, so callers always get a primitive value.
        return hasElectricityCharger != null && hasElectricityCharger;
    }

    /**
     * Takes a primitive, so this setter can never put the field back to null.
     */
    public void setHasElectricityCharger(boolean hasElectricityCharger) {
        this.hasElectricityCharger = hasElectricityCharger;
    }
}
