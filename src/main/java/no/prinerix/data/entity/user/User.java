/*
 * The user entity moves three ways: as JSON to and from the server through the @Expose fields, as
 * a row of the local user table through toValues and loadFromCursor, and as a Parcel between
 * components. Country and currency are held as objects but are stored and parcelled only by their
 * ISO id and code, beside the transient local row ids, which use -1 as "unresolved". The linked
 * external logins live in a list that saveAuthentication and clearAuthentication edit by provider.
 * Values set through the out setters leave the object only in JSON, since neither the row nor the
 * Parcel carries them.
 */
package no.prinerix.data.entity.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static no.prinerix.data.Projections.UserTableQuery.All.*;
import no.prinerix.data.entity.Country;
import no.prinerix.data.entity.Currency;

import solutions.rii.bootstrap.database.ItemSaveable;

/**
 * The app's user as received from the server and stored in the user table, also passed between
 * components as a Parcelable. Fields named out… are only sent to the server and never stored.
 */
public class User implements Parcelable, ItemSaveable {

    /**
     * Required by Parcelable; each User is rebuilt through the private Parcel constructor, so any
     * field added to writeToParcel must be read there in the same place.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Boxed so it can be null when no id has been received or set; writeValue and readValue keep
     * that null across a Parcel.
     */
    @Expose
    private Long id;

    @Expose
    @SerializedName("auth_token")
    private String authToken;

    @Expose
    private String email;

    @Expose
    @SerializedName("first_name")
    private String firstName;

    @Expose
    @SerializedName("last_name")
    private String lastName;

    @Expose
    private String phone;

    @Expose
    @SerializedName("license_plate")
    private String licensePlate;

    @Expose
    @SerializedName("company_number")
    private String companyNumber;

    @Expose
    @SerializedName("paypal_email")
    private String paypalEmail;

    @Expose
    @SerializedName("credit_card_number")
    private String creditCardNumber;

    /**
     * Holds the country object from the server JSON; only its ISO id survives storing and
     * parcelling, so its name is gone after either round trip.
     */
    @Expose
    private Country country;

    @Expose
    private Currency currency;

    /**
     * Local _id of the country row; -1 while unresolved. Transient, so it never goes to the server.
     */
    private transient long internalCountryId = -1;

    /**
     * Local _id of the currency row; -1 while unresolved.
     */
    private transient long internalCurrencyId = -1;

    /**
     * Not part of the user row; null until received, set, or first filled by saveAuthentication.
     */
    @Expose
    private List<Authentication> authentications;

    @Expose
    private Setting setting;

    /**
     * Has a setter but no getter, and is neither in toValues nor in the Parcel, so the password is
     * only ever serialised as "password" in outgoing JSON.
     */
    @Expose
    @SerializedName("password")
    private String outPassword;

    /**
     * ISO id of the chosen country.
     */
    @Expose
    @SerializedName("country_id")
    private String outCountryId;

    /**
     * Sent as currency_code; like outCountryId it is not parcelled or stored.
     */
    @Expose
    @SerializedName("currency_code")
    private String outCurrencyCode;

    /**
     * External logins to link when the account is created.
     */
    @Expose
    @SerializedName("new_authentications")
    private List<Authentication> outAuthentications;

    public User() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Country and currency come back
     * holding only their id and code. Password, country id and currency code out fields are not
     * parcelled.
     */
    private User(Parcel in) {
        // readValue matches writeValue, whose type tag lets a null id come back as null; plain
        // readLong could not express null.
        id = (Long) in.readValue(Long.class.getClassLoader());
        // The strings below all have the same type, so swapping two reads here or in writeToParcel
        // would not fail but would silently swap values, e.g. first and last name.
        authToken = in.readString();
        email = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        phone = in.readString();
        licensePlate = in.readString();
        companyNumber = in.readString();
        paypalEmail = in.readString();
        creditCardNumber = in.readString();
        // A null id read back means no country was set, so the field stays null rather than
        // holding an empty Country.
        String countryId = in.readString();
        country = countryId != null ? new Country(countryId) : null;
        String currencyCode = in.readString();
        currency = currencyCode != null ? new Currency(currencyCode) : null;
        // Transient only hides these from Gson; they are still parcelled, so an unresolved -1
        // arrives as -1.
        internalCountryId = in.readLong();
        internalCurrencyId = in.readLong();
        // A null setting written by writeParcelable comes back as null.
        setting = in.readParcelable(Setting.class.getClassLoader());
        // writeTypedList writes a marker for a null list, and createTypedArrayList then returns
        // null, so a list that was null stays null rather than empty.
        authentications = in.createTypedArrayList(Authentication.CREATOR);
        outAuthentications = in.createTypedArrayList(Authentication.CREATOR);
    }

