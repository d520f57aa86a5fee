/*
 * Builds the query parameters of a parking place search as a string map: the class is itself a
 * HashMap, and each chained setter keeps a typed copy in a field and also puts a "search[...]"
 * entry holding its text value. The constructor seeds the page and per_page entries, so every
 * instance carries paging entries even when no setter is called. The map entries are what a caller
 * passes on as parameters, while the typed fields back the getters, equals, hashCode and toString.
 */
package no.prinerix.data.entity;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class SearchQueryMapBuilder extends HashMap<String, String> {

    private Double latitude;

    private Double longitude;

    private Integer radius;

    private Integer width;

    private Integer length;

    @SerializedName("user_id")
    private Long userId;

    @SerializedName("start_at")
    private Long startAt;

    @SerializedName("end_at")
    private Long endAt;

    /**
     * Fixed at 1, since there is no setter for it.
     */
    private Integer page = 1;

    /**
     * Integer.MAX_VALUE is put as "2147483647", which asks for every result on the first page.
     */
    @SerializedName("per_page")
    private Integer perPage = Integer.MAX_VALUE;

    public SearchQueryMapBuilder() {
        // Initial capacity 10, close to the number of keys the setters can add.
        super(10);
        put("page", String.valueOf(page));
        put("per_page", String.valueOf(perPage));
    }

    /**
     * Unboxes the field, so calling this before setLatitude throws NullPointerException; the same
     * holds for getLongitude.
     */
    public double getLatitude() {
        return latitude;
    }

    public SearchQueryMapBuilder setLatitude(double latitude) {
        this.latitude = latitude;
        // put replaces any earlier value, so calling a setter twice keeps only the last value. For
        // example, setLatitude(59.91) stores "59.91".
        this.put("search[latitude]", String.valueOf(latitude));
        return this;
    }

    public double getLongitude() {
        return longitude;
    }

    public SearchQueryMapBuilder setLongitude(double longitude) {
        this.longitude = longitude;
        this.put("search[longitude]", String.valueOf(longitude));
        return this;
    }

    public Integer getRadius() {
        return radius;
    }

    public SearchQueryMapBuilder setRadius(Integer radius) {
        this.radius = radius;
        this.put("search[radius]", String.valueOf(radius));
        return this;
    }

    public Integer getWidth() {
        return width;
    }

    public SearchQueryMapBuilder setWidth(Integer width) {
        this.width = width;
        this.put("search[width]", String.valueOf(width));
        return this;
    }

    public Integer getLength() {
        return length;
    }

    public SearchQueryMapBuilder setLength(Integer length) {
        this.length = length;
        this.put("search[length]", String.valueOf(length));
        return this;
    }

    public Long getUserId() {
        return userId;
    }

    public SearchQueryMapBuilder setUserId(Long userId) {
        this.userId = userId;
        this.put("search[user_id]", String.valueOf(userId));
        return this;
    }

    public Long getStartAt() {
        return startAt;
    }

    public SearchQueryMapBuilder setStartAt(Long startAt) {
        this.startAt = startAt;
        // Converts milliseconds to whole seconds by integer division, e.g. 90500 gives "90".
        // startAt must be non-null, since the division unboxes it.
        this.put("search[start_at]", String.valueOf(startAt / 1000));
        return this;
    }

    public Long getEndAt() {
        return endAt;
    }

    public SearchQueryMapBuilder setEndAt(Long endAt) {
        this.endAt = endAt;
        // Same millisecond-to-second truncation as setStartAt; endAt must be non-null.
        this.put("search[end_at]", String.valueOf(endAt / 1000));
        return this;
    }

    public Integer getPage() {
        return page;
    }

    public Integer getPerPage() {
        return perPage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SearchQueryMapBuilder)) return false;
        // Map entries are compared first, so two builders with equal typed fields but different
        // entries put directly through the map are unequal.
        if (!super.equals(o)) return false;

        SearchQueryMapBuilder that = (SearchQueryMapBuilder) o;

        if (endAt != null ? !endAt.equals(that.endAt) : that.endAt != null) return false;
        if (latitude != null ? !latitude.equals(that.latitude) : that.latitude != null) return false;
        if (length != null ? !length.equals(that.length) : that.length != null) return false;
        if (longitude != null ? !longitude.equals(that.longitude) : that.longitude != null) return false;
        // page and perPage need no null check, because they start non-null and have no setters.
        if (!page.equals(that.page)) return false;
        if (!perPage.equals(that.perPage)) return false;
        if (radius != null ? !radius.equals(that.radius) : that.radius != null) return false;
        if (startAt != null ? !startAt.equals(that.startAt) : that.startAt != null) return false;
        if (userId != null ? !userId.equals(that.userId) : that.userId != null) return false;
        if (width != null ? !width.equals(that.width) : that.width != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Starts from the map's hash and folds in each field with multiplier 31, with a null field
        // counting as 0, matching the fields compared in equals.
        int result = super.hashCode();
        result = 31 * result + (latitude != null ? latitude.hashCode() : 0);
        result = 31 * result + (longitude != null ? longitude.hashCode() : 0);
        result = 31 * result + (radius != null ? radius.hashCode() : 0);
        result = 31 * result + (width != null ? width.hashCode() : 0);
        result = 31 * result + (length != null ? length.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (startAt != null ? startAt.hashCode() : 0);
        result = 31 * result + (endAt != null ? endAt.hashCode() : 0);
        result = 31 * result + page.hashCode();
        result = 31 * result + perPage.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Lists only the typed fields, not the map entries that are actually sent.
        return "SearchQueryMapBuilder{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", radius=" + radius +
                ", width=" + width +
                ", length=" + length +
                ", userId=" + userId +
                ", startAt=" + startAt +
                ", endAt=" + endAt +
                ", page=" + page +
                ", perPage=" + perPage +
                '}';
    }
}
