package no.prinerix.data.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * Photo of a parking place. Only the URL of the original image is kept.
 */
public class Photo implements Parcelable {

    @Expose
    private String original;

    public Photo() {
    }

    /**
     * @param original image URL, may be null when the place has no photo
     */
    public Photo(String original) {
        this.original = original;
    }

    private Photo(Parcel in) {
        original = in.readString();
    }

    public String getOriginal() {
        return original;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(original);
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel source) {
            return new Photo(source);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