    public Long getId() {
        return id;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public String getCompanyNumber() {
        return companyNumber;
    }

    public void setCompanyNumber(String companyNumber) {
        this.companyNumber = companyNumber;
    }

    public String getPaypalEmail() {
        return paypalEmail;
    }

    public void setPaypalEmail(String paypalEmail) {
        this.paypalEmail = paypalEmail;
    }

    public String getCreditCardNumber() {
        return creditCardNumber;
    }

    public void setCreditCardNumber(String creditCardNumber) {
        this.creditCardNumber = creditCardNumber;
    }

    public Country getCountry() {
        return country;
    }

    public Currency getCurrency() {
        return currency;
    }

    public long getInternalCountryId() {
        return internalCountryId;
    }

    public void setInternalCountryId(long internalCountryId) {
        this.internalCountryId = internalCountryId;
    }

    public long getInternalCurrencyId() {
        return internalCurrencyId;
    }

    public void setInternalCurrencyId(long internalCurrencyId) {
        this.internalCurrencyId = internalCurrencyId;
    }

    public Setting getSetting() {
        return setting;
    }

    public List<Authentication> getAuthentications() {
        return authentications;
    }

    public void setAuthentications(List<Authentication> authentications) {
        this.authentications = authentications;
    }

    /**
     * Replaces any authentication of the same provider.
     */
    public void saveAuthentication(Authentication authentication) {
        // Clearing first keeps one entry per provider from this call: with [facebook A, google B],
        // saving facebook C gives [google B, facebook C], the new one always appended at the end.
        clearAuthentication(authentication.getProvider());
        if (authentications == null) {
            authentications = new ArrayList<>();
        }
        authentications.add(authentication);
    }

    /**
     * Removes every authentication of the given provider, e.g. "facebook".
     */
    public void clearAuthentication(String provider) {
        // With no list there is nothing to remove. Removing through the iterator is what allows
        // deleting during the walk; removing from the list inside a for-each would throw
        // ConcurrentModificationException.
        if (authentications != null) {
            Iterator<Authentication> iterator = authentications.iterator();
            while (iterator.hasNext()) {
                // TextUtils.equals is null-safe, so a null provider matches exactly those
                // authentications whose provider is also null.
                if (TextUtils.equals(provider, iterator.next().getProvider())) {
                    iterator.remove();
                }
            }
        }
    }

    public void setOutPassword(String outPassword) {
        this.outPassword = outPassword;
    }

    public void setOutCountryId(String outCountryId) {
        this.outCountryId = outCountryId;
    }

    public void setOutCurrencyCode(String outCurrencyCode) {
        this.outCurrencyCode = outCurrencyCode;
    }

    public void setOutAuthentications(List<Authentication> outAuthentications) {
        this.outAuthentications = outAuthentications;
    }

    /**
     * Writes the full row, with the server id as "_id". Authentications and settings are stored
     * elsewhere; paypal e-mail and card number are not stored.
     */
    @Override
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        // The server id becomes the local primary key, so the row is addressed by the same id the
        // server uses.
        values.put("_id", id);
        values.put("email", email);
        values.put("first_name", firstName);
        values.put("last_name", lastName);
        values.put("license_plate", licensePlate);
        values.put("phone", phone);
        // Stored by ISO id only; null when there is no country object.
        values.put("country_iso_id", country != null ? country.getId() : null);
        // An unresolved -1 is written as -1, not NULL; loadFromCursor reads either back as -1.
        values.put("country_internal_id", internalCountryId);
        values.put("currency_iso_id", currency != null ? currency.getCode() : null);
        values.put("currency_internal_id", internalCurrencyId);
        values.put("company_number", companyNumber);
        values.put("auth_token", authToken);
        return values;
    }

    /**
     * Reads a UserTableQuery.All row by index. Country and currency are rebuilt from their stored
     * ISO id and code, so both are always non-null afterwards.
     */
    @Override
    public void loadFromCursor(Cursor cursor) {
        id = cursor.getLong(INDEX_ID);
        email = cursor.getString(INDEX_EMAIL);
        firstName = cursor.getString(INDEX_FIRST_NAME);
        lastName = cursor.getString(INDEX_LAST_NAME);
        licensePlate = cursor.getString(INDEX_LICENSE_PLATE);
        phone = cursor.getString(INDEX_PHONE);
        // Built even when the column is NULL, in which case the Country exists but its getId()
        // returns null.
        country = new Country(cursor.getString(INDEX_COUNTRY_ISO_ID));
        // A NULL column gets the same -1 sentinel as an unresolved id.
        internalCountryId = cursor.isNull(INDEX_COUNTRY_INTERNAL_ID) ? -1 : cursor.getLong(INDEX_COUNTRY_INTERNAL_ID);
        currency = new Currency(cursor.getString(INDEX_CURRENCY_ISO_ID));
        internalCurrencyId = cursor.isNull(INDEX_CURRENCY_INTERNAL_ID) ? -1 : cursor.getLong(INDEX_CURRENCY_INTERNAL_ID);
        companyNumber = cursor.getString(INDEX_COMPANY_NUMBER);
        authToken = cursor.getString(INDEX_AUTH_TOKEN);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match the Parcel constructor. Null lists stay null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write here is consumed in turn by the Parcel constructor; see its reads for why
        // order matters.
        dest.writeValue(id);
        dest.writeString(authToken);
        dest.writeString(email);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(phone);
        dest.writeString(licensePlate);
        dest.writeString(companyNumber);
        dest.writeString(paypalEmail);
        dest.writeString(creditCardNumber);
        // Only the id and code are parcelled, matching how the constructor rebuilds both objects.
        dest.writeString(country != null ? country.getId() : null);
        dest.writeString(currency != null ? currency.getCode() : null);
        dest.writeLong(internalCountryId);
        dest.writeLong(internalCurrencyId);
        // A null setting is allowed and is read back as null.
        dest.writeParcelable(setting, flags);
        dest.writeTypedList(authentications);
        dest.writeTypedList(outAuthentications);
    }

    /**
     * The display name, e.g. "Kari Nordmann".
     */
    @Override
    public String toString() {
        // String concatenation prints a null name as "null", e.g. first name "Kari" with no last
        // name gives "Kari null".
        return firstName + " " + lastName;
    }
}
