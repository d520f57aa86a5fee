/*
 * Holds the user's five push-notification switches for refunds, parking purchases and rent
 * prolongation. Gson maps each flag to a snake_case JSON key. The same flags can be packed into an
 * Android Parcel so a Setting can move between screens. The copy constructor copies every flag, so
 * an editor can change a copy and leave the original intact.
 */
package no.prinerix.data.entity.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Setting implements Parcelable, Cloneable {
    @Expose
    @SerializedName("order_issue_refund_push")
    private boolean orderIssueRefundPush;
    @Expose
    @SerializedName("parking_place_purchase_push")
    private boolean parkingPlacePurchasePush;
    @Expose
    @SerializedName("prolong_rent_notification_push")
    private boolean prolongRentNotificationPush;
    @Expose
    @SerializedName("prolong_rent_renter_notification_push")
    private boolean prolongRentRenterNotificationPush;
    @Expose
    @SerializedName("prolong_rent_owner_notification_push")
    private boolean prolongRentOwnerNotificationPush;

    /**
     * Copies all five flags one by one. A null argument throws NullPointerException.
     */
    public Setting(Setting setting) {
        this.orderIssueRefundPush = setting.orderIssueRefundPush;
        this.parkingPlacePurchasePush = setting.parkingPlacePurchasePush;
        this.prolongRentOwnerNotificationPush = setting.prolongRentOwnerNotificationPush;
        this.prolongRentRenterNotificationPush = setting.prolongRentRenterNotificationPush;
        this.prolongRentNotificationPush = setting.prolongRentNotificationPush;
    }

    public boolean isProlongRentOwnerNotificationPush() {
        return prolongRentOwnerNotificationPush;
    }

    public void setProlongRentOwnerNotificationPush(boolean prolongRentOwnerNotificationPush) {
        this.prolongRentOwnerNotificationPush = prolongRentOwnerNotificationPush;
    }

    public boolean isProlongRentRenterNotificationPush() {
        return prolongRentRenterNotificationPush;
    }

    public void setProlongRentRenterNotificationPush(boolean prolongRentRenterNotificationPush) {
        this.prolongRentRenterNotificationPush = prolongRentRenterNotificationPush;
    }

    public boolean isParkingPlacePurchasePush() {
        return parkingPlacePurchasePush;
    }

    public void setParkingPlacePurchasePush(boolean parkingPlacePurchasePush) {
        this.parkingPlacePurchasePush = parkingPlacePurchasePush;
    }

    public boolean isOrderIssueRefundPush() {
        return orderIssueRefundPush;
    }

    public void setOrderIssueRefundPush(boolean orderIssueRefundPush) {
        this.orderIssueRefundPush = orderIssueRefundPush;
    }

    public boolean isProlongRentNotificationPush() {
        return prolongRentNotificationPush;
    }

    public void setProlongRentNotificationPush(boolean prolongRentNotificationPush) {
        this.prolongRentNotificationPush = prolongRentNotificationPush;
    }

    /**
     * All flags start false until set or filled in by Gson.
     */
    public Setting() {

    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Each flag becomes one byte, 1 for true and 0 for false. The order is parking, refund,
     * prolong, renter, owner, which is not the field order. Setting(Parcel) must read in exactly
     * this order, or the flags land in the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.parkingPlacePurchasePush ? (byte) 1 : (byte) 0);
        dest.writeByte(this.orderIssueRefundPush ? (byte) 1 : (byte) 0);
        dest.writeByte(this.prolongRentNotificationPush ? (byte) 1 : (byte) 0);
        dest.writeByte(this.prolongRentRenterNotificationPush ? (byte) 1 : (byte) 0);
        dest.writeByte(this.prolongRentOwnerNotificationPush ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the bytes in the same order writeToParcel wrote them. Any non-zero byte counts as
     * true.
     */
    public Setting(Parcel in) {
        this.parkingPlacePurchasePush = in.readByte() != 0;
        this.orderIssueRefundPush = in.readByte() != 0;
        this.prolongRentNotificationPush = in.readByte() != 0;
        this.prolongRentRenterNotificationPush = in.readByte() != 0;
        this.prolongRentOwnerNotificationPush = in.readByte() != 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild Setting objects and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<Setting> CREATOR = new Parcelable.Creator<Setting>() {
        @Override
        public Setting createFromParcel(Parcel source) {
            return new Setting(source);
        }

        @Override
        public Setting[] newArray(int size) {
            return new Setting[size];
        }
    };
}
