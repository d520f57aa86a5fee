package no.prinerix.data.entity.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import static no.prinerix.data.Projections.AuthenticationTableQuery.All.*;

import solutions.rii.bootstrap.database.ItemSaveable;

/**
 * A link between the user and an external login, e.g. provider "facebook" with the Facebook user
 * id as uid and the access token.
 */
public class Authentication implements ItemSaveable, Parcelable {

    /**
     * Server id; null until the server has assigned one.
     */
    @Expose
    private Long id;

    @Expose
    private String uid;

    @Expose
    private String provider;

    @Expose
    private String token;

    public Authentication() {
    }

    public Authentication(String uid, String provider, String token) {
        this.uid = uid;
        this.provider = provider;
        this.token = token;
    }

    private Authentication(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        uid = in.readString();
        provider = in.readString();
        token = in.readString();
    }

    public String getProvider() {
        return provider;
    }

    /**
     * Callers add user_id. _id is left out when there is no server id.
     */
    @Override
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        if (id != null) {
            values.put("_id", id);
        }
        values.put("uid", uid);
        values.put("provider", provider);
        values.put("token", token);
        return values;
    }

    /**
     * Reads an AuthenticationTableQuery.All row: 0 _id, 1 uid, 2 provider, 3 token.
     */
    @Override
    public void loadFromCursor(Cursor cursor) {
        id = cursor.isNull(INDEX_ID) ? null : cursor.getLong(INDEX_ID);
        uid = cursor.getString(INDEX_UID);
        provider = cursor.getString(INDEX_PROVIDER);
        token = cursor.getString(INDEX_TOKEN);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(uid);
        dest.writeString(provider);
        dest.writeString(token);
    }

    public static final Creator<Authentication> CREATOR = new Creator<Authentication>() {
        @Override
        public Authentication createFromParcel(Parcel source) {
            return new Authentication(source);
        }

        @Override
        public Authentication[] newArray(int size) {
            return new Authentication[size];
        }
    };
}
